/*
 * Tests AdjustTrackingService with only reportTrackingResult shadowed, so each attribution report
 * is recorded with its restored flag. Helpers start the game with INTERNET granted, build a fixed
 * six-value attribution, fetch the registered service, and read the newest report after idling.
 * One test starts the SDK. It checks that tracking calls throw before the start and that a saved
 * attribution is replayed on start, then polls the SDK's persisted package queue for the tracked
 * event, revenue and push token. The other tests only check environment validation and attribution
 * saving.
 */
package com.gallador.netgameskit.external.adjust;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;

import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.Util;
import com.gallador.bubblegenius.Game;
import com.gallador.ogk.ServicesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Adjust is the real SDK; what it is handed is read from the queue of packages it keeps in a file for its server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdjustTrackingServiceTest.ShadowAdjustTrackingService.class)
public class AdjustTrackingServiceTest {
    @Implements(AdjustTrackingService.class)
    public static class ShadowAdjustTrackingService {
        /**
         * Each entry holds the String[] passed in and the restoredData flag, in that order.
         */
        static final List<Object[]> reports = new ArrayList<>();

        @Implementation
        protected void reportTrackingResult(String[] trackingData, boolean restoredData) {
            reports.add(new Object[]{trackingData, restoredData});
        }
    }

    /**
     * The same order as the preference keys checked below and as the array given to
     * reportTrackingResult.
     */
    static final String[] ATTRIBUTION = {"token1", "Organic", "network", "campaign", "adgroup", "creative"};

    static Activity start() {
        ShadowAdjustTrackingService.reports.clear();
        Activity activity = Game.start();
        // Granted at install on a device (the manifest asks for it); Robolectric grants nothing.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        return activity;
    }

    /**
     * Idles first, so a report posted to the main looper has been recorded. With no report at all,
     * get throws IndexOutOfBoundsException.
     */
    static Object[] lastReport() {
        Game.idle();
        return ShadowAdjustTrackingService.reports.get(ShadowAdjustTrackingService.reports.size() - 1);
    }

    static AdjustTrackingService service() {
        // The instance registered in ServicesManager, which receives the attribution callbacks.
        return ServicesManager.getInstance().getService(AdjustTrackingService.class);
    }

    static AdjustAttribution attribution() {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.trackerToken = ATTRIBUTION[0];
        attribution.trackerName = ATTRIBUTION[1];
        attribution.network = ATTRIBUTION[2];
        attribution.campaign = ATTRIBUTION[3];
        attribution.adgroup = ATTRIBUTION[4];
        attribution.creative = ATTRIBUTION[5];
        return attribution;
    }

    @Test // The only test that starts Adjust (which, as the registered service, stays started in this JVM).
    public void startingAdjustReplaysSavedAttributionAndOnlyThenTakesEventsRevenueAndPushToken() throws Exception {
        Activity activity = start();
        // Before the SDK is started, each of the three tracking calls throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> AdjustTrackingService.trackEvent("abc123"));
        assertThrows(IllegalStateException.class, () -> AdjustTrackingService.trackRevenueEvent("rev456", "EUR", 1.99, "receipt"));
        assertThrows(IllegalStateException.class, () -> AdjustTrackingService.trackPushNoteToken("push-token"));
        // Saved before the start, so the start has an attribution to replay.
        service().saveAttributionData(attribution());

        // Starting in the sandbox environment with a null secret replays the saved attribution,
        // and the report arrives with restoredData true.
        AdjustTrackingService.setTokenEnvironmentAndSecret("abcdefghijkl", AdjustTrackingService.ADJUST_ENVIRONMENT_SANDBOX, null);
        assertArrayEquals(ATTRIBUTION, (String[]) lastReport()[0]);
        assertEquals(true, lastReport()[1]);

        AdjustTrackingService.trackEvent("abc123");
        AdjustTrackingService.trackRevenueEvent("rev456", "EUR", 1.99, "receipt");
        AdjustTrackingService.trackPushNoteToken("push-token");
        // Each wanted string is a fragment of a queued package's description or parameters. For
        // example, the revenue shows as "1.99000 EUR" with its token.
        String[] wanted = {"event'abc123'", "event(1.99000 EUR, 'rev456')", "push_token=push-token", "environment=sandbox"};
        String queued = "";
        // The SDK writes the queue from its own threads, so the test rereads the file every 50 ms,
        // up to 200 times (about ten seconds), rebuilding the text each time. A missing file
        // counts as an empty queue.
        for (int i = 0; i < 200 && !containsAll(queued, wanted); i++) {
            Thread.sleep(50);
            List<?> queue = Util.readObject(activity, "AdjustIoPackageQueue", "Package queue", List.class);
            queued = "";
            for (Object item : queue == null ? new ArrayList<>() : queue) queued += item + " " + ((ActivityPackage) item).getParameters() + "\n";
        }
        assertTrue(queued, containsAll(queued, wanted));
    }

    /**
     * True when every part occurs somewhere in the text, and also when no parts are given.
     */
    static boolean containsAll(String text, String... parts) {
        for (String part : parts) if (!text.contains(part)) return false;
        return true;
    }

    @Test
    public void anEnvironmentOtherThanSandboxOrProductionThrows() {
        // Environment value 2 is rejected with IllegalArgumentException before anything starts.
        assertThrows(IllegalArgumentException.class, () -> AdjustTrackingService.setTokenEnvironmentAndSecret("abcdefghijkl", 2, null));
    }

    @Test
    public void anAttributionChangeIsSavedAndReportedWithTheSixValuesInOrder() {
        Activity activity = start();
        // A change is reported with restoredData false and stored in the AdjustInfo preferences,
        // one key per value.
        service().onAttributionChanged(attribution());

        assertArrayEquals(ATTRIBUTION, (String[]) lastReport()[0]);
        assertEquals(false, lastReport()[1]);
        SharedPreferences saved = activity.getSharedPreferences("AdjustInfo", Activity.MODE_PRIVATE);
        String[] keys = {"trackerToken", "trackerName", "network", "campaign", "adgroup", "creative"};
        for (int i = 0; i < 6; i++) assertEquals(ATTRIBUTION[i], saved.getString(keys[i], null));
    }
}
