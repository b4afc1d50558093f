/*
 * Stand-in for the FairBid ad SDK (com.fyber.FairBid), an ad mediation SDK whose served release
 * lacks the members the project calls: it keeps the app id it was configured for, whether it has
 * been started, and the application context that start gave it (the rewarded placements read the
 * device's network state from it). a(), config.b and Logger.a_4 are plain state.
 */
package com.fyber;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fyber.fairbid.internal.Logger;

public class FairBid {

    /** Plain settings state; b holds flag bits that callers may set. */
    public static class Config {
        public int b;
    }

    public static final Config config = new Config();

    private static FairBid instance;
    private static Context applicationContext;

    private final String appId;
    private boolean started;

    private FairBid(String appId) {
        this.appId = appId;
    }

    /** Keeps one configured SDK for the process; a new app id replaces it. */
    public static synchronized FairBid configureForAppId(String appId) {
        if (instance == null || !instance.appId.equals(appId)) {
            instance = new FairBid(appId);
        }
        return instance;
    }

    /** Whether this SDK has been started. */
    public synchronized boolean a() {
        return started;
    }

    public void start(Activity activity) {
        synchronized (FairBid.class) {
            applicationContext = activity.getApplicationContext();
            started = true;
        }
    }

    /** Opens the test suite screen over the activity; does nothing without an activity. */
    public static void showTestSuite(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.startActivity(new Intent(activity, TestSuiteActivity.class));
    }

    /** The application context from start, or null while the SDK has not been started. */
    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }

    /** The configured app id, or null while nothing is configured. */
    static synchronized String getAppId() {
        return (instance != null) ? instance.appId : null;
    }

    /** Whether the configured SDK has been started. */
    static synchronized boolean isStarted() {
        return instance != null && instance.started;
    }

    /**
     * Test hook: forgets the configured SDK, its context, the config bits and Logger.a_4, so that a test
     * starts as a fresh process does. (Static state outlives one Robolectric test.)
     */
    public static synchronized void clearForTest() {
        instance = null;
        applicationContext = null;
        config.b = 0;
        Logger.a_4 = false;
    }
}
