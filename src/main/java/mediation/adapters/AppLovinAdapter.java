/*
 * Connects the AppLovin SDK to the mediation layer's network-adapter contract for interstitial,
 * rewarded and banner ads. onInit checks the SDK key and placements, and trims configuredAdTypes
 * down to the ad types that have placements. onStart then builds the shared static sdkInstance,
 * which the fetch paths and the wrapper constructors use, so it must run before any real fetch.
 * performNetworkFetch returns a future and, for interstitial and rewarded ads, hands a fresh
 * wrapper's listener to the SDK. That listener later completes the future with the wrapper or a
 * FetchFailure, and maps SDK callbacks onto the wrapper's display event stream, which show()
 * returns.
 */
package mediation.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinErrorCodes;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import sdk.core.internal.config.placements.PlacementIds;
import sdk.core.internal.util.AdapterUtils;

public final class AppLovinAdapter extends NetworkAdapter {

    /**
     * Read by class and field name instead of a direct reference; getMarketingVersion reports it
     * and setGdprConsent parses its major version.
     */
    public static String sdkVersion = AdapterUtils.getStaticFieldValue("com.applovin.sdk.AppLovinSdk", "VERSION", "0");
    /**
     * Static and shared by every adapter instance; it stays null until onStart assigns it, and a
     * later onStart replaces it.
     */
    public static AppLovinSdk sdkInstance = null;
    /**
     * Starts with all three types. onInit removes each type that has no placements, and both
     * failure listeners consult the result before forwarding errors to the display stream.
     */
    public final EnumSet<Constants.AdType> configuredAdTypes = EnumSet.of(Constants.AdType.INTERSTITIAL,
            Constants.AdType.REWARDED, Constants.AdType.BANNER);
    /**
     * Null means the SDK version has not been checked yet; the first setGdprConsent call fills it,
     * and later calls reuse the cached answer.
     */
    public AtomicBoolean gdprSupported;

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
        return Collections.singletonList("SDK key: " + getConfiguration().getValue("sdk_key"));
    }

    @Override
    public boolean areCredentialsAvailable() {
        return !isConfigEmpty("sdk_key");
    }

    @Override
    public String getMarketingVersion() {
        return sdkVersion;
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_applovin;
    }

    @Override
    @StringRes
    public int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_zone_id;
    }

    @Override
    public Network getNetwork() {
        return Network.APPLOVIN;
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList("android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET");
    }

    @Override
    public List<String> getActivities() {
        return Collections.singletonList("com.applovin.adview.AppLovinInterstitialActivity");
    }

    @Override
    public boolean isOnBoard() {
        // Looks the SDK up by class name, so the check works without loading SDK classes through
        // direct references.
        return AdapterUtils.classExists("com.applovin.sdk.AppLovinSdk");
    }

    @Override
    public void onInit() throws NetworkAdapter.ConfigurationError {

        // TextUtils.isEmpty treats null and "" alike, so a missing key and an empty key both stop
        // init here.
        if (TextUtils.isEmpty(getConfiguration().getValue("sdk_key"))) {
            throw new NetworkAdapter.ConfigurationError("Applovin applovinSdk key is missing. Applovin applovinSdk will not start.");
        }

        PlacementIds placements = getConfiguration().getPlacementIds();
        // Init fails when this combined check is false. Otherwise the per-type checks below drop
        // types. Example: if only rewarded placements exist, configuredAdTypes ends as {REWARDED}.
        if (!placements.hasPlacementsFor(Constants.AdType.REWARDED,
                Constants.AdType.INTERSTITIAL,
                Constants.AdType.BANNER)) {
            throw new NetworkAdapter.ConfigurationError("No placements for Applovin");
        }

        // Removal changes the shared field, so a later onInit call cannot add a type back.
        if (!placements.hasPlacementsFor(Constants.AdType.INTERSTITIAL)) {
            configuredAdTypes.remove(Constants.AdType.INTERSTITIAL);
        }
        if (!placements.hasPlacementsFor(Constants.AdType.REWARDED)) {
            configuredAdTypes.remove(Constants.AdType.REWARDED);
        }
        if (!placements.hasPlacementsFor(Constants.AdType.BANNER)) {
            configuredAdTypes.remove(Constants.AdType.BANNER);
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onStart() {
        AppLovinSdkSettings appLovinSdkSettings = new AppLovinSdkSettings();
        // Verbose SDK logging follows the Logger.a_4 flag.
        appLovinSdkSettings.setVerboseLogging(Logger.a_4);

        // The instance is keyed by the configured SDK key and bound to the application context;
        // plugin version and mediation provider are set before initializeSdk runs.
        sdkInstance = AppLovinSdk.getInstance(getConfiguration().getValue("sdk_key"),
                appLovinSdkSettings, getContextReference().getApp());
        sdkInstance.setPluginVersion("HeyZapBanner-1.0");
        sdkInstance.setMediationProvider("heyzap");
        sdkInstance.initializeSdk();
    }

    @Override
    public void setGdprConsent(int gdprConsent) {
        Logger.debug(
                String.format(Locale.ENGLISH, "AppLovin applovinSdk v%s called with gdprConsent = %s",
                        sdkVersion, gdprConsent));

        // GDPR support is only available from major version 8 on
        if (gdprSupported == null) {
            // Defaults to false, so a version string that the pattern does not match leaves GDPR
            // support off for this and all later calls.
            gdprSupported = new AtomicBoolean(false);
            Matcher matcher = AdapterUtils.versionPattern.matcher(sdkVersion);
            if (matcher.matches()) {
                String firstPiece = matcher.group(1);
                // Group 1 is taken as the major version. Example: if it is "9", then 9 >= 8 and
                // support turns on; if it is "7", the flag stays false.
                int majorVersion = Integer.parseInt(firstPiece);

                if (majorVersion >= 8) {
                    gdprSupported.set(true);
                }
            }
        }

        if (gdprSupported.get()) {
            final Context context = getContextReference().getApp();
            if (context != null) {
                // Only 0 and 1 are mapped. Any other value sends nothing to the SDK, so its
                // earlier consent setting stands.
                switch (gdprConsent) {
                    case 0: AppLovinPrivacySettings.setHasUserConsent(false, context); break; //non personnalisé
                    case 1: AppLovinPrivacySettings.setHasUserConsent(true, context);  break; //personnalisé
                }
            } else {
                Logger.warn("There was no `context`, not calling AppLovin for gdpr consent = " + gdprConsent);
            }

        } else {
            Logger.warn(String.format(Locale.ENGLISH,
                    "This version of AppLovin applovinSdk - v%s - is not supporting GDPR yet.\nPlease update to 8.+",
                    sdkVersion));
        }
    }

    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        // Always returned. Configuration and type errors complete it here, while the load
        // listeners or BannerFetchTask complete it later.
        SettableFuture<DisplayableFetchResult> result = new SettableFuture<>();

        Constants.AdType requestedAdType = fetchOptions.getAdType();

        String zoneId = fetchOptions.getNetworkInstanceId();

        // An empty or null zone fails the fetch at once with CONFIGURATION_ERROR, before the SDK
        // is touched.
        if (TextUtils.isEmpty(zoneId)) {
            FetchFailure fetchFailure = new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No placement found.");
            result.set(new DisplayableFetchResult(fetchFailure));
            return result;
        }

        switch (requestedAdType) {
            case INTERSTITIAL:
                // loading an interstitial with zone id
                InterstitialAd interstitial = new InterstitialAd();
                // The future must be attached before loading starts, because the listener's
                // adReceived or failedToReceiveAd completes it.
                interstitial.fetchResult = result;
                // Load results arrive on this wrapper's listener. That listener stores the loaded
                // ad, completes the fetch and sends LOAD on the wrapper's display stream.
                sdkInstance.getAdService().loadNextAdForZoneId(zoneId, interstitial.listener);
                break;
            case REWARDED:
                IncentivizedAd incentivizedAd = new IncentivizedAd();
                incentivizedAd.fetchResult = result;
                // Each rewarded fetch makes its own incentivized interstitial for the zone. Its
                // preload results reach the wrapper's listener, which completes fetchResult.
                incentivizedAd.incentivizedInterstitial = AppLovinIncentivizedInterstitial.create(zoneId, sdkInstance);
                incentivizedAd.incentivizedInterstitial.preload(incentivizedAd.listener);
                break;
            case BANNER:
                // The BannerAd constructor queues view creation on uiThreadExecutorService, and
                // BannerFetchTask, which receives the future, goes to the same executor.
                BannerAd bannerAd = new BannerAd(zoneId);
                bannerAd.display = new AdDisplay.Builder().build();
                uiThreadExecutorService.execute(new BannerFetchTask(bannerAd, result));
                break;
            default:
                // Any other ad type fails at once with INTERNAL.
                FetchFailure fetchFailure = new FetchFailure(RequestFailure.INTERNAL, "Unsupported Creative Type");
                result.set(new DisplayableFetchResult(fetchFailure));
                break;
        }

        return result;
    }

    /**
     * Holds one interstitial fetch: the dialog, the loaded ad, the future and the display stream.
     * ad stays null until the listener's adReceived sets it, and show() checks it.
     */
    public class InterstitialAd implements CachedAd {

        public AppLovinInterstitialAdDialog dialog;
        public AdDisplay display;
        public AppLovinAd ad;
        public InterstitialListener listener;
        public SettableFuture<DisplayableFetchResult> fetchResult;

        /**
         * The listener is built first because the dialog registers it for click and display
         * callbacks. Building the dialog needs sdkInstance, so onStart must have run.
         */
        public InterstitialAd() {
            listener = new InterstitialListener(this);
            display = new AdDisplay.Builder().build();
            dialog = AppLovinInterstitialAd.create(sdkInstance, getContextReference().getApp());
            dialog.setAdClickListener(listener);
            dialog.setAdDisplayListener(listener);
        }

        /**
         * Expiry is not tracked for this ad.
         */
        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
            if (ad != null) {
                // SHOW, CLICK and FINISH events for this display arrive through the listener that
                // the constructor registered on the dialog.
                dialog.showAndRender(ad);
            } else {
                // Even without an ad, the caller still gets the display with NOT_READY on its
                // stream.
                display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                Logger.error("Ad is not ready");
            }
            return display;
        }

    }

    /**
     * show() depends on performNetworkFetch having assigned incentivizedInterstitial; fetchResult
     * is also set there before preload starts.
     */
    public class IncentivizedAd implements CachedAd {

        public AppLovinIncentivizedInterstitial incentivizedInterstitial;
        public AdDisplay display = new AdDisplay.Builder().build();
        public IncentivizedListener listener = new IncentivizedListener(this);
        public SettableFuture<DisplayableFetchResult> fetchResult;

        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
            // Readiness is taken from the SDK object, not from a stored ad as in InterstitialAd.
            if (incentivizedInterstitial.isAdReadyToDisplay()) {
                // The one listener is passed for each listener parameter, so reward, playback,
                // display and click callbacks all reach this wrapper's stream.
                incentivizedInterstitial.show(getContextReference().getApp(), listener, listener, listener, listener);
            } else {
                display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                Logger.error("Ad is not ready");
            }

            return display;
        }
    }

    /**
     * adView is created later, on the UI thread, and stays null when no foreground activity
     * exists. show() returns the display that performNetworkFetch assigned and makes no SDK call.
     */
    public class BannerAd implements CachedAd {

        public AdDisplay display;
        public AppLovinAdView adView;
        public AdViewListener adViewListener;

        public BannerAd(final String placementId){
            uiThreadExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = getContextReference().getForegroundActivity();
                    if (activity != null) {
                        // An empty placement builds a plain banner view; otherwise the view is
                        // tied to that placement.
                        if (TextUtils.isEmpty(placementId)) {
                            adView = new AppLovinAdView(sdkInstance, AppLovinAdSize.BANNER, activity);
                        } else {
                            Logger.debug("Requesting Applovin banner with placement ID: " + placementId);
                            adView = new AppLovinAdView(sdkInstance, AppLovinAdSize.BANNER, placementId, activity);
                        }

                        // Auto-destroy is turned off on the view.
                        adView.setAutoDestroy(false);
                    } else {
                        Logger.debug("No activity for requesting an AppLovin Ad");
                    }
                }
            });
        }

        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {

        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
            return display;
        }
    }

    /**
     * Maps AppLovin callbacks for one InterstitialAd onto DisplayResult events on that wrapper's
     * stream.
     */
    public class InterstitialListener implements AppLovinAdClickListener, AppLovinAdDisplayListener, AppLovinAdLoadListener {

        /**
         * The wrapper whose ad, future and display stream this listener updates.
         */
        private InterstitialAd interstitialAd;

        public InterstitialListener(InterstitialAd ad) {
            interstitialAd = ad;
        }

        public void adClicked(AppLovinAd ad) {
            // A click sends CLICK and then FINISH.
            interstitialAd.display.displayEventStream.sendEvent(DisplayResult.CLICK);
            interstitialAd.display.displayEventStream.sendEvent(DisplayResult.FINISH);
        }

        public void adDisplayed(AppLovinAd ad) {
            interstitialAd.display.displayEventStream.sendEvent(DisplayResult.SHOW);
        }

        public void adHidden(AppLovinAd ad) {
            interstitialAd.display.displayEventStream.sendEvent(DisplayResult.FINISH);
        }

        public void adReceived(AppLovinAd ad) {
            // The ad is stored before the future completes, so a show() that follows the fetch
            // finds it.
            interstitialAd.ad = ad;
            interstitialAd.fetchResult.set(new DisplayableFetchResult(interstitialAd));
            interstitialAd.display.displayEventStream.sendEvent(DisplayResult.LOAD);
        }

        /**
         * Every failure fails the fetch. On the display stream, failures are forwarded only while
         * INTERSTITIAL is configured. NO_FILL becomes NO_FILL, and the other listed codes become
         * NETWORK_ERROR. Any unlisted code sends nothing there.
         */
        public void failedToReceiveAd(int errorCode) {
            // The future gets NO_FILL only for NO_FILL and UNKNOWN for every other code. Example:
            // FETCH_AD_TIMEOUT completes the fetch as UNKNOWN and, when INTERSTITIAL is
            // configured, sends NETWORK_ERROR on the stream.
            interstitialAd.fetchResult.set(new DisplayableFetchResult(new FetchFailure(
                    errorCode == AppLovinErrorCodes.NO_FILL ? RequestFailure.NO_FILL : RequestFailure.UNKNOWN,
                    "AppLovin error code " + errorCode)));
            switch (errorCode) {
                case AppLovinErrorCodes.NO_FILL:
                    if (AppLovinAdapter.this.getConfiguredAdTypeCapabilities().contains(Constants.AdType.INTERSTITIAL)) {
                        interstitialAd.display.displayEventStream.sendEvent(DisplayResult.NO_FILL);
                    }
                    break;
                case AppLovinErrorCodes.FETCH_AD_TIMEOUT:
                    if (AppLovinAdapter.this.getConfiguredAdTypeCapabilities().contains(Constants.AdType.INTERSTITIAL)) {
                        interstitialAd.display.displayEventStream.sendEvent(DisplayResult.NETWORK_ERROR);
                    }
                    break;
                case AppLovinErrorCodes.NO_NETWORK:
                    if (AppLovinAdapter.this.getConfiguredAdTypeCapabilities().contains(Constants.AdType.INTERSTITIAL)) {
                        interstitialAd.display.displayEventStream.sendEvent(DisplayResult.NETWORK_ERROR);
                    }
                    break;
                case AppLovinErrorCodes.UNABLE_PRECACHE_RESOURCES:
                    if (AppLovinAdapter.this.getConfiguredAdTypeCapabilities().contains(Constants.AdType.INTERSTITIAL)) {
                        interstitialAd.display.displayEventStream.sendEvent(DisplayResult.NETWORK_ERROR);
                    }
                    break;
                case AppLovinErrorCodes.NO_SDK:
                    if (AppLovinAdapter.this.getConfiguredAdTypeCapabilities().contains(Constants.AdType.INTERSTITIAL)) {
                        interstitialAd.display.displayEventStream.sendEvent(DisplayResult.NETWORK_ERROR);
                    }
                    break;
            }
        }

    }

    /**
     * Maps rewarded-ad callbacks onto the IncentivizedAd's future and display stream. It uses the
     * same failure mapping as the interstitial listener, keyed on REWARDED, and adds reward
     * handling.
     */
    public class IncentivizedListener implements AppLovinAdClickListener,
            AppLovinAdDisplayListener, AppLovinAdVideoPlaybackListener, AppLovinAdRewardListener,
            AppLovinAdLoadListener {
        private IncentivizedAd incentivizedAd;

        public IncentivizedListener(IncentivizedAd incentivizedAd) {
            this.incentivizedAd = incentivizedAd;
        }

        // AppLovinAdDisplayListener
        public void adDisplayed(AppLovinAd ad) {
            incentivizedAd.display.displayEventStream.sendEvent(DisplayResult.SHOW);
        }

        public void adHidden(AppLovinAd ad) {
            incentivizedAd.display.displayEventStream.sendEvent(DisplayResult.FINISH);
        }

        // AppLovinAdRewardListener
        public void userOverQuota(AppLovinAd ad, Map response) {
            // Over-quota, rejected and failed-validation results only log, so no REWARD event is
            // sent.
            Logger.warn("User over quota, not rewarding user");
        }

        public void userRewardRejected(AppLovinAd ad, Map response) {
            Logger.warn("User reward rejected, not rewarding user");
        }

        public void userRewardVerified(AppLovinAd ad, Map response) {
            // The REWARD event takes its currency and amount from the "currency" and "amount" keys
            // of the SDK response map.
            incentivizedAd.display.displayEventStream.sendEvent(new DisplayResult.Builder()
                    .setCurrency((String) response.get("currency"))
                    .setResultType(DisplayResult.REWARD)
                    .setAmount((Double) response.get("amount"))
                    .build());
        }

        public void validationRequestFailed(AppLovinAd ad, int responseCode) {
            Logger.error("validationRequestFailed, not rewarding user because " + responseCode);
        }

        // AppLovinAdLoadListener
        public void adReceived(AppLovinAd ad) {
            // No ad is stored here; IncentivizedAd.show asks the SDK object whether it is ready.
            incentivizedAd.fetchResult.set(new DisplayableFetchResult(incentivizedAd));
            incentivizedAd.display.displayEventStream.sendEvent(DisplayResult.LOAD);
        }

        public void failedToReceiveAd(int errorCode) {
            incentivizedAd.fetchResult.set(new DisplayableFetchResult(new FetchFailure(
                    errorCode == AppLovinErrorCodes.NO_FILL ? RequestFailure.NO_FILL : RequestFailure.UNKNOWN,
                    "AppLovin error code " + errorCode)));
            // This list also maps SDK_DISABLED to NETWORK_ERROR, which the interstitial listener
            // does not list.
            switch (errorCode) {
                case AppLovinErrorCodes.NO_FILL:
                    if (AppLovinAdapter.this.getConfiguredAdTypeCapabilities().contains(Constants.AdType.REWARDED)) {
                        incentivizedAd.display.displayEventStream.sendEvent(DisplayResult.NO_FILL);
                    }
                    break;
                case AppLovinErrorCodes.FETCH_AD_TIMEOUT:
                    if (AppLovinAdapter.this.getConfiguredAdTypeCapabilities().contains(Constants.AdType.REWARDED)) {
                        incentivizedAd.display.displayEventStream.sendEvent(DisplayResult.NETWORK_ERROR);
                    }
                    break;
                case AppLovinErrorCodes.SDK_DISABLED:
                    if (AppLovinAdapter.this.getConfiguredAdTypeCapabilities().contains(Constants.AdType.REWARDED)) {
                        incentivizedAd.display.displayEventStream.sendEvent(DisplayResult.NETWORK_ERROR);
                    }
                    break;
                case AppLovinErrorCodes.NO_NETWORK:
                    if (AppLovinAdapter.this.getConfiguredAdTypeCapabilities().contains(Constants.AdType.REWARDED)) {
                        incentivizedAd.display.displayEventStream.sendEvent(DisplayResult.NETWORK_ERROR);
                    }
                    break;
                case AppLovinErrorCodes.UNABLE_PRECACHE_RESOURCES:
                    if (AppLovinAdapter.this.getConfiguredAdTypeCapabilities().contains(Constants.AdType.REWARDED)) {
                        incentivizedAd.display.displayEventStream.sendEvent(DisplayResult.NETWORK_ERROR);
                    }
                    break;
                case AppLovinErrorCodes.NO_SDK:
                    if (AppLovinAdapter.this.getConfiguredAdTypeCapabilities().contains(Constants.AdType.REWARDED)) {
                        incentivizedAd.display.displayEventStream.sendEvent(DisplayResult.NETWORK_ERROR);
                    }
                    break;
            }
        }

        // AppLovinAdClickListener
        public void adClicked(AppLovinAd ad) {
            // As with interstitials, a click sends CLICK and then FINISH.
            incentivizedAd.display.displayEventStream.sendEvent(DisplayResult.CLICK);

            incentivizedAd.display.displayEventStream.sendEvent(DisplayResult.FINISH);
        }

        // AppLovinAdVideoPlaybackListener
        public void videoPlaybackBegan(AppLovinAd ad) {
        }

        /**
         * Playback progress is ignored; a reward comes only through userRewardVerified.
         */
        public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
        }
    }

    public class AdViewListener implements AppLovinAdLoadListener, AppLovinAdClickListener, AppLovinAdDisplayListener {

        public AdViewListener(BannerAd bannerAd, AppLovinAdView adView, AdDisplay display) {

        }

        /**
         * Ad Load Listener
         **/
        public void adReceived(final AppLovinAd ad) {
        }

        public void failedToReceiveAd(final int errorCode) {
        }

        /**
         * Ad Click Listener
         **/
        public void adClicked(final AppLovinAd ad) {
        }

        /**
         * Ad Display Listener
         **/
        public void adDisplayed(final AppLovinAd ad) {
        }

        public void adHidden(final AppLovinAd ad) {
        }

    }

}
