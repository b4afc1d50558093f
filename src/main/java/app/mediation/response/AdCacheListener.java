/*
 * Completes an auction's bookkeeping: when an auction future for one ad type and placement
 * resolves, the listener swaps it into the parser's shared auctionFutures map, keyed by that (ad
 * type, placement id) pair. If the entry it displaces had already produced a filled result, an
 * analytics event records how long that older result lived.
 */
package app.mediation.response;

import android.util.Pair;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;

import app.common.AuctionFuture;
import app.mediation.analytics.AnalyticsEvent;
import app.mediation.analytics.AnalyticsTracker;

public class AdCacheListener implements SettableFuture.b {
    public final MediateResponseParser cache;
    public final Constants.AdType adType;
    public final int placementId;
    public final SettableFuture future;

    public AdCacheListener(
            MediateResponseParser cache,
            Constants.AdType adType,
            int placementId,
            SettableFuture<WaterfallResult> future
    ) {
        this.cache = cache;
        this.adType = adType;
        this.placementId = placementId;
        this.future = future;
    }

    /**
     * Called when the new auction completes: stores its future for the ad type and placement
     * and reports the age of a previously filled result that it replaces.
     *
     * @param result the new waterfall result
     * @param exception the failure, if any
     */
    @Override
    public void a(Object result, Throwable exception) {

        final WaterfallResult newWaterfallResult = (WaterfallResult) result;
        final Pair<Constants.AdType, Integer> adPair = Pair.create(adType, placementId);

        // The old entry is removed before any check, so a null result or a banner ad type leaves
        // no future stored for this pair.
        AuctionFuture<WaterfallResult> auctionFuture = cache.auctionFutures.remove(adPair);

        if (newWaterfallResult != null && !Constants.AdType.BANNER.equals(adType)) {
            //store the new future for the auction
            cache.auctionFutures.put(adPair, future);

            if (auctionFuture != null) {
                try {
                    // get() waits on the replaced future; any exception from it or from reading
                    // the old result is logged below and never reaches the caller.
                    final WaterfallResult oldResult = auctionFuture.get();
                    if (oldResult.hasFill()){
                        final AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
                        // Age in milliseconds, e.g. created at 1,000 and now 6,000 gives 5,000,
                        // which is stored under the "age" extra.
                        final long networkLifeTime = System.currentTimeMillis() - oldResult.createdAt;

                        AnalyticsEvent event = analyticsTracker.eventFactory.create(
                                2210,
                                1
                        );
                        analyticsTracker.withNetworkParams(
                                event,
                                oldResult);
                        event.extras.put("age", networkLifeTime);
                        analyticsTracker.eventSink.track(event);
                    }
                } catch (Exception e) {
                    Logger.error("Unexpected problem happened", e);
                }
            }
        }
    }
}
