/*
 * Opens the hearing room with a known virtual number and checks that the hearing detail came from
 * the CourtServer, that the guide has three pages and that the screen stays open. @After closes
 * the socket and the screens.
 */
package com.zennotec.conference.activity;

import androidx.viewpager.widget.ViewPager;

import com.zennotec.StandIn;
import com.zennotec.yhy.ts.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ConferenceStartTest {

    @After
    public void close() {
        StandIn.closeScreens();
    }

    @Test
    public void aKnownNumberOpensTheHearingOnItsGuide() throws Exception {
        Conference conference = StandIn.openHearing("13800000001", "10000001");

        assertEquals("R2024001", conference.meetData.getReserveId());
        assertEquals(3, ((ViewPager) conference.findViewById(R.id.guidePager)).getAdapter().getCount());
        assertFalse(conference.isFinishing());
    }
}
