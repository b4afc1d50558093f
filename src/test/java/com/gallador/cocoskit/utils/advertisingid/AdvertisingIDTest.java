/*
 * Checks that AdvertisingID.init looks the id up off the main thread and calls the shadowed native
 * callback once the result reaches the main thread. It also checks that setting limit_ad_tracking
 * makes the id read as empty. The id is supplied by writing secure settings through the activity's
 * content resolver.
 */
package com.gallador.cocoskit.utils.advertisingid;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import com.gallador.bubblegenius.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdvertisingIDTest.ShadowNative.class)
public class AdvertisingIDTest {
    @Implements(AdvertisingID.class)
    public static class ShadowNative {
        /**
         * Counts native calls. The field is static and outlives a test, so the test resets it by
         * hand.
         */
        static int loaded;

        @Implementation protected static void nativeOnInfoLoaded() { loaded++; }
    }

    /** Lets the lookup, queued on AsyncTask's serial executor, end, then runs its result on the main thread. */
    private static void finishLookup() throws Exception {
        // The serial executor runs its tasks one at a time in order, so once this empty task has
        // run, every lookup queued before it has finished. get blocks until then.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initLoadsTheIdOffTheMainThreadAndHidesItWhenTrackingIsLimited() throws Exception {
        Activity activity = Game.start();
        Settings.Secure.putString(activity.getContentResolver(), "advertising_id", "ad-id-1");
        ShadowNative.loaded = 0;

        AdvertisingID.init();
        // Right after init nothing has been reported and the id reads as empty, so the lookup did
        // not run inline.
        assertEquals(0, ShadowNative.loaded);
        assertEquals("", AdvertisingID.getAdvertisingID());
        finishLookup();
        assertEquals(1, ShadowNative.loaded);
        assertEquals("ad-id-1", AdvertisingID.getAdvertisingID());

        Settings.Secure.putInt(activity.getContentResolver(), "limit_ad_tracking", 1);
        AdvertisingID.init();
        finishLookup();
        assertEquals(2, ShadowNative.loaded);
        // With limit_ad_tracking set to 1 the lookup still reports, taking the count to 2, but the
        // id now reads as empty.
        assertEquals("", AdvertisingID.getAdvertisingID());
    }
}
