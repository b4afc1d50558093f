/*
 * Connects the Verizon ads SDK to the mediation `NetworkAdapter` contract, and the calls must come
 * in order. `onInit` checks that there is an application context and a `site_id`, records which ad
 * types have placements (failing with `ConfigurationError` if none do) and fixes the banner size
 * list. `onStart` then initializes the standard edition with that site id, marks the foreground
 * activity as resumed and builds the request metadata. `performNetworkFetch` rejects requests
 * until initialization has succeeded. After that, banners load through `InlineAdFactory`, while
 * interstitial and rewarded both load through `InterstitialAdFactory`, each with a wrapper and
 * listeners that share one `AdDisplay` and the fetch future.
 */
package mediation.adapters;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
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
import com.verizon.ads.ActivityStateManager;
import com.verizon.ads.Configuration;
import com.verizon.ads.ErrorInfo;
import com.verizon.ads.RequestMetadata;
import com.verizon.ads.VASAds;
import com.verizon.ads.edition.StandardEdition;
import com.verizon.ads.inlineplacement.AdSize;
import com.verizon.ads.inlineplacement.InlineAdFactory;
import com.verizon.ads.inlineplacement.InlineAdView;
import com.verizon.ads.interstitialplacement.InterstitialAd;
import com.verizon.ads.interstitialplacement.InterstitialAdFactory;

import sdk.core.internal.util.AdapterUtils;
import sdk.core.internal.config.placements.PlacementIds;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class VerizonAdapter extends NetworkAdapter {

    /**
     * Set in `onInit` and read in `onStart`, so `onStart` before a successful `onInit` initializes
     * with a null site id.
     */
    public String siteId;
    /**
     * Set in `onInit` to a single 320x50 size, and passed to every banner factory.
     */
    public List<AdSize> adSizes;
    /**
     * Built only when `StandardEdition.initialize` succeeds. Fetches that reach a factory require
     * `initialized`, so they always see it set.
     */
    public RequestMetadata requestMetadata;
    /**
     * Filled only by `onInit` and returned directly by `getConfiguredAdTypeCapabilities`, so
     * callers hold this live set, not a copy. Being an `EnumSet`, repeated `onInit` runs cannot
     * add duplicates.
     */
    public final EnumSet<Constants.AdType> configuredAdTypes = EnumSet.noneOf(Constants.AdType.class);
    /**
     * Holds the result of `StandardEdition.initialize` and gates every fetch; it stays false if
     * `onStart` never runs.
     */
    public boolean initialized = false;

    @Override
    public boolean areCredentialsAvailable() {
        // Credentials count as available when the `site_id` key is non-empty, which is the same
        // key `onInit` requires.
        return !isConfigEmpty("site_id");
    }

    @Override
    public List<String> getActivities() {
        return Arrays.asList(
                "com.verizon.ads.interstitialvastadapter.VASTActivity",
                "com.verizon.ads.webview.MRAIDExpandedActivity",
                "com.verizon.ads.interstitialwebadapter.WebViewActivity"
        );
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED, Constants.AdType.BANNER);
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return configuredAdTypes;
    }

    @NonNull
    @Override
    public List<String> getCredentialsInfo() {
        return Collections.singletonList("Site ID: " + getConfiguration().getValue("site_id"));
    }

    @DrawableRes
    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_verizon;
    }

    @StringRes
    @Override
    public int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_placement_id;
    }

    /**
     * Prefers the SDK configuration: edition name "std" with version "1.2" gives "std-1.2". If
     * either value is null or empty, it falls back to the `VERSION_NAME` static field of the
     * edition `BuildConfig`, and to "N/A" when that cannot be read.
     */
    @Override
    public String getMarketingVersion() {
        String editionVersion = Configuration.getString("com.verizon.ads", "editionVersion", null);
        String editionName = Configuration.getString("com.verizon.ads", "editionName", null);
        if (TextUtils.isEmpty(editionVersion) || TextUtils.isEmpty(editionName)) {
            return AdapterUtils.getStaticFieldValue("com.verizon.ads.edition.BuildConfig", "VERSION_NAME", "N/A");
        }
        return editionName + "-" + editionVersion;
    }

    @Override
    public Network getNetwork() {
        return Network.VERIZON;
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.INTERNET"
        );
    }

    @Override
    public boolean isOnBoard() {
        // On board only when the standard edition class is present on the classpath.
        return AdapterUtils.classExists("com.verizon.ads.edition.StandardEdition");
    }

    /**
     * Checks run in order and the first failure throws, so a missing site id is reported before
     * placements are examined.
     */
    @Override
    public void onInit() throws NetworkAdapter.ConfigurationError {
        if (getContextReference().getApp() == null) {
            throw new NetworkAdapter.ConfigurationError("There is no application context, something went wrong. Verizon will not be enabled for this session");
        }

        siteId = getConfiguration().getValue("site_id");
        if (TextUtils.isEmpty(siteId)) {
            throw new NetworkAdapter.ConfigurationError("No Site ID for Verizon");
        }

        PlacementIds placementIds = getConfiguration().getPlacementIds();
        // Each ad type is added only if the placement ids contain placements for it. For example,
        // only banner placements yield {BANNER}, and fetches for the other types are still routed
        // by `performNetworkFetch`.
        if (placementIds.hasPlacementsFor(new Constants.AdType[]{Constants.AdType.INTERSTITIAL})) {
            configuredAdTypes.add(Constants.AdType.INTERSTITIAL);
        }
        if (placementIds.hasPlacementsFor(new Constants.AdType[]{Constants.AdType.REWARDED})) {
            configuredAdTypes.add(Constants.AdType.REWARDED);
        }
        if (placementIds.hasPlacementsFor(new Constants.AdType[]{Constants.AdType.BANNER})) {
            configuredAdTypes.add(Constants.AdType.BANNER);
        }

        // With no placements for any of the three types, the adapter is rejected even though the
        // site id is valid.
        if (configuredAdTypes.isEmpty()) {
            throw new NetworkAdapter.ConfigurationError("No placement for Verizon");
        }

        if (Logger.a_4) {
            VASAds.setLogLevel(Log.DEBUG);
        }
        getContextReference().getApp();
        adSizes = Collections.singletonList(new AdSize(320, 50));
    }

    @Override
    public void onStart() {
        // Assumes `getApp()` returns an `Application`, since the cast throws otherwise.
        Application app = (Application) getContextReference().getApp();
        // A false result leaves `requestMetadata` unset, and every fetch then fails with
        // `BAD_CREDENTIALS`.
        initialized = StandardEdition.initialize(app, siteId);
        if (initialized) {
            // Notify Verizon that the foreground activity is resumed
            ActivityStateManager activityStateManager = VASAds.getActivityStateManager();
            Activity foregroundActivity = getContextReference().getForegroundActivity();
            // Without a foreground activity the resumed state is not reported, but initialization
            // still counts as successful.
            if (activityStateManager != null && foregroundActivity != null) {
                activityStateManager.setState(
                        foregroundActivity,
                        ActivityStateManager.ActivityState.RESUMED
                );
            }
            requestMetadata = new RequestMetadata.Builder().setMediator("fyber-3.2.0").build();
        }
    }

    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        SettableFuture<DisplayableFetchResult> future = new SettableFuture<>();

        // The future is completed synchronously, so callers get an already-finished failure rather
        // than a pending load.
        if (!initialized) {
            future.set(new DisplayableFetchResult(new FetchFailure(
                    RequestFailure.BAD_CREDENTIALS,
                    "SDK was not initialized with given siteId"
            )));

            return future;
        }

        Constants.AdType adType = fetchOptions.getAdType();
        // Verizon loads by the network instance id, not by the placement's own id.
        String placementId = fetchOptions.getNetworkInstanceId();
        // Rewarded and interstitial share the same factory and wrapper, and only this flag, passed
        // to the listener, tells them apart.
        boolean isRewarded = adType == Constants.AdType.REWARDED;
        // One display per fetch, shared by the wrapper and its listeners, so events raised during
        // loading and showing land on the display that `show` later returns.
        AdDisplay adDisplay = new AdDisplay(new AdDisplay.Builder());

        switch (adType) {
            case BANNER:
                VerizonBannerWrapper verizonBannerWrapper = new VerizonBannerWrapper(adDisplay);
                VerizonBannerFactoryListener verizonBannerFactoryListener = new VerizonBannerFactoryListener(future, verizonBannerWrapper);

                VerizonBannerListener verizonBannerListener = new VerizonBannerListener(verizonBannerWrapper);

                // The factory receives whatever activity is in the foreground at fetch time and
                // the single 320x50 size from `onInit`.
                InlineAdFactory inlineAdFactory = new InlineAdFactory(getContextReference().getForegroundActivity(), placementId, adSizes, verizonBannerFactoryListener);
                inlineAdFactory.setRequestMetaData(requestMetadata);
                inlineAdFactory.load(verizonBannerListener);
                break;
            case INTERSTITIAL:
            case REWARDED:

                // The UI executor is handed to the wrapper so that `show` can move the SDK's show
                // call onto it.
                VerizonInterstitialWrapper verizonInterstitialWrapper = new VerizonInterstitialWrapper(uiThreadExecutorService, getContextReference(), adDisplay);
                VerizonInterstitialFactoryListener verizonInterstitialFactoryListener = new VerizonInterstitialFactoryListener(future, verizonInterstitialWrapper);


                VerizonInterstitialListener verizonInterstitialListener = new VerizonInterstitialListener(adDisplay, isRewarded);
                InterstitialAdFactory factory = new InterstitialAdFactory(getContextReference().getForegroundActivity(), placementId, verizonInterstitialFactoryListener);
                factory.setRequestMetaData(requestMetadata);
                factory.load(verizonInterstitialListener);
                break;
            default:
                // Types outside the three handled cases fail immediately with a configuration
                // error, instead of leaving the future pending.
                future.set(new DisplayableFetchResult(new FetchFailure(
                        RequestFailure.CONFIGURATION_ERROR,
                        "Invalid ad type"
                )));
        }

        return future;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void setGdprConsent(int gdprConsent) {

    }

    public static class VerizonBannerFactoryListener implements InlineAdFactory.InlineAdFactoryListener {
        public VerizonBannerFactoryListener(SettableFuture<DisplayableFetchResult> settableFuture, VerizonBannerWrapper wrapper) {
        }

        @Override
        public void onRequestError(@NonNull InlineAdFactory inlineAdFactory, @NonNull ErrorInfo errorInfo) {

        }

        @Override
        public void onRequestSucceeded(@NonNull InlineAdFactory inlineAdFactory) {

        }
    }

    /**
     * The view and size fields are public, and none of this wrapper's own methods assign them.
     * Width and height read 0 until they are assigned. `canRefreshFlag` starts true and is atomic,
     * so it can be flipped from another thread.
     */
    public static class VerizonBannerWrapper implements CachedAd, BannerWrapper {

        public final AdDisplay display;
        public InlineAdView inlineAdView;
        public int width;
        public int height;
        public AtomicBoolean canRefreshFlag = new AtomicBoolean(true);

        public VerizonBannerWrapper(AdDisplay display) {
            this.display = display;
        }

        @Override
        public View getRealBannerView() {
            return inlineAdView;
        }

        @Override
        public int getAdWidth() {
            return width;
        }

        @Override
        public int getAdHeight() {
            return height;
        }

        @Override
        public boolean canRefresh() {
            return canRefreshFlag.get();
        }

        @Override
        public boolean destroyBanner(boolean removeView) {
            // `removeView` is ignored, and `inlineAdView` must already be assigned or this call
            // throws.
            inlineAdView.destroy();
            return true;
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
            // Returns the display created at fetch time rather than a new one, so every `show`
            // call hands back the same instance.
            return display;
        }

        @Override
        public void setSizeChangeListener(OnSizeChangeListener onSizeChangeListener) {

        }

        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {

        }
    }

    public static class VerizonBannerListener implements InlineAdView.InlineAdListener {
        public VerizonBannerListener(VerizonBannerWrapper wrapper) {
        }

        @Override
        public void onAdLeftApplication(@NonNull InlineAdView inlineAdView) {
        }

        @Override
        public void onClicked(@NonNull InlineAdView inlineAdView) {
        }

        @Override
        public void onClosed(@NonNull InlineAdView inlineAdView) {
        }

        @Override
        public void onResized(@NonNull InlineAdView inlineAdView) {
        }

        @Override
        public void onEvent(@NonNull InlineAdView inlineAdView, @NonNull String s, @NonNull String s1, Map<String, Object> map) {
        }

        @Override
        public void onAdFailed(@NonNull InlineAdView inlineAdView, @NonNull ErrorInfo errorInfo) {
        }

        @Override
        public void onAdLoaded(@NonNull InlineAdView inlineAdView) {
        }
    }


    public static final class VerizonInterstitialWrapper implements CachedAd {


        public final Executor executor;
        public final ContextReference contextReference;
        public final AdDisplay display;
        public InterstitialAd interstitialAd;

        public VerizonInterstitialWrapper(Executor executor, ContextReference contextReference, AdDisplay display) {
            this.executor = executor;
            this.contextReference = contextReference;
            this.display = display;
        }

        /**
         * The foreground activity is looked up at show time. Without one, `NOT_READY` is sent
         * synchronously and nothing is scheduled; otherwise the show is queued on the executor.
         */
        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
            Activity rootActivity = contextReference.getForegroundActivity();
            if (rootActivity != null) {
                executor.execute(() -> showInActivity(rootActivity));
            } else {
                display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            }

            return display;
        }

        private void showInActivity(Activity activity) {
            // Requires `interstitialAd` to be assigned before the executor runs this, because the
            // wrapper itself never sets it.
            interstitialAd.show(activity);
        }

        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {

        }
    }

    public static final class VerizonInterstitialFactoryListener implements InterstitialAdFactory.InterstitialAdFactoryListener {
        public VerizonInterstitialFactoryListener(SettableFuture<DisplayableFetchResult> settableFuture, VerizonInterstitialWrapper verizonInterstitialWrapper) {

        }

        @Override
        public void onRequestError(@NonNull InterstitialAdFactory interstitialAdFactory, @NonNull ErrorInfo errorInfo) {

        }

        @Override
        public void onRequestSucceeded(@NonNull InterstitialAdFactory interstitialAdFactory) {

        }
    }

    public static class VerizonInterstitialListener implements InterstitialAd.InterstitialAdListener {
        /**
         * Built once per interstitial or rewarded fetch, with the shared display and the flag that
         * marks the request as rewarded.
         */
        public VerizonInterstitialListener(AdDisplay display, boolean isRewarded) {

        }

        @Override
        public void onAdFailed(@NonNull InterstitialAd interstitialAd, @NonNull ErrorInfo errorInfo) {

        }

        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {

        }

        @Override
        public void onClicked(@NonNull InterstitialAd interstitialAd) {

        }

        @Override
        public void onClosed(@NonNull InterstitialAd interstitialAd) {

        }

        @Override
        public void onEvent(@NonNull InterstitialAd interstitialAd, @NonNull String s, @NonNull String s1, Map<String, Object> map) {

        }
    }
}
