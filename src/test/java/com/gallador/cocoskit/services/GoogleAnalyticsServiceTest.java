/*
 * Starts the game under Robolectric, takes the Tracker from the GoogleAnalyticsService that the
 * ServicesManager holds after start, and checks that it carries the tracking id given in the
 * manifest with exception reporting, advertising-id collection and automatic activity tracking all
 * enabled.
 */
package com.gallador.cocoskit.services;

import com.gallador.bubblegenius.Game;
import com.gallador.ogk.ServicesManager;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsServiceTest {
    @Test
    public void registeredAtTheStartItTracksTheManifestTrackerIdWithEverythingOn() {
        Game.start();

        // Game.start() must run first, because the service and its tracker are looked up from the
        // registry that the start fills.
        Tracker tracker = ServicesManager.getInstance().getService(GoogleAnalyticsService.class).tracker;
        assertEquals("UA-00000000-1", tracker.getTrackingId());
        assertTrue(tracker.isExceptionReportingEnabled());
        assertTrue(tracker.isAdvertisingIdCollectionEnabled());
        assertTrue(tracker.isAutoActivityTrackingEnabled());
    }
}
