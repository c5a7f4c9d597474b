package com.zennotec;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import standin.court.CourtServer;

/**
 * The court platform stand-in, started once for the whole test run on free ports; the app's
 * settings point at it before any app class reads them.
 */
public final class StandIn {
    private static CourtServer server;

    public static synchronized CourtServer server() {
        if (server == null) {
            server = CourtServer.startOnFreePorts();
            server.applySettings();
        }
        return server;
    }

    /** Idles the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
