/*
 * Stand-in for the Google Analytics tracker of Google Play services
 * (com.google.android.gms.analytics), which needs Google Play services on the device and can't be
 * had here: it keeps its tracking id and the settings it is given; the getters are for tests.
 */
package com.google.android.gms.analytics;

public class Tracker {
    private final String trackingId;
    private boolean exceptionReporting;
    private boolean advertisingIdCollection;
    private boolean autoActivityTracking;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        advertisingIdCollection = enable;
    }

    public void enableAutoActivityTracking(boolean enable) {
        autoActivityTracking = enable;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public boolean isExceptionReportingEnabled() {
        return exceptionReporting;
    }

    public boolean isAdvertisingIdCollectionEnabled() {
        return advertisingIdCollection;
    }

    public boolean isAutoActivityTrackingEnabled() {
        return autoActivityTracking;
    }
}
