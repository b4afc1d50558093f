/*
 * Stand-in for the FairBid ad SDK's rewarded placements (com.fyber.fairbid.ads.Rewarded), which the
 * served release lacks in this shape. No ad network can be reached here, so the SDK answers by
 * itself: a request is answered on the main thread with a fill for that placement while the device
 * has a network (ConnectivityManager's active network, read through the context that FairBid.start
 * kept) and without one while it has none or the SDK has not been started. A show uses up the
 * fill and reports, on the main thread, onShow with impression data built from the placement,
 * onCompletion and onHide; a show with nothing filled reports onShowFailure.
 */
package com.fyber.fairbid.ads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.rewarded.RewardedListener;

import java.util.HashSet;
import java.util.Set;

public class Rewarded {
    private static final Set<String> filled = new HashSet<String>();
    private static RewardedListener listener;
    private static boolean nextShowUnfinished;

    public static synchronized void setRewardedListener(RewardedListener rewardedListener) {
        listener = rewardedListener;
    }

    public static void request(final String placementId) {
        final boolean online = hasNetwork();
        post(new Runnable() {
            @Override
            public void run() {
                RewardedListener current = currentListener();
                if (current != null) {
                    current.onRequestStart(placementId);
                }
                synchronized (Rewarded.class) {
                    if (online) {
                        filled.add(placementId);
                    }
                }
                if (current != null) {
                    if (online) {
                        current.onAvailable(placementId);
                    } else {
                        current.onUnavailable(placementId);
                    }
                }
            }
        });
    }

    public static synchronized boolean isAvailable(String placementId) {
        return filled.contains(placementId);
    }

    /** options is not read by this stand-in; callers pass null. */
    public static void show(final String placementId, Object options, Activity activity) {
        final boolean wasFilled;
        final boolean finished;
        synchronized (Rewarded.class) {
            wasFilled = filled.remove(placementId);
            finished = !(wasFilled && nextShowUnfinished);
            if (wasFilled) {
                nextShowUnfinished = false;
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                RewardedListener current = currentListener();
                if (current == null) {
                    return;
                }
                ImpressionData impressionData =
                        new ImpressionData(placementId, PlacementType.REWARDED);
                if (!wasFilled) {
                    current.onShowFailure(placementId, impressionData);
                    return;
                }
                current.onShow(placementId, impressionData);
                current.onCompletion(placementId, finished);
                current.onHide(placementId);
            }
        });
    }

    /**
     * Test hook: the next show that has a fill is closed before its end, so it reports
     * onCompletion(placementId, false) before onHide.
     */
    public static synchronized void leaveNextShowUnfinished() {
        nextShowUnfinished = true;
    }

    /**
     * Test hook: forgets the fills, the listener and a pending unfinished show, so that a test
     * starts as a fresh process does. (Static state outlives one Robolectric test.)
     */
    public static synchronized void clearForTest() {
        filled.clear();
        listener = null;
        nextShowUnfinished = false;
    }

    private static synchronized RewardedListener currentListener() {
        return listener;
    }

    private static boolean hasNetwork() {
        Context context = FairBid.getApplicationContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
