/*
 * Stand-in for Firebase's FirebaseApp (com.google.firebase), which needs Google Play services and
 * the Firebase Gradle plugin: it keeps the default app, made by initializeApp, for the process.
 * Unlike the real SDK there is no start-up provider that makes the default app on its own, so
 * none exists until initializeApp is called.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** The apps made so far: empty, or the default app alone. */
    public static synchronized List<FirebaseApp> getApps() {
        List<FirebaseApp> apps = new ArrayList<FirebaseApp>();
        if (defaultApp != null) {
            apps.add(defaultApp);
        }
        return apps;
    }

    /** Makes the default app and keeps it; once it exists, returns the one already made. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            Context appContext = context.getApplicationContext();
            defaultApp = new FirebaseApp(appContext != null ? appContext : context);
        }
        return defaultApp;
    }

    /** The default app; throws IllegalStateException while initializeApp has not made it. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException(
                    "Default FirebaseApp is not initialized in this process; call FirebaseApp.initializeApp(Context) first.");
        }
        return defaultApp;
    }

    /**
     * Test hook: forgets the default app, so that a test starts as a fresh process does. (Static
     * state outlives one Robolectric test, while each test has an application of its own.)
     */
    public static synchronized void clearInstancesForTest() {
        defaultApp = null;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
