/*
 * Exercises FairBidInterstitialAd through its static API, with the native callbacks recorded by a
 * shadow. Most tests start the game, initialise with app id "app-1", then request, check and show
 * a placement, idling the main looper so the SDK's posted answers arrive. clear resets the
 * recorded calls and the FairBid and Rewarded state before each test. One test switches to the
 * LEGACY looper mode to see the answer delivered inside the request call.
 */
package com.gallador.fairbid;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.fyber.FairBid;
import com.fyber.TestSuiteActivity;
import com.fyber.fairbid.ads.Rewarded;
import com.gallador.bubblegenius.Game;
import com.gallador.ogk.ActivityLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FairBidInterstitialAdTest.ShadowNative.class)
public class FairBidInterstitialAdTest {
    /**
     * Records each native callback name in arrival order, and keeps the impression data from the
     * last adShown so it can be inspected field by field.
     */
    @Implements(FairBidInterstitialAd.class)
    public static class ShadowNative {
        static final List<String> calls = new ArrayList<>();
        static AdImpressionData shown;

        @Implementation protected static void adAvailable() { calls.add("available"); }
        @Implementation protected static void adRequestFailed() { calls.add("failed"); }
        @Implementation protected static void adCompleted() { calls.add("completed"); }
        @Implementation protected static void adHidden() { calls.add("hidden"); }
        @Implementation protected static void adShown(AdImpressionData data) { calls.add("shown"); shown = data; }
    }

    @Before
    public void clear() {
        ShadowNative.calls.clear();
        FairBid.clearForTest();
        Rewarded.clearForTest();
    }

    private static Activity startAndInitialise() {
        Activity activity = Game.start();
        // Fails the test unless initialise returns true, which needs the activity Game.start
        // provides.
        assertTrue(FairBidInterstitialAd.initialise("app-1", false, false));
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestedAdIsShownToItsEndWithItsImpressionData() {
        startAndInitialise();
        // While a request is in flight, the same placement cannot be requested again. Once idle
        // delivers the answer, the placement is free again and its ad is available.
        assertTrue(FairBidInterstitialAd.requestAd("reward"));
        assertFalse(FairBidInterstitialAd.canRequestAd("reward"));
        idle();
        assertTrue(FairBidInterstitialAd.canRequestAd("reward"));
        assertTrue(FairBidInterstitialAd.isAdAvailable("reward"));

        // Showing produces available, shown and completed, in that order.
        assertTrue(FairBidInterstitialAd.tryShowAd("reward"));
        idle();
        assertEquals(Arrays.asList("available", "shown", "completed"), ShadowNative.calls);
        AdImpressionData data = ShadowNative.shown;
        // The impression data carries the placement name as network instance id, a 36-character
        // impression id and the default locale's country. The fields the SDK leaves unset come
        // back as empty strings or zeros, except currency, which is null.
        assertEquals("reward", data.getNetworkInstanceId());
        assertEquals(36, data.getImpressionId().length());
        assertEquals(Locale.getDefault().getCountry(), data.getCountryCode());
        for (String unset : Arrays.asList(data.getAdvertiserDomain(), data.getCampaignId(), data.getCreativeId(),
                data.getDemandSource(), data.getRenderingSdk(), data.getRenderingSdkVersion())) {
            assertEquals("", unset);
        }
        assertNull(data.getCurrency());
        assertEquals(0.0, data.getNetPayout(), 0.0);
        assertEquals(2, data.getPlacementType());
        assertEquals(0, data.getPriceAccuracy());
        // The shown ad is consumed, so the placement has nothing left to show.
        assertFalse(FairBidInterstitialAd.isAdAvailable("reward"));
    }

    @Test
    @LooperMode(LooperMode.Mode.LEGACY) // the main thread's posts run at once: the SDK answers within the request
    public void placementAnsweredWithinTheRequestCanBeRequestedAgain() {
        startAndInitialise();
        FairBidInterstitialAd.requestAd("reward");
        // The answer arrived before requestAd returned, so the placement is already free without
        // idling.
        assertEquals(Arrays.asList("available"), ShadowNative.calls);
        assertTrue(FairBidInterstitialAd.canRequestAd("reward"));
    }

    @Test
    public void initialiseFailsBeforeAnyActivityAndRegistersNoListener() {
        // With no activity, initialise returns false, and a later request produces no callback at
        // all, so no listener was registered.
        ActivityLocator.setActivity(null);
        assertFalse(FairBidInterstitialAd.initialise("app-1", false, false));
        FairBidInterstitialAd.requestAd("early");
        idle();
        assertEquals(Arrays.asList(), ShadowNative.calls);
    }

    @Test
    public void requestWithoutNetworkFailsFreesThePlacementAndLeavesNothingToShow() {
        Activity activity = startAndInitialise();
        // Removing the active network makes the request fail. The failure frees the placement and
        // leaves nothing that tryShowAd can show.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        FairBidInterstitialAd.requestAd("offline");
        idle();
        assertEquals(Arrays.asList("failed"), ShadowNative.calls);
        assertTrue(FairBidInterstitialAd.canRequestAd("offline"));
        assertFalse(FairBidInterstitialAd.isAdAvailable("offline"));
        assertFalse(FairBidInterstitialAd.tryShowAd("offline"));
    }

    @Test
    public void viewLeftUnfinishedReportsHidden() {
        startAndInitialise();
        FairBidInterstitialAd.requestAd("reward");
        idle();
        // The next show ends without completion, so hidden is reported where completed would be.
        Rewarded.leaveNextShowUnfinished();
        FairBidInterstitialAd.tryShowAd("reward");
        idle();
        assertEquals(Arrays.asList("available", "shown", "hidden"), ShadowNative.calls);
    }

    @Test
    public void showDiagnosticsOpensTheTestSuite() {
        Activity activity = startAndInitialise();
        // showDiagnostics starts TestSuiteActivity with a plain start, not for result.
        FairBidInterstitialAd.showDiagnostics();
        assertEquals(TestSuiteActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gdprConsentReachesTheSdkOnlyOnceAnAppContextExists() {
        // Consent set while no activity exists is not written to fairbid_user_info. Set again
        // after the game starts, it is stored as gdpr_consent true.
        ActivityLocator.setActivity(null);
        FairBidSegmentationService.setGDPRConsent(true);
        Activity activity = Game.start();
        assertFalse(activity.getSharedPreferences("fairbid_user_info", Context.MODE_PRIVATE).contains("gdpr_consent"));
        FairBidSegmentationService.setGDPRConsent(true);
        assertTrue(activity.getSharedPreferences("fairbid_user_info", Context.MODE_PRIVATE).getBoolean("gdpr_consent", false));
    }
}
