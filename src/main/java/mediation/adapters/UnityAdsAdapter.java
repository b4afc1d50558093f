/*
 * Mediates Unity Ads rewarded and interstitial placements. onInit validates the game id and
 * placements, onStart initializes the Unity Ads SDK against the foreground activity with a
 * UnityAdsListener, and performNetworkFetch answers from the placement states that listener has
 * recorded. A fetch for a placement that is still waiting leaves its future in pendingFetches
 * until onUnityAdsPlacementStateChanged settles it. The three maps keyed by placement id are
 * shared between fetch and listener, and cachedAds holds the PlacementAd whose AdDisplay the
 * listener feeds with start, click, reward, close and error events.
 */
package mediation.adapters;

import android.app.Activity;
import android.os.Build;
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
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;
import com.unity3d.ads.metadata.MediationMetaData;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.services.ads.UnityAdsImplementation;
import com.unity3d.services.core.properties.SdkProperties;

import sdk.core.internal.util.AdapterUtils;
import sdk.core.internal.config.placements.PlacementIds;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnityAdsAdapter extends NetworkAdapter {

    /**
     * Filled by onInit from the configured placements and returned as the configured capabilities;
     * it stays empty if onInit has not run.
     */
    public final EnumSet<Constants.AdType> supportedAdTypes = EnumSet.noneOf(Constants.AdType.class);

    /**
     * Holds, per placement id, the most recent PlacementAd created by a fetch; listener callbacks
     * look the ad up here, and onUnityAdsFinish removes it.
     */
    public Map<String, PlacementAd> cachedAds = new HashMap<String, PlacementAd>();

    /**
     * Last state the SDK reported per placement, written by onUnityAdsPlacementStateChanged and
     * read by performNetworkFetch.
     */
    public Map<String, UnityAds.PlacementState> placementStates = Collections.synchronizedMap(new HashMap<String, UnityAds.PlacementState>());

    /**
     * Fetch futures left unset because their placement was WAITING; each is removed and completed
     * on the placement's next READY, NOT_AVAILABLE, DISABLED or NO_FILL change.
     */
    public Map<String, SettableFuture<DisplayableFetchResult>> pendingFetches = new HashMap<String, SettableFuture<DisplayableFetchResult>>();

    @Override
    public void onInit() throws ConfigurationError {
        // A missing or empty game_id stops initialization, since onStart passes that value to the
        // SDK.
        if (TextUtils.isEmpty(getConfiguration().getValue("game_id"))) {
            throw new ConfigurationError("UnityAds Game ID not found");
        }

        PlacementIds placementIds = getConfiguration().getPlacementIds();

        if (!placementIds.hasPlacementsFor(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL)) {
            throw new ConfigurationError("No placements for UnityAds");
        }

        if (placementIds.hasPlacementsFor(Constants.AdType.INTERSTITIAL)) {
            supportedAdTypes.add(Constants.AdType.INTERSTITIAL);
        }

        if (placementIds.hasPlacementsFor(Constants.AdType.REWARDED)) {
            supportedAdTypes.add(Constants.AdType.REWARDED);
        }
    }

    @Override
    public void onStart() {
        Activity foregroundActivity = getContextReference().getForegroundActivity();

        // The SDK is initialized with an Activity; with none in the foreground, the adapter is
        // marked not started and nothing is initialized.
        if (foregroundActivity == null) {
            adapterStarted.set(false);
            return;
        }

        MediationMetaData mediationMetaData = new MediationMetaData(foregroundActivity);
        mediationMetaData.setName("Heyzap");
        mediationMetaData.setVersion("3.2.0");
        mediationMetaData.commit();
        // The UnityAdsListener registered here drives placementStates, the completion of
        // pendingFetches and every display event in this class.
        UnityAdsImplementation.initialize(foregroundActivity, getConfiguration().getValue("game_id"), new UnityAdsListener(), false, false);

        SdkProperties.setDebugMode(Logger.a_4);

        // Started is set right after initialize is called, not when the SDK reports readiness;
        // fetches made before any state arrives are treated as WAITING.
        adapterStarted.set(true);
    }

    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        DisplayableFetchResult fetchResult = null;
        Constants.AdType adType = fetchOptions.getAdType();
        String placementId = fetchOptions.getNetworkInstanceId();

        // Without a placement id, the returned future is already failed with CONFIGURATION_ERROR
        // and no map is touched.
        if (TextUtils.isEmpty(placementId)) {
            SettableFuture<DisplayableFetchResult> fetchFuture = new SettableFuture<DisplayableFetchResult>();
            fetchResult = new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No placement found."));
            fetchFuture.set(fetchResult);
            return fetchFuture;
        }

        // WAITING is kept only while no placement state has been reported at all, so early fetches
        // are queued rather than failed.
        UnityAds.PlacementState placementState = UnityAds.PlacementState.WAITING;

        // Unknown placements count as not available once any state has been reported
        if (!placementStates.isEmpty()) {
            // Both branches yield the same value: getOrDefault on newer platforms, a get with a
            // null check otherwise. For example, with states {"a": READY}, fetching "a" gives
            // READY and fetching "b" gives NOT_AVAILABLE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                placementState = placementStates.getOrDefault(placementId, UnityAds.PlacementState.NOT_AVAILABLE);
            } else {
                UnityAds.PlacementState storedState = placementStates.get(placementId);
                placementState = storedState != null ? storedState : UnityAds.PlacementState.NOT_AVAILABLE;
            }
        }

        SettableFuture<DisplayableFetchResult> fetchFuture = new SettableFuture<DisplayableFetchResult>();
        switch (placementState) {
            case WAITING:
                // Queues the fetch: the ad and the unset future are stored so the state-change
                // callback can complete it; a repeated WAITING fetch for the same placement
                // replaces both entries.
                PlacementAd placementAd = new PlacementAd(placementId, adType == Constants.AdType.REWARDED);
                cachedAds.put(placementId, placementAd);
                pendingFetches.put(placementId, fetchFuture);
                break;
            case READY:
                // The placement is already ready, so the future is completed below with a fresh
                // PlacementAd, which also replaces any earlier one in cachedAds.
                placementAd = new PlacementAd(placementId, adType == Constants.AdType.REWARDED);
                cachedAds.put(placementId, placementAd);
                fetchResult = new DisplayableFetchResult(placementAd);
                break;
            case NOT_AVAILABLE:
            case DISABLED:
                fetchResult = new DisplayableFetchResult(new FetchFailure(RequestFailure.UNAVAILABLE, "Placement not available"));
                break;
            case NO_FILL:
                fetchResult = new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, "No fill"));
                break;
        }

        // Among the listed cases, fetchResult stays null only in the WAITING branch, which leaves
        // the future for the listener to set.
        if (fetchResult != null) {
            fetchFuture.set(fetchResult);
        }

        return fetchFuture;
    }

    @Override
    public List<String> getActivities() {
        return Collections.singletonList("com.unity3d.services.ads.adunit.AdUnitActivity");
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.INTERNET");
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean isOnBoard() {
        // Reports the adapter as usable only if the Unity Ads SDK class is present at runtime.
        return AdapterUtils.classExists("com.unity3d.ads.UnityAds");
    }

    @Override
    public boolean areCredentialsAvailable() {
        return !isConfigEmpty("game_id");
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return EnumSet.of(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL);
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return supportedAdTypes;
    }

    @Override
    public boolean isAdapterStartAsync() {
        // Returns true because onStart only starts SDK initialization; everything the SDK reports
        // afterwards arrives through UnityAdsListener.
        return true;
    }

    @NonNull
    @Override
    public List<String> getCredentialsInfo() {
        return Collections.singletonList("Game ID: " + getConfiguration().getValue("game_id"));
    }

    @Override
    public void setGdprConsent(int consent) {
        MetaData gdprMetaData = new MetaData(getContextReference().getApp());
        // 1 grants consent, 0 declines it, anything else leaves it unset
        switch (consent) {
            case 1:
                gdprMetaData.set("gdpr.consent", true);
                break;
            case 0:
                gdprMetaData.set("gdpr.consent", false);
                break;
            default:
                break;
        }
        // Commit runs for every consent value, including those that set no key.
        gdprMetaData.commit();
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_unityads;
    }

    @StringRes
    @Override
    public int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_placement_id;
    }

    @Override
    public String getMarketingVersion() {
        return SdkProperties.getVersionName();
    }

    @Override
    public Network getNetwork() {
        return Network.UNITYADS;
    }

    public class PlacementAd implements CachedAd {

        public final String placementId;
        public final boolean rewarded;
        /**
         * Built once per PlacementAd; show returns this same object, and the listener pushes
         * start, click, reward, close and error events into it.
         */
        public final AdDisplay display;

        public PlacementAd(String placementId, boolean rewarded) {
            this.placementId = placementId;
            this.rewarded = rewarded;
            this.display = new AdDisplay.Builder().build();
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
            Activity currentActivity = UnityAdsAdapter.this.getContextReference().getForegroundActivity();

            // Both the SDK's own readiness check and a foreground activity are required; otherwise
            // NOT_READY is sent on the display stream returned to the caller, and nothing is
            // shown.
            if (UnityAdsImplementation.isReady(placementId) && currentActivity != null) {
                UnityAdsImplementation.show(currentActivity, placementId);
            } else {
                display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                Logger.error("UnityAds placement '" + placementId + "' is not ready to be shown");
            }

            return display;
        }

        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {
            //no-op
        }
    }

    public class UnityAdsListener implements IUnityAdsExtendedListener {

        @Override
        public void onUnityAdsReady(String placementId) {
        }

        @Override
        public void onUnityAdsStart(String placementId) {
            // Start and click events reach only a PlacementAd still in cachedAds; callbacks for
            // unknown placements are dropped.
            if (cachedAds.containsKey(placementId)) {
                cachedAds.get(placementId).display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
            }
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            // Removing the ad first means each finished ad gets at most one outcome, and later
            // start or click callbacks for that placement are ignored until a new fetch stores
            // another ad.
            PlacementAd placementAd = cachedAds.remove(placementId);
            if (placementAd == null) {
                return;
            }

            // For example, a rewarded ad finishing COMPLETED sets reward true and then close true,
            // and SKIPPED sets reward false and then close; a non-rewarded ad only closes.
            switch (finishState) {
                case COMPLETED:
                    if (placementAd.rewarded) {
                        placementAd.display.rewardListener.set(true);
                    }
                    break;
                case SKIPPED:
                    if (placementAd.rewarded) {
                        placementAd.display.rewardListener.set(false);
                    }
                    break;
                case ERROR:
                    DisplayResult displayResult = new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, "Ad display failed.", null));
                    placementAd.display.displayEventStream.sendEvent(displayResult);
                    // ERROR returns before the close listener is set, so an errored display sees
                    // only the error event.
                    return;
            }

            placementAd.display.closeListener.set(true);
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
            Logger.error("UnityAds error detected. Error name: " + unityAdsError.name() + ". Message: " + message);
        }

        @Override
        public void onUnityAdsClick(String placementId) {
            if (cachedAds.containsKey(placementId)) {
                cachedAds.get(placementId).display.clickEventStream.sendEvent(true);
            }
        }

        @Override
        public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {
            Logger.debug("UnityAds adapter = " + "placement " + placementId + " changed state " + oldState.name() + " -> " + newState.name());
            // Every reported state is stored, including WAITING, which performNetworkFetch uses to
            // queue later fetches.
            placementStates.put(placementId, newState);

            switch (newState) {
                case READY:
                case NOT_AVAILABLE:
                case DISABLED:
                case NO_FILL: {
                    // Removing the future ensures each pending fetch is completed once; states
                    // that arrive with no pending fetch are only recorded.
                    SettableFuture<DisplayableFetchResult> fetchFuture = pendingFetches.remove(placementId);
                    if (fetchFuture == null) {
                        return;
                    }
                    switch (newState) {
                        case READY:
                            // If no PlacementAd is stored for the placement, READY still fails the
                            // fetch, with UNKNOWN.
                            PlacementAd placementAd = cachedAds.get(placementId);
                            if (placementAd != null) {
                                fetchFuture.set(new DisplayableFetchResult(placementAd));
                            } else {
                                fetchFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.UNKNOWN, "Some unknown error occurred")));
                            }

                            break;
                        case NOT_AVAILABLE:
                        case DISABLED: {
                            // The PlacementAd is dropped together with the failed fetch, so later
                            // callbacks for this placement find no ad.
                            cachedAds.remove(placementId);
                            fetchFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.UNAVAILABLE, "Placement not available")));
                            break;
                        }
                        case NO_FILL: {
                            cachedAds.remove(placementId);
                            fetchFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, "No fill")));
                            break;
                        }
                    }
                }
            }
        }
    }
}
