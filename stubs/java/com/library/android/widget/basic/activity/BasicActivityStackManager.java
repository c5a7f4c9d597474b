// Stand-in for the maker's widget library: the list of live BasicActivity screens, oldest first.
package com.library.android.widget.basic.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class BasicActivityStackManager {

    private static final List<Activity> activities = new ArrayList<>();

    private BasicActivityStackManager() {
    }

    static synchronized void add(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    static synchronized void remove(Activity activity) {
        activities.remove(activity);
    }

    /** Finishes every tracked activity and forgets them. */
    public static synchronized void clear() {
        for (Activity a : new ArrayList<>(activities)) {
            if (!a.isFinishing()) {
                a.finish();
            }
        }
        activities.clear();
    }

    /** Finishes every tracked activity except the given one. */
    public static synchronized void finishOtherActivity(Activity keep) {
        for (Activity a : new ArrayList<>(activities)) {
            if (a != keep) {
                activities.remove(a);
                if (!a.isFinishing()) {
                    a.finish();
                }
            }
        }
    }

    /** Finishes the most recently created tracked activity. */
    public static synchronized void finishCurrentActivity() {
        if (!activities.isEmpty()) {
            Activity a = activities.remove(activities.size() - 1);
            if (!a.isFinishing()) {
                a.finish();
            }
        }
    }
}
