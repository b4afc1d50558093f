/*
 * Connects a rewarded-ad load from the marketplace bridge to one pending fetch future supplied at
 * construction. A successful load becomes a DisplayableFetchResult around a rewarded wrapper
 * created as an inner instance of the given adapter. A failed load is logged and becomes a
 * DisplayableFetchResult around a FetchFailure.
 */
package mediation.adapters;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdLoadError;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridgeAd;
import com.fyber.marketplace.fairbid.bridge.MarketplaceRewardedAd;
import com.fyber.marketplace.fairbid.bridge.MarketplaceRewardedListener;

public class RewardedLoadListener implements MarketplaceRewardedListener {

    public final MarketplaceAdapter adapter;
    public final SettableFuture future;

    public RewardedLoadListener(MarketplaceAdapter adapter, SettableFuture future) {
        this.adapter = adapter;
        this.future = future;
    }

    @Override
    public void onAdLoaded(MarketplaceBridgeAd marketplaceBridgeAd) {
        MarketplaceRewardedAd rewardedAd = (MarketplaceRewardedAd) marketplaceBridgeAd;
        // adapter.new binds the wrapper to this specific adapter instance, so the wrapper can
        // reach that adapter's members.
        MarketplaceAdapter.MarketplaceRewardedWrapper wrapperAd = adapter.new MarketplaceRewardedWrapper(rewardedAd);
        DisplayableFetchResult result = new DisplayableFetchResult(wrapperAd);
        future.set(result);
    }

    @Override
    public void onAdLoadFailed(MarketplaceAdLoadError error) {
        Logger.error("Failed to load Rewarded Ad from Fyber Marketplace. Error: " + error);
        // Whatever the bridge error, the failure reason is RequestFailure.UNKNOWN; only
        // getErrorMessage() survives.
        FetchFailure fetchFailure = new FetchFailure(RequestFailure.UNKNOWN, error.getErrorMessage());
        DisplayableFetchResult result = new DisplayableFetchResult(fetchFailure);
        future.set(result);
    }
}
