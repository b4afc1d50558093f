/*
 * Holds one process-wide Activity, set through setActivity, and hands out that activity, its
 * ActivityExt cast or its application context.
 */
package com.gallador.ogk;

import android.app.Activity;
import android.content.Context;

public class ActivityLocator {

    static Activity activity;

    public static Activity getActivity() {
        return activity;
    }

    public static ActivityExt getActivityExt() {
        return (ActivityExt) activity;
    }

    public static Context getAppContext() {
        // Returns null until setActivity has stored an activity.
        return (activity != null) ? activity.getApplicationContext() : null;
    }

    public static void setActivity(Activity activity) {
        ActivityLocator.activity = activity;
    }
}
