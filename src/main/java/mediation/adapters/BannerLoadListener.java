/*
 * Bridges a marketplace banner load callback into the mediation fetch flow. The adapter and a
 * pending SettableFuture are handed in at construction, and whichever callback fires sets that
 * future with a DisplayableFetchResult wrapping either the loaded banner or a failure.
 */
package mediation.adapters;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdLoadError;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBannerAd;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBannerListener;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridgeAd;

/**
 * Completes one fetch future from a marketplace banner load, either with a wrapped ad or with a
 * failure.
 */
public class BannerLoadListener implements MarketplaceBannerListener {

    public final MarketplaceAdapter adapter;
    public final SettableFuture future;

    public BannerLoadListener(MarketplaceAdapter adapter, SettableFuture future) {
        this.adapter = adapter;
        this.future = future;
    }

    @Override
    public void onAdLoaded(MarketplaceBridgeAd marketplaceBridgeAd) {
        // The cast expects the bridge to deliver a banner ad to this listener; any other ad type
        // would throw ClassCastException.
        MarketplaceBannerAd bannerAd = (MarketplaceBannerAd) marketplaceBridgeAd;
        MarketplaceAdapter.MarketplaceBannerWrapper wrapperAd = adapter.new MarketplaceBannerWrapper(bannerAd);
        DisplayableFetchResult result = new DisplayableFetchResult(wrapperAd);
        future.set(result);
    }

    @Override
    public void onAdLoadFailed(MarketplaceAdLoadError error) {
        // Every load error maps to RequestFailure.UNKNOWN, and only the error's message text is
        // carried over.
        future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.UNKNOWN, error.getErrorMessage())));
    }
}
