package app.mediation.fetch;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

import java.util.Map;

/**
 * Lets the NetworkAdapter notify us of ad expirations.
 */
public class AdExpiryListener implements CachedAd.ExpiryListener {

    /**
     * The parent {@link AdFetch} instance that is notified of the expiry.
     */
    public final AdFetch fetch;

    /**
     * The specific {@link CachedAd} that is being monitored.
     */
    public final CachedAd ad;

    /**
     * Instantiate a new {@link AdExpiryListener} for the given {@code fetch} and {@code ad}.
     *
     * @param fetch the parent {@link AdFetch} to notify.
     * @param ad    a specific {@link CachedAd} instance to monitor for expirations.
     */
    public AdExpiryListener(AdFetch fetch, CachedAd ad) {
        this.fetch = fetch;
        this.ad = ad;
    }

    /**
     * Called when the monitored ad expired. Either triggers a new fetch, when the adapter asks
     * for a refetch and the expired ad is still the current one of a ready fetch, or removes
     * the parent {@link #fetch} from the adapter's registry.
     *
     * @param refetchImmediately whether the ad should be refetched immediately.
     */
    @Override
    public void a(boolean refetchImmediately) {
        // Listeners are notified first, whether the fetch is then refetched, left alone or
        // removed.
        Logger.debug(
                "NetworkAdapter - " + this.fetch.options.getNetworkName() +
                        " - ad expired, refetchImmediately: " + refetchImmediately);

        NetworkAdapter adapter = this.fetch.adapter;
        Constants.AdType adType = this.fetch.options.getAdType();
        for (NetworkAdapter.d listener : adapter.e_3) {
            listener.a(-1, adapter.getCanonicalName(), adType, false);
        }

        // The adapter decides using the fetch's current cached ad, which may differ from the
        // expired ad this listener watches.
        if (this.fetch.adapter.shouldRefetchOnExpire(this.fetch.cachedAd)) {
            // only refetch if the expired ad is still the current one
            if (this.fetch.cachedAd.equals(ad)) {
                // Only a ready fetch is reset and refetched. A fetch in any other state is left as
                // it is.
                if (this.fetch.state == NetworkAdapter.e.ready) {
                    // The fetch is reset before it is handed back to the adapter.
                    this.fetch.reset();
                    this.fetch.adapter.fetch(this.fetch, this.fetch.options);
                }
            }
        } else {
            Map<FetchKey, AdFetch> fetches = this.fetch.adapter.h_3.fetches;
            // Removal is by identity: only keys mapped to this exact AdFetch are dropped. A key
            // that already points to a newer AdFetch for the same options stays.
            for (FetchKey key : fetches.keySet()) {
                AdFetch candidate = fetches.get(key);
                if (candidate == this.fetch) {
                    this.fetch.adapter.h_3.fetches.remove(key);
                }
            }
        }
    }

}
