// Stand-in for the maker's widget library: the base Application of the app (the package name keeps
// the library's spelling "applicattion"). Written from the callers in com.zennotec.application.
package com.library.android.widget.basic.applicattion;

import android.app.Application;
import android.content.Context;

import com.zennotec.android.upgrade.app.UpgradeApplicationInterface;

/**
 * Keeps the one application instance reachable as a plain Context and catches uncaught exceptions
 * of every thread: the subclass sees them first, then the handler that was installed before.
 */
public abstract class WidgetApplication extends Application implements Thread.UncaughtExceptionHandler {

    private static WidgetApplication instance;

    /** The handler that was the default before this application installed itself. */
    private Thread.UncaughtExceptionHandler previousHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A new application object in the same process (tests) must not chain onto the old one.
        if (current instanceof WidgetApplication) {
            current = ((WidgetApplication) current).previousHandler;
        }
        previousHandler = current;
        Thread.setDefaultUncaughtExceptionHandler(this);
        initServerUrlFromAppPlatform();
    }

    /** Hook for the subclass to settle its server addresses; called at the end of onCreate. */
    protected abstract void initServerUrlFromAppPlatform();

    public abstract void init(UpgradeApplicationInterface upgradeApplicationInterface);

    public abstract void trusteeship();

    /** Subclasses do their own handling and then call super, which hands over to the previous handler. */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }

    /** The application as a Context, or null before its onCreate has run. */
    public static Context getBasicApplication() {
        return instance;
    }
}
