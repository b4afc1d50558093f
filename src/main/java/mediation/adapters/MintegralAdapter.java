/*
 * Connects the mediation framework to the Mintegral SDK for interstitial and rewarded video,
 * covering both standard and bid-based (programmatic) loading. onInit stores the app id and key
 * and records the configured ad types. onStart then initializes the SDK with those values and
 * reads the buyer uid, which getPMNNetworkInfo needs. performNetworkFetch returns a future at once
 * and, on the UI thread, builds a bid handler that loads from the programmatic ad's markup when
 * one is supplied, or a standard handler otherwise. Each handler is paired with a result holder
 * whose future is forwarded to the returned one.
 */
package mediation.adapters;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.PMNNetworkAdapter;
import com.fyber.fairbid.mediation.pmn.PMNNetworkInfo;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.ads.PMNAd;
import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.interstitialvideo.out.InterstitialVideoListener;
import com.mintegral.msdk.interstitialvideo.out.MTGBidInterstitialVideoHandler;
import com.mintegral.msdk.interstitialvideo.out.MTGInterstitialVideoHandler;
import com.mintegral.msdk.mtgbid.out.BidManager;
import com.mintegral.msdk.out.ChannelManager;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.out.MTGBidRewardVideoHandler;
import com.mintegral.msdk.out.MTGRewardVideoHandler;
import com.mintegral.msdk.out.RewardVideoListener;

import sdk.mediation.internal.concurrency.futures.FutureTimeouts;
import sdk.core.internal.util.AdapterUtils;
import sdk.core.internal.config.placements.PlacementIds;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MintegralAdapter extends PMNNetworkAdapter {

    /**
     * Fixed full capability set, static and therefore shared by every adapter instance.
     */
    public static final EnumSet<Constants.AdType> allAdTypes = EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED);

    /**
     * Filled by onInit with only the types that have placements; it stays empty if init fails.
     */
    public final EnumSet<Constants.AdType> configuredAdTypes = EnumSet.noneOf(Constants.AdType.class);

    /**
     * Assigned at the start of onInit even when the later checks throw. onStart, the credential
     * methods and getPMNNetworkInfo all read it.
     */
    @Nullable
    public String appId = null;
    @Nullable
    public String appKey = null;
    /**
     * Set by onStart after SDK init; while it is null or empty, getPMNNetworkInfo returns null.
     */
    @Nullable
    public String buyerUid = null;

    public class MintegralResultHolder {
        /**
         * The holder's future is linked to the caller's future in performNetworkFetch through
         * FutureTimeouts.forward.
         */
        public final SettableFuture<DisplayableFetchResult> future;

        public MintegralResultHolder(MintegralFetchParams fetchParams) {
            future = new SettableFuture<>();
            new LinkedList<>();
            new SettableFuture<>();
            new SettableFuture<>();
            new LinkedList<>();
            new SettableFuture<>();
            new SettableFuture<>();
        }
    }

    public class MintegralRewardVideoAd extends MintegralResultHolder {
        /**
         * performNetworkFetch passes exactly one non-null handler: the bid handler when a
         * programmatic ad is present, otherwise the standard one.
         */
        public MintegralRewardVideoAd(MTGRewardVideoHandler rewardedHandle, MTGBidRewardVideoHandler bidRewardedHandle) {
            super(null);
        }
    }

    public class MintegralInterstitialAd extends MintegralResultHolder {
        public MintegralInterstitialAd(MTGInterstitialVideoHandler interstitialVideoHandler, MTGBidInterstitialVideoHandler bidInterstitialVideoHandler) {
            super(null);
        }
    }

    public class  MintegralInterstitialVideoListener implements InterstitialVideoListener {
        public MintegralInterstitialVideoListener(MintegralInterstitialAd result, PMNAd pmnAd) {
        }

        @Override
        public void onLoadSuccess(String placementId, String unitId) {

        }

        @Override
        public void onVideoLoadFail(String s) {

        }

        @Override
        public void onAdShow() {

        }

        @Override
        public void onAdClose(boolean b) {

        }

        @Override
        public void onVideoLoadSuccess(String s) {

        }

        @Override
        public void onShowFail(String s) {

        }

        @Override
        public void onVideoAdClicked(String s) {

        }

        @Override
        public void onVideoComplete(String s) {

        }
    }

    public class MintegralRewardVideoListener implements RewardVideoListener {
        public MintegralRewardVideoListener(MintegralRewardVideoAd result, PMNAd pmnAd) {
        }

        @Override
        public void onVideoLoadSuccess(String s) {

        }

        @Override
        public void onLoadSuccess(String s, String s1) {

        }

        @Override
        public void onVideoLoadFail(String s) {

        }

        @Override
        public void onAdShow() {

        }

        @Override
        public void onShowFail(String s) {

        }

        @Override
        public void onVideoAdClicked(String s) {

        }

        @Override
        public void onVideoComplete(String s) {

        }

        @Override
        public void onAdClose(boolean b, String s, float v) {

        }
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return configuredAdTypes;
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return allAdTypes;
    }

    @Override
    public void onInit() throws ConfigurationError {
        // The checks run in order: app id, then app key, then placements, and the first one
        // missing throws with its own message.
        appId = getConfiguration().getValue("app_id");
        if (TextUtils.isEmpty(appId)) {
            throw new ConfigurationError("No App ID for Mintegral");
        }

        appKey = getConfiguration().getValue("app_key");
        if (TextUtils.isEmpty(appKey)) {
            throw new ConfigurationError("No App key for Mintegral");
        }

        final PlacementIds placementIds = getConfiguration().getPlacementIds();
        // Example: placements only for interstitial pass this check and give configuredAdTypes =
        // {INTERSTITIAL}.
        if (!placementIds.hasPlacementsFor(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL)) {
            throw new ConfigurationError("No placements for Mintegral");
        }

        if (placementIds.hasPlacementsFor(Constants.AdType.INTERSTITIAL)) {
            configuredAdTypes.add(Constants.AdType.INTERSTITIAL);
        }
        if (placementIds.hasPlacementsFor(Constants.AdType.REWARDED)) {
            configuredAdTypes.add(Constants.AdType.REWARDED);
        }
    }

    @Override
    public void onStart() {
        // The configuration map is built from the app id and key, so onInit must have stored them
        // first. The channel is set before sdk.init runs.
        MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
        Map sdkMap = sdk.getMTGConfigurationMap(appId, appKey);

        ChannelManager.setChannel("Y+H6DFttYrPQYcI2+F2F+F5/Hv==");
        sdk.init(sdkMap, (Application) getContextReference().getApp());

        // The buyer uid is read from the application context after init and is later passed into
        // PMNNetworkInfo.
        buyerUid = BidManager.getBuyerUid(getContextReference().getApp());
    }

    @Override
    public String getMarketingVersion() {
        return AdapterUtils.getStaticFieldValue("com.mintegral.msdk.out.MTGConfiguration","SDK_VERSION", "0");
    }

    @Override
    public boolean isOnBoard() {
        // The network counts as bundled when this SDK activity class can be found at runtime.
        return AdapterUtils.classExists("com.mintegral.msdk.activity.MTGCommonActivity");
    }

    @Override
    public boolean areCredentialsAvailable() {
        // Depends on fields that onInit sets, so it returns false before onInit has run.
        return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @NonNull
    @Override
    public List<String> getCredentialsInfo() {
        // Values that were never set show up as the text "null" through string concatenation.
        return Arrays.asList(
                "App ID: " + appId,
                "App Key: " + appKey
        );
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList("android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE");
    }

    @Override
    public List<String> getActivities() {
        return Arrays.asList("com.mintegral.msdk.activity.MTGCommonActivity",
                "com.mintegral.msdk.reward.player.MTGRewardVideoActivity");
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_mintegral;
    }

    @Override
    public Network getNetwork() {
        return Network.MINTEGRAL;
    }

    @StringRes
    @Override
    public int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_placement_id;
    }

    @Override
    public PMNNetworkInfo getPMNNetworkInfo(final NetworkModel instance, final Constants.AdType adType) {
        final String placementId = instance.getPlacementId();
        // Programmatic info is offered only when there is a placement id, onStart has produced a
        // buyer uid, and the configuration marks this placement programmatic. Example: before
        // onStart, buyerUid is null, so the method returns null.
        if (!TextUtils.isEmpty(placementId) && !TextUtils.isEmpty(buyerUid) &&
                getConfiguration().isProgrammatic(placementId)) {
            return new PMNNetworkInfo(
                getCanonicalName(), adType, appId, placementId, buyerUid);
        }
        return null;
    }

    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(final FetchOptions options) {
        // The returned future exists before any handler does. It is completed only through the
        // forward set up inside the UI-thread task, so the caller gets it before loading has even
        // started.
        final SettableFuture<DisplayableFetchResult> future = new SettableFuture<>();
        final Constants.AdType adType = options.getAdType();
        final String networkInstanceId = options.getNetworkInstanceId();

        // A null or empty placement fails as a configuration error before any SDK object is
        // created.
        if (TextUtils.isEmpty(networkInstanceId)) {
            future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No placement found.")));
            return future;
        }

        switch (adType) {
            case INTERSTITIAL:
                // Handlers are built on the UI thread through uiThreadExecutorService, with the
                // application context and the placement id as unit id.
                uiThreadExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        MintegralInterstitialAd result;
                        final PMNAd pmnAd = options.getPMNAd();
                        // A supplied programmatic ad selects the bid handler, which loads from
                        // that ad's markup; otherwise the standard handler does a plain load.
                        if (pmnAd != null) {
                            MTGBidInterstitialVideoHandler bidInterstitialVideoHandler = new MTGBidInterstitialVideoHandler(getContextReference().getApp(), networkInstanceId);
                            result = new MintegralInterstitialAd(null, bidInterstitialVideoHandler);
                            // The listener is attached before the load call, so it is in place for
                            // every load callback.
                            bidInterstitialVideoHandler.setInterstitialVideoListener(new MintegralInterstitialVideoListener(result, pmnAd));
                            bidInterstitialVideoHandler.loadFromBid(pmnAd.getMarkup());
                        } else {
                            MTGInterstitialVideoHandler interstitialVideoHandler = new MTGInterstitialVideoHandler(getContextReference().getApp(), networkInstanceId);
                            result = new MintegralInterstitialAd(interstitialVideoHandler, null);
                            interstitialVideoHandler.setInterstitialVideoListener(new MintegralInterstitialVideoListener(result, pmnAd));
                            interstitialVideoHandler.load();
                        }
                        // Links the holder's future to the caller's future, with the forwarding
                        // carried out on executorService.
                        FutureTimeouts.forward(result.future, future, executorService);
                    }
                });
                break;

            case REWARDED:
                uiThreadExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        MintegralRewardVideoAd result;
                        final PMNAd pmnAd = options.getPMNAd();
                        // Rewarded takes the same branch as interstitial, bid handler with markup
                        // or standard handler with load, and links its future the same way.
                        if (pmnAd != null) {
                            MTGBidRewardVideoHandler bidRewardedHandle = new MTGBidRewardVideoHandler(getContextReference().getApp(), networkInstanceId);
                            result = new MintegralRewardVideoAd(null, bidRewardedHandle);
                            bidRewardedHandle.setRewardVideoListener(new MintegralRewardVideoListener(result, pmnAd));
                            bidRewardedHandle.loadFromBid(pmnAd.getMarkup());
                        } else {
                            MTGRewardVideoHandler rewardedHandle = new MTGRewardVideoHandler(getContextReference().getApp(), networkInstanceId);
                            result = new MintegralRewardVideoAd(rewardedHandle, null);
                            rewardedHandle.setRewardVideoListener(new MintegralRewardVideoListener(result, pmnAd));
                            rewardedHandle.load();
                        }
                        FutureTimeouts.forward(result.future, future, executorService);
                    }
                });
                break;
        }
        return future;
    }

    @Override
    public void setGdprConsent(int gdpr) {
        MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
        // Only 0 and 1 are passed on as consent status; any other value leaves the SDK unchanged.
        switch (gdpr) {
            case 0:
                sdk.setConsentStatus(getContextReference().getApp(), 0);
                break;
            case 1:
                sdk.setConsentStatus(getContextReference().getApp(), 1);
                break;
        }
    }
}
