/*
 * Connects the mediation framework to the IronSource demand-only SDK for interstitial and rewarded
 * ads, one ad object per network instance id. onInit checks that an app key is present and records
 * which ad types have placements. onStart then initializes the SDK on the UI thread and installs
 * the two listeners. performNetworkFetch puts an ad object into interstitialAds or rewardedAds and
 * hands back that object's future. The listeners later find the ad by the instance id the SDK
 * reports, then complete its fetch future or send display events to the AdDisplay made by its
 * latest show call.
 */
package mediation.adapters;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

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
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.ironsource.sdk.utils.SDKUtils;

import sdk.core.internal.util.AdapterUtils;
import sdk.core.internal.config.placements.PlacementIds;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class IronSourceAdapter extends NetworkAdapter {

    /**
     * Filled by onInit with only the types that have placements and returned as the configured
     * capabilities; it stays empty if onInit has not run or threw. Example: placements for
     * rewarded only gives {REWARDED}.
     */
    public final EnumSet<Constants.AdType> adTypes = EnumSet.noneOf(Constants.AdType.class);

    /**
     * Holds one entry per instance id. The listeners reach an ad only through this lookup, so a
     * callback for an id with no entry is dropped, and a later fetch that puts a new object under
     * the same id sends later callbacks to the new object.
     */
    public Map<String, IronSourceInterstitialAd> interstitialAds = new HashMap<>();
    public Map<String, IronSourceRewardedAd> rewardedAds = new HashMap<>();
    /**
     * Null until the first setGdprConsent call, which fills it once by probing the SDK through
     * reflection.
     */
    public AtomicBoolean consentSupported;

    /**
     * Uses the same "app_id" key that onInit requires and that onStart passes to the SDK.
     */
    public boolean areCredentialsAvailable() {
        return !isConfigEmpty("app_id");
    }

    /**
     * The result always comes back as a future. It is completed at once for a missing instance id,
     * an unsupported type or an ad the SDK already holds, and otherwise later by the load or
     * availability callback for this instance id.
     */
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(final FetchOptions fetchOptions) {
        final String instanceId = fetchOptions.getNetworkInstanceId();

        // A null or empty instance id fails as a configuration error before any SDK call is made.
        if (TextUtils.isEmpty(instanceId)) {
            SettableFuture<DisplayableFetchResult> result = new SettableFuture<>();
            result.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No instance found.")));
            return result;
        }

        switch (fetchOptions.getAdType()) {
            case INTERSTITIAL:
                // Each interstitial fetch builds a new ad object, even when one is already stored
                // for this id.
                IronSourceInterstitialAd result = new IronSourceInterstitialAd(instanceId);
                // If the SDK already has a ready interstitial, the future is set here; otherwise
                // the load starts and onInterstitialAdReady or onInterstitialAdLoadFailed sets it.
                if (IronSource.isISDemandOnlyInterstitialReady(instanceId)) {
                    result.future.set(new DisplayableFetchResult(result));
                } else {
                    IronSource.loadISDemandOnlyInterstitial(result.instanceId);
                }
                // Storing the object under its id is what lets the listener callbacks reach this
                // future and the object's display.
                interstitialAds.put(instanceId, result);
                return result.future;

            case REWARDED:
                // The stored rewarded object is reused only when it exists and the SDK also
                // reports a video available for this id. In that case the caller gets a fresh
                // future already completed with that object.
                if (rewardedAds.containsKey(instanceId) && IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId)) {
                    SettableFuture<DisplayableFetchResult> future = new SettableFuture<>();
                    future.set(new DisplayableFetchResult(rewardedAds.get(instanceId)));
                    return future;
                }

                // Otherwise a new object replaces any stored one before the load, so the next
                // availability callback completes this object's future.
                IronSourceRewardedAd ad = new IronSourceRewardedAd(instanceId);
                rewardedAds.put(instanceId, ad);
                IronSource.loadISDemandOnlyRewardedVideo(instanceId);
                return ad.future;
            default:
                // Any type other than interstitial or rewarded yields an internal failure without
                // touching the SDK.
                SettableFuture<DisplayableFetchResult> future = new SettableFuture<>();
                future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.INTERNAL, "Unsupported Creative Type")));
                return future;
        }
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return adTypes;
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return EnumSet.of(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL);
    }

    public boolean onBackPressed() {
        return false;
    }

    @Override
    @NonNull
    public List<String> getCredentialsInfo() {
        // Shows the raw configured value; if getValue returns null, string concatenation produces
        // the text "App Key: null".
        return Collections.singletonList("App Key: " + getConfiguration().getValue("app_id"));
    }

    @Override
    public void onInit() throws ConfigurationError {
        // The checks run in order: app key first, then placements. Ad types are recorded only
        // after both checks pass, so a failed init leaves adTypes empty.
        if (TextUtils.isEmpty(getConfiguration().getValue("app_id"))) {
            throw new ConfigurationError("No App Key for Iron Source");
        } else {
            final PlacementIds pIds = getConfiguration().getPlacementIds();
            if (!pIds.hasPlacementsFor(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL)) {
                throw new ConfigurationError("No placements for IronSource");
            }

            if (pIds.hasPlacementsFor(Constants.AdType.INTERSTITIAL)) {
                adTypes.add(Constants.AdType.INTERSTITIAL);
            }
            if (pIds.hasPlacementsFor(Constants.AdType.REWARDED)) {
                adTypes.add(Constants.AdType.REWARDED);
            }
        }
    }

    @Override
    public void onStart() {
        // SDK init needs the foreground Activity, so the work is posted to the UI-thread executor
        // and this method returns before it runs. The outcome is reported through adapterStarted,
        // which is why isAdapterStartAsync returns true.
        uiThreadExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                Activity activity = getContextReference().getForegroundActivity();

                // With no foreground Activity the start is marked failed and the SDK is neither
                // resumed nor initialized.
                if (activity == null) {
                    adapterStarted.set(false);
                } else {
                    String appId = getConfiguration().getValue("app_id");
                    IronSource.onResume(activity);
                    IronSource.setMediationType("heyzap");
                    // Both ad units are initialized in one call. The listeners are set right
                    // after, so load callbacks from later fetches reach the maps.
                    IronSource.initISDemandOnly(activity, appId,
                            IronSource.AD_UNIT.REWARDED_VIDEO,
                            IronSource.AD_UNIT.INTERSTITIAL);

                    IronSource.setISDemandOnlyInterstitialListener(new IronSourceInterstitialListener());
                    IronSource.setISDemandOnlyRewardedVideoListener(new IronSourceRewardedListener());

                    // Marked started only after the init call and the listener registration.
                    adapterStarted.set(true);
                }
            }
        });
    }

    @Override
    public String getMarketingVersion() {
        return SDKUtils.getSDKVersion();
    }

    @Override
    public boolean isOnBoard() {
        // The network counts as bundled when the IronSource SDK class can be found at runtime.
        return AdapterUtils.classExists("com.ironsource.mediationsdk.IronSource");
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList("android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE");
    }

    @Override
    public List<String> getActivities() {
        return Arrays.asList("com.ironsource.sdk.controller.ControllerActivity",
                "com.ironsource.sdk.controller.InterstitialActivity",
                "com.ironsource.sdk.controller.OpenUrlActivity");
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_ironsource;
    }

    @Override
    @StringRes
    public int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_instance_id;
    }

    @Override
    public Network getNetwork() {
        return Network.IRONSOURCE;
    }

    @Override
    public boolean isAdapterStartAsync() {
        return true;
    }

    // Interstitial
    public class IronSourceInterstitialListener implements ISDemandOnlyInterstitialListener {
        @Override
        public void onInterstitialAdReady(String instanceId) {
            // Looks the ad up by id. The isDone guard means an ad already completed through the
            // ready shortcut, or a repeated callback, cannot set the future a second time.
            IronSourceInterstitialAd ad = interstitialAds.get(instanceId);
            if (ad != null && !ad.future.isDone()) {
                ad.future.set(new DisplayableFetchResult(ad));
            }
        }

        @Override
        public void onInterstitialAdLoadFailed(String instanceId, IronSourceError error) {
            IronSourceInterstitialAd ad = interstitialAds.get(instanceId);
            if (ad != null && !ad.future.isDone()) {
                // A load failure is reported as no fill, carrying the SDK's error message.
                ad.future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.AD_NO_FILL, error.getErrorMessage())));
            }
        }

        @Override
        public void onInterstitialAdShowFailed(String instanceId, IronSourceError error) {
            // Display callbacks go to whatever AdDisplay the latest show assigned. A failed show
            // maps to NOT_READY, the same event show sends when the ad is not ready.
            IronSourceInterstitialAd ad = interstitialAds.get(instanceId);
            if (ad != null && ad.display != null) {
                ad.display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            }
        }

        @Override
        public void onInterstitialAdShowSucceeded(String instanceId) {
            // A successful show is reported as FINISHED, while opened maps to SHOW and closed to
            // HIDE.
            IronSourceInterstitialAd ad = interstitialAds.get(instanceId);
            if (ad != null && ad.display != null) {
                ad.display.displayEventStream.sendEvent(DisplayResult.FINISHED);
            }
        }

        @Override
        public void onInterstitialAdClicked(String instanceId) {
            IronSourceInterstitialAd ad = interstitialAds.get(instanceId);
            if (ad != null && ad.display != null) {
                ad.display.displayEventStream.sendEvent(DisplayResult.CLICK);
            }
        }

        @Override
        public void onInterstitialAdOpened(String instanceId) {
            IronSourceInterstitialAd ad = interstitialAds.get(instanceId);
            if (ad != null && ad.display != null) {
                ad.display.displayEventStream.sendEvent(DisplayResult.SHOW);
            }
        }

        @Override
        public void onInterstitialAdClosed(String instanceId) {
            IronSourceInterstitialAd ad = interstitialAds.get(instanceId);
            if (ad != null && ad.display != null) {
                ad.display.displayEventStream.sendEvent(DisplayResult.HIDE);
            }
        }
    }

    /**
     * Shared base for both formats. display starts as an already built AdDisplay, so the
     * listeners' non-null checks pass even before any show call.
     */
    public abstract class IronSourceAbstractAd implements CachedAd {

        public final String instanceId;

        public SettableFuture<DisplayableFetchResult> future = new SettableFuture<>();
        public AdDisplay display = new AdDisplay.Builder().build();

        public IronSourceAbstractAd(String instanceId) {
            this.instanceId = instanceId;
        }

        /**
         * The expiry listener is ignored, so these ads never signal expiry.
         */
        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {
            // no-op
        }
    }

    public class IronSourceInterstitialAd extends IronSourceAbstractAd {
        public IronSourceInterstitialAd(String instanceId) {
            super(instanceId);
        }

        @Override
        public AdDisplay show(final MediationRequest request, final MediationResult result, DisplayOptions displayOptions) {
            // Each show replaces display, so events after this point go to the object returned
            // here and no longer reach an earlier one.
            display = (new AdDisplay.Builder()).build();

            // Readiness is checked again at show time. If the ad is not ready, NOT_READY is sent
            // at once and no show is attempted.
            if (IronSource.isISDemandOnlyInterstitialReady(instanceId)) {
                IronSource.showISDemandOnlyInterstitial(instanceId);
            } else {
                display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            }

            return display;
        }
    }

    // Rewarded
    public class IronSourceRewardedAd extends IronSourceAbstractAd {
        public IronSourceRewardedAd(String instanceId) {
            super(instanceId);
        }

        @Override
        public AdDisplay show(final MediationRequest request, final MediationResult result, DisplayOptions displayOptions) {
            display = (new AdDisplay.Builder()).build();

            if (IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId)) {
                // The stored object gets a new, uncompleted future, so a later availability
                // callback for this id has an unset future to complete.
                if (rewardedAds.containsKey(instanceId)) {
                    rewardedAds.get(instanceId).future = new SettableFuture<>();
                }
                IronSource.showISDemandOnlyRewardedVideo(instanceId);
            } else {
                display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            }

            return display;
        }
    }

    public class IronSourceRewardedListener implements ISDemandOnlyRewardedVideoListener {
        @Override
        public void onRewardedVideoAdOpened(String instanceId) {
            // An open is reported as two events, IMPRESSION first and then SHOW.
            IronSourceRewardedAd ad = rewardedAds.get(instanceId);
            if (ad != null && ad.display != null) {
                ad.display.displayEventStream.sendEvent(DisplayResult.IMPRESSION);
                ad.display.displayEventStream.sendEvent(DisplayResult.SHOW);
            }
        }

        @Override
        public void onRewardedVideoAdClosed(String instanceId) {
            IronSourceRewardedAd ad = rewardedAds.get(instanceId);
            if (ad != null && ad.display != null) {
                ad.display.displayEventStream.sendEvent(DisplayResult.HIDE);
            }
        }

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean available, String instanceId) {
            // Completes a pending fetch: available gives the ad itself, unavailable gives a
            // no-fill failure. Once the future is done, further changes are ignored until show
            // swaps in a new future.
            IronSourceRewardedAd ad = rewardedAds.get(instanceId);
            if (ad != null) {
                if (available) {
                    if (!ad.future.isDone()) {
                        ad.future.set(new DisplayableFetchResult(ad));
                    }
                } else {
                    if (!ad.future.isDone()) {
                        ad.future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.AD_NO_FILL, "No rewarded Ad Available")));
                    }
                }
            }
        }

        @Override
        public void onRewardedVideoAdShowFailed(String instanceId, IronSourceError error) {
            IronSourceRewardedAd ad = rewardedAds.get(instanceId);
            if (ad != null) {
                if (ad.display != null) {
                    ad.display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                }

            }
        }

        @Override
        public void onRewardedVideoAdRewarded(String instanceId) {
            // The reward callback is reported as FINISHED.
            IronSourceRewardedAd ad = rewardedAds.get(instanceId);
            if (ad != null && ad.display != null) {
                ad.display.displayEventStream.sendEvent(DisplayResult.FINISHED);
            }
        }

        @Override
        public void onRewardedVideoAdClicked(String instanceId) {
            IronSourceRewardedAd ad = rewardedAds.get(instanceId);
            if (ad != null && ad.display != null) {
                ad.display.displayEventStream.sendEvent(DisplayResult.CLICK);
            }
        }
    }

    @Override
    public void setGdprConsent(int gdpr) {
        Logger.debug(String.format(Locale.ENGLISH, "IronSource SDK v%s called with gdprConsent = %s", SDKUtils.getSDKVersion(), gdpr));
        // The probe runs once and is then cached. A NoSuchMethodException leaves the flag false,
        // and every later call only logs.
        if (consentSupported == null) {
            consentSupported = new AtomicBoolean(false);
            try {
                IronSource.class.getMethod("setConsent", new Class[] {boolean.class});
                consentSupported.set(true);
            } catch (NoSuchMethodException ignored) {
            }
        }

        if (consentSupported.get()) {
            // Only 0 and 1 reach the SDK, as no consent and consent; any other value changes
            // nothing.
            switch (gdpr) {
                case 0: // No consent
                    IronSource.setConsent(false);
                    break;
                case 1: // Consent
                    IronSource.setConsent(true);
                    break;
            }
        } else {
            Logger.debug(String.format(Locale.ENGLISH, "This version of IronSource SDK - v%s - is not supporting GDPR yet.\nPlease update to 6.7.9 or higher", SDKUtils.getSDKVersion()));
        }
    }
}
