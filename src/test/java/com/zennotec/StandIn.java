package com.zennotec;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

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
     * fails after ten seconds.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Creates, starts and resumes the screen as Android would. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Closes the screens a test opened, so that their subscriptions on the shared EventBus and
     * their pending work do not reach the next test.
     */
    public static void closeScreens() {
        for (ActivityController<?> controller : opened) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the app itself
            }
        }
        opened.clear();
    }
}
