/*
 * Stand-in for the Google Analytics tracker of Google Play services
 * (com.google.android.gms.analytics), which needs Google Play services on the device and can't be
 * had here: one instance per process that makes trackers and keeps the ones it made.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final List<Tracker> trackers = new ArrayList<>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(trackingId);
        trackers.add(tracker);
        return tracker;
    }

    /** The trackers made so far, oldest first (read by tests). */
    public synchronized List<Tracker> getTrackers() {
        return Collections.unmodifiableList(new ArrayList<>(trackers));
    }
}
