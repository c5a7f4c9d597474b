package com.zennotec;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zennotec.application.YhyApplication;
import com.zennotec.basic.AESOperator;
import com.zennotec.basic.socket.SocketIo;
import com.zennotec.basic.socket.SocketIo_;
import com.zennotec.conference.activity.Conference;
import com.zennotec.conference.activity.Conference_;
import com.zennotec.home.activity.HomeActivity_;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.court.CourtServer;

/**
 * The court platform stand-in, started once for the whole test run on free ports; the app's
 * settings point at it before any app class reads them.
 */
public final class StandIn {
    private static CourtServer server;
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    public static synchronized CourtServer server() {
        if (server == null) {
            server = CourtServer.startOnFreePorts();
            server.applySettings();
        }
        return server;
    }

    /**
     * Runs the main looper, its clock kept in step with real time, until the condition holds;
     * fails after thirty seconds.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Waits until the latest toast says the expected text. */
    public static void toast(String expected) throws Exception {
        waitFor("the toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static boolean shown(Activity screen, int id) {
        return screen.findViewById(id) != null && screen.findViewById(id).isShown();
    }

    public static void type(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    public static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Creates, starts and resumes the screen as Android would. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Closes the socket and the screens a test opened, after running what the main looper still
     * holds (EventBus stops delivering on the main thread for good when a queued delivery is
     * dropped), so that nothing of one test reaches the next.
     */
    public static void closeScreens() {
        SocketIo socketIo = SocketIo_.getInstance_(RuntimeEnvironment.getApplication());
        socketIo.disConnect();
        socketIo.socketMessageList.clear();
        ShadowLooper.idleMainLooper();
        destroyScreens();
    }

    /** Ends the screens a test opened as the system does, with what the main looper holds still queued. */
    public static void destroyScreens() {
        for (ActivityController<?> controller : opened) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the app itself
            }
        }
        opened.clear();
    }

    /**
     * The launcher after its startup chain (client token, version check, logout, configuration,
     * video SDK), with the storage permission it asks for granted.
     */
    public static HomeActivity_ openHome() throws Exception {
        server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity_ home = open(HomeActivity_.class, null);
        waitFor("the startup chain", () -> YhyApplication.getSingleton().isXyInit);
        return home;
    }

    /**
     * The hearing room entered with a virtual number by the signed-in phone, after the launcher's
     * startup chain, with the permissions it asks for granted; returns once the hearing's detail
     * has loaded.
     */
    public static Conference openHearing(String phone, String number) throws Exception {
        openHome();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        YhyApplication.getSingleton().account = AESOperator.getInstance().encrypt(phone);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Conference_.class).putExtra(Conference.NUM, number);
        Conference conference = open(Conference_.class, intent);
        waitFor("the hearing's detail", () -> conference.participant != null || conference.isFinishing());
        return conference;
    }
}
