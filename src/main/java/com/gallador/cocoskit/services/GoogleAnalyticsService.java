/*
 * Sets up Google Analytics during service init, reading the tracking id from activity metadata and
 * building one tracker with exception reporting, advertising id collection and automatic activity
 * tracking on.
 */
package com.gallador.cocoskit.services;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.Service;

public class GoogleAnalyticsService extends Service
{
  final String METADATA_KEY = "com.outplay.ogk.GoogleAnalyticsService.TrackerId";

  GoogleAnalytics analytics;
  Tracker tracker;

  @Override
  public void init()
  {
    Context context = ActivityLocator.getAppContext();
    String trackingId = ActivityLocator.getActivityExt().getMetadata(METADATA_KEY);

    // The analytics and tracker fields stay null until init runs, and init fills them with the
    // shared GoogleAnalytics instance and a tracker bound to the metadata id.
    analytics = GoogleAnalytics.getInstance(context);
    tracker = analytics.newTracker(trackingId);
    tracker.enableExceptionReporting(true);
    tracker.enableAdvertisingIdCollection(true);
    tracker.enableAutoActivityTracking(true);
  }
}
