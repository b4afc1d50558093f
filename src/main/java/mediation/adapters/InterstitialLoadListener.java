/*
 * Turns an interstitial load callback from the marketplace bridge into the result of one pending
 * fetch. The constructor stores the adapter and the SettableFuture. On success the loaded ad is
 * wrapped in an interstitial wrapper bound to that adapter; on failure the error is logged and
 * converted into a fetch failure. Either way the same future is set.
 */
package mediation.adapters;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdLoadError;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridgeAd;
import com.fyber.marketplace.fairbid.bridge.MarketplaceInterstitialAd;
import com.fyber.marketplace.fairbid.bridge.MarketplaceInterstitialListener;

public class InterstitialLoadListener implements MarketplaceInterstitialListener {

    public final MarketplaceAdapter adapter;
    public final SettableFuture future;

    public InterstitialLoadListener(MarketplaceAdapter adapter, SettableFuture future) {
        this.adapter = adapter;
        this.future = future;
    }

    @Override
    public void onAdLoaded(MarketplaceBridgeAd marketplaceBridgeAd) {
        // The cast assumes the bridge reports only interstitial ads to this listener; any other
        // type throws ClassCastException.
        MarketplaceInterstitialAd interstitialAd = (MarketplaceInterstitialAd) marketplaceBridgeAd;
        MarketplaceAdapter.MarketplaceInterstitialWrapper wrapperAd = adapter.new MarketplaceInterstitialWrapper(interstitialAd);
        DisplayableFetchResult result = new DisplayableFetchResult(wrapperAd);
        future.set(result);
    }

    @Override
    public void onAdLoadFailed(MarketplaceAdLoadError error) {
        Logger.error("Failed to load Interstitial Ad from Fyber Marketplace. Error: " + error);
        // The bridge error's category is dropped: every failure becomes RequestFailure.UNKNOWN
        // carrying the bridge's message.
        FetchFailure fetchFailure = new FetchFailure(RequestFailure.UNKNOWN, error.getErrorMessage());
        DisplayableFetchResult result = new DisplayableFetchResult(fetchFailure);
        future.set(result);
    }
}
