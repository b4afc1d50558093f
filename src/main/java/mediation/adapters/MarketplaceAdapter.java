/*
 * Wraps the marketplace bridge in the mediation `NetworkAdapter` contract for interstitial,
 * rewarded and banner ads. The constructor initializes the bridge once with the app context and
 * the configured app id. `performNetworkFetch` then takes the auction data and network params from
 * the fetch's auction response and routes them by ad type to the matching bridge load call,
 * together with a load listener that holds this adapter and the returned future. Three inner
 * wrappers hold loaded ads and turn each `show` into a fresh `AdDisplay` whose event streams are
 * fed by the bridge's display callbacks. Banners are placed in a centering frame that is built on
 * the UI executor.
 */
package mediation.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.fyber.FairBid;
import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdShowError;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBannerAd;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBannerDisplayEventsListener;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge;
import com.fyber.marketplace.fairbid.bridge.MarketplaceInterstitialAd;
import com.fyber.marketplace.fairbid.bridge.MarketplaceInterstitialDisplayEventsListener;
import com.fyber.marketplace.fairbid.bridge.MarketplaceRewardedAd;
import com.fyber.marketplace.fairbid.bridge.MarketplaceRewardedDisplayEventsListener;

import sdk.internal.core.auction.VampAuctionResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The reported capabilities, permissions and credentials are fixed values, so nothing here depends
 * on per-app placement configuration.
 */
public class MarketplaceAdapter extends NetworkAdapter {

    /**
     * Created in the constructor and reused by every `performNetworkFetch` call, so the bridge is
     * ready before `onInit` or `onStart` run.
     */
    public MarketplaceBridge marketplaceBridge;

    public MarketplaceAdapter(@NonNull ContextReference contextReference) {
        super();
        // Initializing here rather than in `onInit` means constructing the adapter is enough for
        // loads to work; `onInit` only logs.
        marketplaceBridge = MarketplaceBridge.initialize(
                contextReference.getApp(),
                FairBid.config.appId,
                "3.2.0",
                Logger.a_4
        );

        Logger.debug("Starting Fyber Marketplace...");
    }

    @Override
    public List<String> getActivities() {
        return Arrays.asList(
                "com.fyber.inneractive.sdk.activities.InneractiveInternalBrowserActivity",
                "com.fyber.inneractive.sdk.activities.InneractiveRichMediaVideoPlayerActivityCore",
                "com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity"
        );
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return EnumSet.of(
                Constants.AdType.INTERSTITIAL,
                Constants.AdType.REWARDED,
                Constants.AdType.BANNER
        );
    }

    /**
     * Returns the same three types as `getAllAdTypeCapabilities`, because placement configuration
     * is never consulted.
     */
    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return EnumSet.of(
                Constants.AdType.INTERSTITIAL,
                Constants.AdType.REWARDED,
                Constants.AdType.BANNER
        );
    }

    @NonNull
    @Override
    public List<String> getCredentialsInfo() {
        // There are no credentials to show
        return Collections.emptyList();
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_default;
    }

    @Override
    public String getMarketingVersion() {
        return "3.2.0";
    }

    @Override
    public Network getNetwork() {
        return Network.FYBERMARKETPLACE;
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.INTERNET"
        );
    }

    /**
     * Always on board; there is no class-presence check as other adapters may do.
     */
    @Override
    public boolean isOnBoard() {
        return true;
    }

    @Override
    public void onInit() {
        Logger.debug("Fyber - onInit");
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onStart() {
    }

    /**
     * Returns the future at once, before any load has finished. Completing it is left to the
     * per-type load listener, which is built with this adapter and the same future.
     * `getVampAuctionResponse()` must be non-null, or reading `auctionData` throws before any load
     * starts.
     */
    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        VampAuctionResponse vampAuctionResponse = fetchOptions.getVampAuctionResponse();
        JSONObject auctionData = vampAuctionResponse.auctionData;
        Map<String, String> networkParams = vampAuctionResponse.networkParams;
        AdDisplay adDisplay = new AdDisplay(new AdDisplay.Builder());

        SettableFuture<DisplayableFetchResult> settableFuture = new SettableFuture<>();
        // The placement's `id` is turned into text with `String.valueOf`, so an id of 1234 is
        // passed to the bridge as "1234".
        String placementId = String.valueOf(fetchOptions.getPlacement().id);

        switch (fetchOptions.getAdType()) {
            case REWARDED:
                marketplaceBridge.loadRewardedAd(
                        placementId, auctionData, networkParams,
                        new RewardedLoadListener(this, settableFuture)
                );
                break;
            case INTERSTITIAL:
                marketplaceBridge.loadInterstitialAd(
                        placementId, auctionData, networkParams,
                        new InterstitialLoadListener(this, settableFuture)
                );
                break;
            case BANNER:
                marketplaceBridge.loadBannerAd(
                        placementId, auctionData, networkParams,
                        new BannerLoadListener(this, settableFuture)
                );
                break;
            default:
                Logger.error("¯\\_(ツ)_/¯");
        }

        return settableFuture;
    }

    @Override
    public void setGdprConsent(int gdprConsent) {
    }

    /**
     * Cached marketplace ads are never refetched on expiry, and the wrappers below also ignore
     * expiry listeners.
     */
    @Override
    public boolean shouldRefetchOnExpire(CachedAd cachedAd) {
        return false;
    }

    @Override
    public boolean areCredentialsAvailable() {
        return true;
    }

    /**
     * Frame that centers each child it lays out and, when the parent offers a positive height,
     * takes exactly the offered size.
     */
    public static class CenteredFrameLayout extends FrameLayout {

        public CenteredFrameLayout(Context context) {
            super(context);
        }

        @Override
        public ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams contentLayoutParams) {
            FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) super.generateLayoutParams(contentLayoutParams);

            // center the (potentially big) content in the frame
            layoutParams.gravity = Gravity.CENTER;

            return layoutParams;
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Only the sizes are read; the original modes matter only in the fallback branch.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // Example: specs of AT_MOST 1080 and AT_MOST 150 become EXACTLY 1080 and EXACTLY 150,
            // so the frame fills the slot and the centered banner sits in its middle. A height
            // size of 0 keeps the incoming specs unchanged, so the frame measures by its content
            // instead.
            if (height > 0) {
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                );
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    /**
     * Non-static so that `show` can reach the adapter's `uiThreadExecutorService` and
     * `getContextReference()`.
     */
    public class MarketplaceBannerWrapper implements BannerWrapper, CachedAd {

        public MarketplaceBannerAd bannerAd;
        public AdDisplay adDisplay;
        public OnSizeChangeListener onSizeChangeListener;
        /**
         * Stays null until `showInForegroundActivity` finds a foreground activity, so it is still
         * null if none was found.
         */
        public CenteredFrameLayout bannerFrame;

        public MarketplaceBannerWrapper(MarketplaceBannerAd bannerAd) {
            this.bannerAd = bannerAd;
        }

        @Override
        public View getRealBannerView() {
            // the frame the marketplace banner is shown in, created on show
            return bannerFrame;
        }

        @Override
        public int getAdWidth() {
            // Size and refresh queries are forwarded to `bannerAd` after a cast to
            // `com.fyber.marketplace.fairbid.a.d`. A `bannerAd` of any other class makes these
            // calls throw `ClassCastException`.
            return ((com.fyber.marketplace.fairbid.a.d) bannerAd).getAdWidth();
        }

        @Override
        public int getAdHeight() {
            return ((com.fyber.marketplace.fairbid.a.d) bannerAd).getAdHeight();
        }

        @Override
        public boolean canRefresh() {
            return ((com.fyber.marketplace.fairbid.a.d) bannerAd).canRefresh();
        }

        @Override
        public boolean destroyBanner(boolean removeView) {
            // `removeView` is ignored: the ad is destroyed, but `bannerFrame` is not detached from
            // its parent here, and the result is always true.
            bannerAd.destroy();
            return true;
        }

        @Override
        public void setSizeChangeListener(OnSizeChangeListener onSizeChangeListener) {
            this.onSizeChangeListener = onSizeChangeListener;
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
            // Each `show` builds a new display, so events from an earlier show go to a display
            // that callers no longer hold.
            adDisplay = new AdDisplay(new AdDisplay.Builder());

            // Runs asynchronously on the UI executor, while the success event on the next line is
            // sent right away. Success therefore reaches the stream before the frame exists, and a
            // later no-activity error arrives on the same stream after it.
            uiThreadExecutorService.execute(this::showInForegroundActivity);

            adDisplay.displayEventStream.sendEvent(new DisplayResult(MarketplaceBannerWrapper.this));

            return adDisplay;
        }

        /**
         * Must run on the UI thread, because it constructs a view and attaches the banner to it.
         */
        private void showInForegroundActivity() {
            ContextReference contextReference = getContextReference();
            Activity activity = contextReference.getForegroundActivity();

            if (null != activity) {
                bannerFrame = new CenteredFrameLayout(activity);
                bannerFrame.setContentDescription("FmpNetwork_Banner");

                ((com.fyber.marketplace.fairbid.a.d) bannerAd).showInView(
                        bannerFrame,
                        new MarketplaceBannerDisplayEventsListener() {
                            @Override
                            public void onSizeChange(int width, int height) {
                                // Forwards the bridge's size reports, so `setSizeChangeListener`
                                // has to be called before the banner is shown; otherwise this
                                // field is null when a size change arrives.
                                onSizeChangeListener.onSizeChange(width, height);
                            }
                        }
                );
            } else {
                adDisplay
                        .displayEventStream
                        .sendEvent(new DisplayResult(new DisplayResult.Error(
                                DisplayResult.ErrorType.INTERNAL_ERROR,
                                "There's no foreground activity to show the banner",
                                null
                        )));
            }
        }

        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {

        }
    }

    /**
     * Shows through the application context, not an activity, so `show` does not need a foreground
     * activity.
     */
    public class MarketplaceInterstitialWrapper implements CachedAd {

        public AdDisplay adDisplay;
        public MarketplaceInterstitialAd interstitialAd;

        public MarketplaceInterstitialWrapper(MarketplaceInterstitialAd interstitialAd) {
            this.interstitialAd = interstitialAd;
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {

            // Callbacks map onto the display as follows: onShow sends display success, onClick
            // sends a click event, onClose sets the close listener to true and onShowError sends
            // an INTERNAL_ERROR failure.
            Context context = getContextReference().getApp();

            // The anonymous listener reads the `adDisplay` field rather than a local. If `show` is
            // called again, callbacks from the first show feed the newer display.
            adDisplay = new AdDisplay(new AdDisplay.Builder());

            ((com.fyber.marketplace.fairbid.a.g) interstitialAd)
                    .show(context, new MarketplaceInterstitialDisplayEventsListener() {
                        @Override
                        public void onClick() {
                            adDisplay.clickEventStream.sendEvent(true);
                        }

                        @Override
                        public void onClose() {
                            adDisplay.closeListener.set(true);
                        }

                        @Override
                        public void onShow() {
                            adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
                        }

                        @Override
                        public void onShowError(MarketplaceAdShowError marketplaceAdShowError) {
                            adDisplay.displayEventStream.sendEvent(new DisplayResult(new DisplayResult.Error(
                                    DisplayResult.ErrorType.INTERNAL_ERROR, String.valueOf(marketplaceAdShowError), null)));
                        }
                    });

            return adDisplay;
        }

        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {
        }
    }

    /**
     * Same flow as the interstitial wrapper: show, error, close and click are mapped onto the
     * display, and no separate reward event is sent from here.
     */
    public class MarketplaceRewardedWrapper implements CachedAd {

        public AdDisplay adDisplay;
        public MarketplaceRewardedAd rewardedAd;

        public MarketplaceRewardedWrapper(MarketplaceRewardedAd rewardedAd) {
            this.rewardedAd = rewardedAd;
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {

            Context context = getContextReference().getApp();

            // As with the interstitial, callbacks read this field, so a repeated `show` sends
            // every later callback to the newest display.
            adDisplay = new AdDisplay(new AdDisplay.Builder());

            ((com.fyber.marketplace.fairbid.a.g) rewardedAd)
                    .show(context, new MarketplaceRewardedDisplayEventsListener() {
                        @Override
                        public void onShow() {
                            adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
                        }

                        @Override
                        public void onShowError(MarketplaceAdShowError marketplaceAdShowError) {
                            adDisplay.displayEventStream.sendEvent(new DisplayResult(new DisplayResult.Error(
                                    DisplayResult.ErrorType.INTERNAL_ERROR, String.valueOf(marketplaceAdShowError), null)));
                        }

                        @Override
                        public void onClose() {
                            adDisplay.closeListener.set(true);
                        }

                        @Override
                        public void onClick() {
                            adDisplay.clickEventStream.sendEvent(true);
                        }
                    });

            return adDisplay;
        }

        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {
        }
    }
}
