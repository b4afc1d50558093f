/*
 * Stand-in for the FairBid ad SDK's rewarded listener (com.fyber.fairbid.ads.rewarded), which the
 * served release lacks in this shape: the callbacks that Rewarded makes, on the main thread.
 */
package com.fyber.fairbid.ads.rewarded;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.ImpressionData;

public interface RewardedListener {
    void onRequestStart(@NonNull String placementId);

    void onAvailable(@NonNull String placementId);

    void onUnavailable(@NonNull String placementId);

    void onShow(@NonNull String placementId, @NonNull ImpressionData impressionData);

    void onShowFailure(@NonNull String placementId, @NonNull ImpressionData impressionData);

    void onClick(@NonNull String placementId);

    /** userRewarded is true when the view was watched to its end. */
    void onCompletion(@NonNull String placementId, boolean userRewarded);

    void onHide(@NonNull String placementId);
}
