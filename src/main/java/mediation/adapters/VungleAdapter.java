/*
 * Bridges the mediation layer to the Vungle SDK for interstitial and rewarded ads. onInit checks
 * the SDK version code and reads the app ID from configuration; onStart then initializes Vungle
 * asynchronously and completes the adapterStarted future from the SDK callback, applying any
 * stored GDPR consent and building the shared AdConfig. performNetworkFetch creates a VungleAd per
 * request, which acts both as the load callback that completes the fetch future and as the cached
 * ad whose show() plays it and forwards playback events to its AdDisplay. Consent set before
 * initialization is kept in gdprConsent until the start callback.
 */
package mediation.adapters;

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
import com.fyber.fairbid.internal.DevLogger;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import sdk.core.internal.util.AdapterUtils;

public class VungleAdapter extends NetworkAdapter {
    /**
     * Both capability getters return this same set, so configured and possible ad types never
     * differ.
     */
    public static final EnumSet<Constants.AdType> adTypes =
            EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED);

    public static final List<String> permissions = Arrays.asList(
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.INTERNET"
    );

    public static final List<String> activities =
            Collections.singletonList("com.vungle.warren.ui.VungleActivity");

    /**
     * Set by onInit and read by onStart, so onInit must run first.
     */
    public String appId;
    /**
     * Stays null until initialization succeeds; show() passes it to playAd.
     */
    public AdConfig adConfig;
    /**
     * Read by field name from the SDK's BuildConfig, with "0" passed as the default.
     */
    public static String sdkVersion = AdapterUtils.getStaticFieldValue("com.vungle.warren.BuildConfig", "VERSION_NAME", "0");
    /**
     * -1 means no consent recorded; 0 and 1 map to opted out and opted in when applied.
     */
    public int gdprConsent = -1;
    
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return adTypes;
    }
    
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return adTypes;
    }

    public int getIconResource() {
        return R.drawable.fb_ic_network_vungle;
    }

    public String getMarketingVersion() {
        return sdkVersion;
    }

    @NonNull
    @Override
    public List<String> getCredentialsInfo() {
        return Collections.singletonList("App ID: " + getConfiguration().getValue("app_id"));
    }

    public boolean areCredentialsAvailable() {
        return !isConfigEmpty("app_id");
    }

    @Override
    @StringRes
    public int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_placement_reference_id;
    }

    @Override
    public boolean isOnBoard() {
        // Presence is detected by looking up the Vungle class by name, so no SDK call is made.
        return AdapterUtils.classExists("com.vungle.warren.Vungle");
    }

    @Override
    public Network getNetwork() {
        return Network.VUNGLE;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    @Override
    public List<String> getActivities() {
        return activities;
    }

    public void onInit() throws ConfigurationError {
        try {
            // Version codes below 60324 are rejected; a code that does not parse as an integer
            // also becomes a ConfigurationError below.
            if (Integer.parseInt(AdapterUtils.getStaticFieldValue("com.vungle.warren.BuildConfig", "VERSION_CODE", "0")) < 60324) {
                DevLogger.error("Vungle 4.x and 5.x not supported, please update to Vungle 6.3.24+");
                throw new ConfigurationError("Vungle version too low!");
            }
        } catch (NumberFormatException e) {
            Logger.debug(String.format("%s checkVersionCode error: + %s", "VungleAdapter", e.getLocalizedMessage()));
            throw new ConfigurationError("Vungle version isn't exists!");
        }

        appId = getConfiguration().getValue("app_id");

        // An empty or null app ID fails configuration before onStart could pass it to Vungle.init.
        if (TextUtils.isEmpty(appId)) {
            throw new ConfigurationError("Vungle App ID not present.");
        }
        // When this logger flag is on, the Vungle log tags are raised to verbose through system
        // properties.
        if (Logger.a_4) {
            System.setProperty("log.tag.Vungle", "VERBOSE");
            System.setProperty("log.tag.VungleDevice", "VERBOSE");
            System.setProperty("log.tag.VungleDebug", "VERBOSE");
        }
    }

    /**
     * Start completes only when the init callback sets or fails adapterStarted, not when onStart
     * returns.
     */
    public boolean isAdapterStartAsync() {
        return true;
    }

    @Override
    public void onStart() {
        Vungle.init(appId, getContextReference().getApp().getApplicationContext(), new InitCallback() {
            @Override
            public void onSuccess() {
                Logger.debug(String.format("%s onSuccess:", "VungleAdapter"));

                Logger.debug(String.format(Locale.ENGLISH, "Vungle SDK v%s called with gdprConsent = %s", sdkVersion, gdprConsent));

                // Applies consent that setGdprConsent stored before init; -1 and any other value
                // are left alone by the switch.
                if (isInitialized()) {
                    switch (gdprConsent) {
                        case -1:
                            break;
                        case 0:
                            // User has denied consent
                            Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
                            break;
                        case 1:
                            // User has given their consent
                            Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
                            break;
                    }
                } else {
                    Logger.debug("Vungle does not support setting the GDPR consent before starting. Keeping it for after start...");
                }

                // Ads play unmuted with auto-rotate; the config is built before adapterStarted is
                // set, so it exists once start is reported.
                adConfig = new AdConfig();
                adConfig.setMuted(false);
                adConfig.setAdOrientation(AdConfig.AUTO_ROTATE);
                adapterStarted.set(true);
            }

            @Override
            public void onError(VungleException exception) {
                Logger.error("Vungle failed to start: ", exception);
                // Init failure fails the start future with the SDK's exception.
                adapterStarted.setException(exception);
            }

            @Override
            public void onAutoCacheAdAvailable(String placementId) {
            }
        });
    }

    public SettableFuture<DisplayableFetchResult> performNetworkFetch(final FetchOptions fetchOptions) {
        SettableFuture<DisplayableFetchResult> result = new SettableFuture<>();
        Constants.AdType adType = fetchOptions.getAdType();
        String placementId = fetchOptions.getNetworkInstanceId();

        // A missing placement id fails the returned future at once, without calling Vungle.
        if (TextUtils.isEmpty(placementId)) {
            result.setException(new Exception("Empty placement id"));
            return result;
        }

        Logger.debug(String.format("%s performNetworkFetch - placemntId : %s", "VungleAdapter", placementId));
        boolean rewarded = adType == Constants.AdType.REWARDED;
        AdDisplay.Builder builder = new AdDisplay.Builder();
        VungleAd vungleAd = new VungleAd(placementId, new AdDisplay(builder), rewarded);
        // The VungleAd is the load callback, so the returned future resolves in its onAdLoad or
        // onError.
        Vungle.loadAd(vungleAd.placementId, vungleAd);
        return vungleAd.result;
    }

    public void setGdprConsent(int gdprConsent) {
        Logger.debug(String.format(Locale.ENGLISH, "Vungle SDK v%s called with gdprConsent = %s", sdkVersion, gdprConsent));

        // After init the consent is sent at once and values other than -1, 0 and 1 are ignored;
        // before init it is only stored for the start success callback to apply.
        if (isInitialized()) {
            switch (gdprConsent) {
                case -1:
                    break;
                case 0:
                    // User has denied consent
                    Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
                    break;
                case 1:
                    // User has given their consent
                    Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
                    break;
            }
        } else {
            Logger.debug("Vungle does not support setting the GDPR consent before starting. Keeping it for after start...");
            this.gdprConsent = gdprConsent;
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * One instance per fetch: it holds the fetch future, the display streams and whether the
     * placement is rewarded.
     */
    public class VungleAd implements CachedAd, LoadAdCallback {

        public final String placementId;
        public final SettableFuture<DisplayableFetchResult> result = new SettableFuture<>();
        public AdDisplay display;
        public boolean rewarded;

        /**
         * Translates playback callbacks into events on this ad's AdDisplay.
         */
        public PlayAdCallback playCallback = new PlayAdCallback() {
            @Override
            public void onAdStart(String placementId) {
                Logger.debug(String.format("%s onAdStart", "VungleAdapter"));
                display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
            }

            @Override
            public void onAdEnd(String placementId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
                Logger.debug(String.format("%s onAdEnd", "VungleAdapter"));
                // A click is reported only when the call to action was clicked, the reward result
                // only for rewarded ads, carrying whether the view counted as successful; close is
                // always signalled.
                if (wasCallToActionClicked) {
                    display.clickEventStream.sendEvent(true);
                }
                if (rewarded) {
                    display.rewardListener.set(wasSuccessfulView);
                }
                display.closeListener.set(true);
            }

            @Override
            public void onError(String placementId, VungleException exception) {
                Logger.debug(String.format("%s onError: %s", "VungleAdapter", exception.getLocalizedMessage()));
                // Playback errors go out as an internal-error display result with the SDK message.
                DisplayResult.Error error = new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, exception.getLocalizedMessage(), null);
                display.displayEventStream.sendEvent(new DisplayResult(error));
            }
        };

        public VungleAd(String placementId, AdDisplay display, boolean rewarded) {
            this.placementId = placementId;
            this.display = display;
            this.rewarded = rewarded;
        }

        @Override
        public AdDisplay show(MediationRequest request, MediationResult auctionResult, DisplayOptions options) {
            Logger.debug(String.format("%s show", "VungleAdapter"));
            // Returns the display right away; its outcome arrives later through playCallback.
            Vungle.playAd(placementId, adConfig, playCallback);
            return display;
        }

        @Override
        public void setExpiryListener(ExpiryListener listener) {}

        @Override
        public void onAdLoad(String id) {
            Logger.debug(String.format("%s onAdLoad", "VungleAdapter"));
            // The ad itself becomes the fetch result, so a later show() call plays this placement.
            result.set(new DisplayableFetchResult(this));
        }

        @Override
        public void onError(String id, VungleException exception) {
            Logger.debug(String.format("%s onError: %s", "VungleAdapter", exception.getLocalizedMessage()));
            // Every load error is reported as a no-fill failure inside a completed future, not as
            // an exception on it.
            result.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, (exception.getLocalizedMessage()))));
        }
    }
}
