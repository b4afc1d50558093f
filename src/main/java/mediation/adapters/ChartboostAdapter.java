/*
 * Connects the Chartboost SDK to the mediation layer for interstitial and rewarded ads; banner and
 * other requests fail at once. onInit stores the app id and signature and adds each ad type that
 * has placements to configuredAdTypes. onStart, reported as asynchronous, starts the SDK with
 * those credentials, sets framework and logging, and marks adapterStarted. performNetworkFetch
 * registers a per-location CachedChartboostAd in pendingFetches under an AdLocationKey and asks
 * the SDK to cache it. show moves that entry to shownAds once the SDK reports the ad available.
 */
package mediation.adapters;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Framework;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sdk.core.internal.config.placements.PlacementIds;
import sdk.core.internal.util.AdapterUtils;

public class ChartboostAdapter extends NetworkAdapter {

    /**
     * Created in onStart and passed to Chartboost.setDelegate before each cache and each show.
     */
    public ChartboostListener delegate;
    public String appId;
    public String appSignature;
    /**
     * Starts empty; onInit adds only the types that have placements.
     */
    public final EnumSet<Constants.AdType> configuredAdTypes = EnumSet.noneOf(Constants.AdType.class);

    /**
     * Keyed by ad type plus location, so a second fetch for the same pair replaces the earlier
     * entry.
     */
    public Map<AdLocationKey, CachedChartboostAd> pendingFetches = new HashMap<>();
    /**
     * Receives entries that showAd removes from pendingFetches under the same key.
     */
    public Map<AdLocationKey, CachedChartboostAd> shownAds = new HashMap<>();

    public ChartboostAdapter() {
        // the reference is created but not kept
        new WeakReference<>(null);
    }

    @Override
    public boolean isAdapterStartAsync() {
        // Reports start as asynchronous; onStart marks completion itself by setting
        // adapterStarted.
        return true;
    }

    @Override
    public boolean isOnBoard() {
        // Both SDK classes must be present for the network to count as available.
        return AdapterUtils.classExists("com.chartboost.sdk.Chartboost") &&
                AdapterUtils.classExists("com.chartboost.sdk.Model.CBError");
    }

    @Override
    public Network getNetwork() {
        return Network.CHARTBOOST;
    }

    @Override
    public String getMarketingVersion() {
        return Chartboost.getSDKVersion();
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList("android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET");
    }

    @Override
    public List<String> getActivities() {
        return Collections.singletonList("com.chartboost.sdk.CBImpressionActivity");
    }

    @Override
    public boolean areCredentialsAvailable() {
        return !isConfigEmpty("app_id") && !isConfigEmpty("app_signature");
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_chartboost;
    }

    @Override
    @StringRes
    public int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_named_location;
    }

    @NonNull
    @Override
    public List<String> getCredentialsInfo() {
        return Arrays.asList(
                "App ID: " + getConfiguration().getValue("app_id"),
                "Signature: " + getConfiguration().getValue("app_signature")
        );
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED);
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return configuredAdTypes;
    }

    @Override
    public void onInit() throws NetworkAdapter.ConfigurationError {
        appId = getConfiguration().getValue("app_id");
        appSignature = getConfiguration().getValue("app_signature");
        // Only null is rejected here, while areCredentialsAvailable goes through isConfigEmpty.
        if (appId == null || appSignature == null) {
            throw new NetworkAdapter.ConfigurationError("App id or signature not defined.");
        }

        PlacementIds placements = getConfiguration().getPlacementIds();
        if (!placements.hasPlacementsFor(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL)) {
            throw new NetworkAdapter.ConfigurationError("No placements for Chartboost");
        }
        // Types are only added, so calling onInit again never removes one.
        if (placements.hasPlacementsFor(Constants.AdType.INTERSTITIAL)) {
            configuredAdTypes.add(Constants.AdType.INTERSTITIAL);
        }
        if (placements.hasPlacementsFor(Constants.AdType.REWARDED)) {
            configuredAdTypes.add(Constants.AdType.REWARDED);
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onStart() {
        delegate = new ChartboostListener();
        Chartboost.startWithAppId(getContextReference().getApp(), appId, appSignature);
        Chartboost.setMediation(Chartboost.CBMediation.CBMediationHeyZap, "3.2.0");

        // The names "unity3d", "air" and "cordova" map to the SDK's framework constants with
        // Framework.frameworkVersion. Any other non-empty name sets no framework.
        String framework = Framework.framework;
        if (!TextUtils.isEmpty(framework)) {
            switch (framework) {
                case "unity3d":
                    Chartboost.setFramework(Chartboost.CBFramework.CBFrameworkUnity, Framework.frameworkVersion);
                    break;
                case "air":
                    Chartboost.setFramework(Chartboost.CBFramework.CBFrameworkAir, Framework.frameworkVersion);
                    break;
                case "cordova":
                    Chartboost.setFramework(Chartboost.CBFramework.CBFrameworkCordova, Framework.frameworkVersion);
                    break;
            }
        }
        // Logging is ALL when the Logger.a_4 flag is set and NONE otherwise.
        Chartboost.setLoggingLevel(Logger.a_4 ? CBLogging.Level.ALL : CBLogging.Level.NONE);
        adapterStarted.set(true);
    }

    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        Constants.AdType adType = fetchOptions.getAdType();
        String location = fetchOptions.getNetworkInstanceId();

        SettableFuture<DisplayableFetchResult> future = new SettableFuture<>();
        // An empty or null location fails the fetch at once with CONFIGURATION_ERROR.
        if (TextUtils.isEmpty(location)) {
            FetchFailure fetchFailure = new FetchFailure(RequestFailure.CONFIGURATION_ERROR,
                    "No location found.");
            future.set(new DisplayableFetchResult(fetchFailure));
            return future;
        }

        switch (adType) {
            case INTERSTITIAL:
            case REWARDED:
                // The delegate is set before caching so that SDK callbacks for this request reach
                // it.
                Chartboost.setDelegate(delegate);

                AdLocationKey locationKey = new AdLocationKey(adType, location);
                CachedChartboostAd cachedAd = null;
                switch (adType) {
                    case REWARDED:
                        cachedAd = new RewardedCachedAd(location, future);
                        break;
                    case INTERSTITIAL:
                        cachedAd = new InterstitialCachedAd(location, future);
                        break;
                    default:
                        Logger.warn("createCachedAdForAdType called with unsupported ad type: " + adType);
                        break;
                }
                // The entry is registered before cacheAd starts, keyed by type and location.
                pendingFetches.put(locationKey, cachedAd);
                cachedAd.cacheAd();
                break;
            case BANNER:
                FetchFailure fetchFailure = new FetchFailure(RequestFailure.CONFIGURATION_ERROR,
                        "Chartboost does not support banners");
                future.set(new DisplayableFetchResult(fetchFailure));
                break;
            default:
                FetchFailure unknownFailure = new FetchFailure(RequestFailure.CONFIGURATION_ERROR,
                        "Unknown ad type? We shouldn't get here");
                future.set(new DisplayableFetchResult(unknownFailure));
                break;
        }

        return future;
    }

    @Override
    public void setGdprConsent(int gdprConsent) {
        // 0 maps to NO_BEHAVIORAL and 1 to YES_BEHAVIORAL; any other value, such as -1, sends
        // UNKNOWN, so every call updates the SDK.
        switch (gdprConsent) {
            case 0: Chartboost.setPIDataUseConsent(getContextReference().getApp(), Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL);         break;
            case 1: Chartboost.setPIDataUseConsent(getContextReference().getApp(), Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL);        break;
            default: Chartboost.setPIDataUseConsent(getContextReference().getApp(), Chartboost.CBPIDataUseConsent.UNKNOWN);              break;
        }
    }

    /**
     * Shared show flow for both ad types: each show builds a fresh display, sets the delegate and
     * lets the subclass pick the SDK calls for caching and showing.
     */
    public abstract class CachedChartboostAd implements CachedAd {
        public AdDisplay display;
        public String location;

        public CachedChartboostAd(String location, SettableFuture<DisplayableFetchResult> future) {
            this.location = location;
        }

        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
            AdDisplay.Builder builder = new AdDisplay.Builder();
            // The display must exist before showAd, because showAd sends NOT_READY to it when the
            // SDK has nothing cached.
            display = builder.build();

            Chartboost.setDelegate(delegate);
            showAd();
            return display;
        }

        public abstract void cacheAd();
        public abstract void showAd();
    }

    public class RewardedCachedAd extends CachedChartboostAd {
        public RewardedCachedAd(String location, SettableFuture<DisplayableFetchResult> future) {
            super(location, future);
        }

        @Override
        public void cacheAd() {
            Chartboost.cacheRewardedVideo(location);
        }

        @Override
        public void showAd() {
            // Showing waits on the SDK's own readiness. Example: for location "main", the entry
            // under (REWARDED, "main") moves from pendingFetches to shownAds once the video
            // starts.
            if (Chartboost.hasRewardedVideo(location)) {
                AdLocationKey locationKey = new AdLocationKey(Constants.AdType.REWARDED, location);
                CachedChartboostAd cachedAd = pendingFetches.remove(locationKey);

                Chartboost.showRewardedVideo(location);
                shownAds.put(locationKey, cachedAd);
            } else {
                Logger.warn("Chartboost Rewarded Ad is not ready");
                display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            }
        }

    }

    public class InterstitialCachedAd extends CachedChartboostAd {
        public InterstitialCachedAd(String location, SettableFuture<DisplayableFetchResult> future) {
            super(location, future);
        }

        @Override
        public void cacheAd() {
            Chartboost.cacheInterstitial(location);
        }

        @Override
        public void showAd() {
            // Same flow as the rewarded case, but the key uses INTERSTITIAL; a not-ready ad is
            // logged as an error.
            if (Chartboost.hasInterstitial(location)) {
                AdLocationKey locationKey = new AdLocationKey(Constants.AdType.INTERSTITIAL, location);
                CachedChartboostAd cachedAd = pendingFetches.remove(locationKey);

                Chartboost.showInterstitial(location);
                shownAds.put(locationKey, cachedAd);
            } else {
                Logger.error("Chartboost Interstitial Ad is not ready");
                display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            }
        }
    }

    public class ChartboostListener extends ChartboostDelegate {
    }

    /**
     * Map key that pairs ad type with location, so the same location under INTERSTITIAL and
     * REWARDED gives two distinct entries.
     */
    public class AdLocationKey {
        public Constants.AdType adType;
        public String location;

        public AdLocationKey(Constants.AdType adType, String location) {
            this.adType = adType;
            this.location = location;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AdLocationKey that = (AdLocationKey) o;

            if (adType != that.adType) return false;
            // Two null locations count as equal, matching hashCode, which treats null as 0.
            return location != null ? location.equals(that.location) : that.location == null;
        }

        @Override
        public int hashCode() {
            // Hash is 31 times the type's hash plus the location's hash, with 0 for null, so it
            // stays consistent with equals.
            int result = adType != null ? adType.hashCode() : 0;
            result = 31 * result + (location != null ? location.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "AdTypeToLocation{" +
                    "adType=" + adType +
                    ", location='" + location + '\'' +
                    '}';
        }
    }
}
