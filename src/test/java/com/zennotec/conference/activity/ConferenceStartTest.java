package com.zennotec.conference.activity;

import android.Manifest;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.zennotec.StandIn;
import com.zennotec.application.YhyApplication;
import com.zennotec.basic.AESOperator;
import com.zennotec.home.activity.HomeActivity_;
import com.zennotec.yhy.ts.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConferenceStartTest {

    @After
    public void close() {
        StandIn.closeScreens();
    }

    @Test
    public void aKnownNumberOpensTheHearingOnItsGuide() throws Exception {
        StandIn.server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the launcher's startup chain gets the client token the hearing room calls with
        StandIn.open(HomeActivity_.class, null);
        StandIn.waitFor("the startup chain", () -> YhyApplication.getSingleton().isXyInit);
        YhyApplication.getSingleton().account = AESOperator.getInstance().encrypt("13800000001");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Conference_.class).putExtra(Conference.NUM, "10000001");
        Conference conference = StandIn.open(Conference_.class, intent);

        StandIn.waitFor("the hearing's detail", () -> conference.participant != null);
        assertEquals("R2024001", conference.meetData.getReserveId());
        assertEquals(3, ((ViewPager) conference.findViewById(R.id.guidePager)).getAdapter().getCount());
        assertFalse(conference.isFinishing());
    }
}
