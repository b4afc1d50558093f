package app.banner.view;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.banner.BannerAdView;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.ads.banner.BannerOptions;
import com.fyber.fairbid.common.concurrency.AbstractFuture;
import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Framework;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide banner state keyed by placement id. Every public mutator is synchronized on the
 * class, so create, hide and destroy for one id never interleave.
 */
public class BannerRegistry {

    public static final ConcurrentHashMap<Integer, BannerState> banners = new ConcurrentHashMap<>();

    /**
     * Removing the entry first means a later showBanner for this id builds fresh state. The
     * destroyed flag limits teardown to one run per state, even if onError and a caller race. An
     * unknown id is a no-op.
     */
    public static synchronized void destroyBanner(final int placementId) {
        final BannerState banner = banners.remove(placementId);
        if (banner == null) {
            return;
        }

        boolean firstDestroy = banner.destroyed.compareAndSet(false, true);
        if (firstDestroy) {
            BannerView bannerView = banner.bannerView;
            if (bannerView != null) {
                MediationRequest mediationRequest = bannerView.mediationRequest;
                if (mediationRequest != null) {
                    // With o set, attachBanner skips attaching any banner still arriving for this
                    // request.
                    mediationRequest.o = true;
                }
            }
        }

        if (firstDestroy) {
            AbstractFuture loadFuture = banner.loadFuture;
            // Destroy the view once the pending load has completed
            loadFuture.b.a(new Runnable() {
                @Override
                public void run() {
                    // The view or its context may be gone by the time the load settles. The cast
                    // assumes the Activity context the state was built with. Teardown touches
                    // views, so it is posted to the UI thread.
                    if (banner.bannerView == null || banner.bannerView.getContext() == null) {
                        return;
                    }

                    ((Activity) banner.bannerView.getContext()).runOnUiThread(new DestroyBannerTask(banner));
                }
            }, ExecutorPool.getInstance());
        }
    }

    /**
     * The flag is flipped before posting, so repeated calls post only one hide. Unknown ids and
     * views without a context are ignored.
     */
    public static synchronized void hideBanner(final int placementId) {
        final BannerState banner = banners.get(placementId);
        if (banner == null) {
            return;
        }

        if (banner.bannerView == null || banner.bannerView.getContext() == null) {
            return;
        }

        if (banner.containerVisible.compareAndSet(true, false)) {
            ((Activity) banner.bannerView.getContext()).runOnUiThread(new HideContainerTask(banner));
        }
    }

    public static synchronized void showBanner(final int placementId, final BannerOptions options, final Activity activity) {
        BannerState banner = banners.get(placementId);

        // Create a new banner if none or the options have changed. Null options are compared as the
        // default the state stores for them.
        if (banner == null || !banner.options.equals(options == null ? new BannerOptions() : options) ||
                (banner.placementId != placementId)) {
            if (banner != null) {
                // destroyBanner takes the same class lock again, which Java monitors allow.
                destroyBanner(placementId);
            }
            Logger.info("Creating new banner ad");
            banner = new BannerState(activity, placementId, options);
            banners.put(placementId, banner);
        }

        // This is posted even when the existing state is reused.
        activity.runOnUiThread(new ShowBannerTask(banner, activity));
    }

    public static boolean isUnityFramework() {
        return "unity3d".equals(Framework.framework);
    }

    /**
     * Everything kept for one placement. loadFuture completes on either load or error.
     */
    public static class BannerState {
        public final BannerAdView bannerView;
        public final BannerOptions options;
        public final BannerContainer strategy;
        public final int placementId;

        public final AtomicBoolean containerVisible = new AtomicBoolean(false);
        public SettableFuture<Void> loadFuture = new SettableFuture<>();
        public AtomicBoolean destroyed = new AtomicBoolean(false);

        public BannerState(Activity activity, int placementId, BannerOptions options) {
            this.placementId = placementId;
            // A default replaces null so later equals calls and the internalOptions read never see
            // null.
            this.options = options == null ? new BannerOptions() : options;
            this.bannerView = new BannerAdView(activity, placementId);
            bannerView.setBannerOptions(this.options);

            final InternalBannerOptions internalOptions = this.options.internalOptions;
            // An explicit container takes precedence, then Unity, then the default strategy.
            if (internalOptions.container != null) {
                strategy = new ViewGroupBannerContainer(internalOptions.container);
            } else if (isUnityFramework()) {
                strategy = new UnityBannerContainer(this.bannerView, internalOptions);
            } else {
                strategy = new DefaultBannerContainer(this.bannerView, internalOptions);
            }

            this.bannerView.setBannerListener(new BannerListener() {
                @Override
                public void onRequestStart(@NonNull String placementId) {

                }

                @Override
                public void onShow(@NonNull String placementId, @NonNull ImpressionData impressionData) {

                }

                @Override
                public void onLoad(String placementId) {
                    strategy.show(bannerView);
                    // Completing the future after showing lets a queued destroy run only once the
                    // view is in place.
                    loadFuture.set(null);
                }

                @Override
                public void onError(String placementId, BannerError error) {
                    // Completing first releases any queued destroy. The registry check, under the
                    // class lock, stops an error from a replaced state tearing down its successor.
                    loadFuture.set(null);
                    synchronized (BannerRegistry.class) {
                        if (!destroyed.get() && BannerState.this.equals(banners.get(BannerState.this.placementId))) {
                            BannerRegistry.destroyBanner(BannerState.this.placementId);
                        }
                    }
                }

                @Override
                public void onClick(String placementId) {
                }
            });
        }
    }
}
