/*
 * Connects the AdColony SDK to the mediation framework. onInit reads the app ID and zone IDs,
 * failing when either is missing, and narrows the configured ad types. onStart builds app options
 * and user metadata, then configures the SDK once with every zone. performNetworkFetch requests an
 * interstitial through a per-fetch holder that completes the returned future on fill or no fill.
 * The holder later shows the ad and reports reward and close through an AdDisplay. setGdprConsent
 * checks once by reflection whether the SDK accepts a consent string.
 */
package mediation.adapters;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import app.mediation.fetch.AdExpiryListener;
import sdk.core.internal.config.placements.PlacementIds;
import sdk.core.internal.util.AdapterUtils;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyUserMetadata;
import com.adcolony.sdk.AdColonyZone;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.PMNNetworkAdapter;
import com.fyber.fairbid.mediation.pmn.PMNNetworkInfo;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.ads.PMNAd;
import com.fyber.fairbid.user.UserInfo;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdColonyAdapter extends PMNNetworkAdapter {
	/**
	 * Null until the first setGdprConsent call, then caches whether AdColonyAppOptions has
	 * getGDPRConsentString; being static, the cached value is shared by every adapter instance.
	 */
	public static AtomicBoolean gdprSupported;

	/**
	 * One instance per fetch. It serves as the SDK request listener, completes fetchFuture with
	 * either a fill or a no-fill result, keeps the filled interstitial, and is returned as the
	 * CachedAd that is later shown. It also receives the reward callback for rewarded ads.
	 */
	public static class AdColonyInterstitialHolder extends AdColonyInterstitialListener implements CachedAd, AdColonyRewardListener {
		public final SettableFuture<DisplayableFetchResult> fetchFuture;
		public final boolean rewarded;
		public AdColonyInterstitial interstitial;
		/**
		 * Weak, so a pending request does not hold the adapter; callbacks that find the reference
		 * cleared return without completing the future.
		 */
		public final WeakReference<AdColonyAdapter> adapterRef;
		public PMNAd pmnAd;
		public ExpiryListener expiryListener;
		public AdDisplay adDisplay;

		public AdColonyInterstitialHolder(AdColonyAdapter adapter,
		                           SettableFuture<DisplayableFetchResult> fetchFuture,
		                           boolean rewarded,
		                           PMNAd pmnAd) {
			adapterRef = new WeakReference<>(adapter);
			this.fetchFuture = fetchFuture;
			this.rewarded = rewarded;
			this.pmnAd = pmnAd;
		}

		@Override
		public void onExpiring(AdColonyInterstitial ad) {
			// Expiry is ignored when no listener is registered; the cast requires the registered
			// listener to be an AdExpiryListener.
			if (expiryListener != null) {
				((AdExpiryListener) expiryListener).onAdExpired(true);
			}
		}

		@Override
		public void onRequestFilled(AdColonyInterstitial ad) {
			Logger.debug("AdColonyAdapter: onRequestFilled called. PMN = " + pmnAd);

			AdColonyAdapter adapter = adapterRef.get();
			if (adapter == null) {
				return;
			}

			// The result wraps this holder itself, so the later show() runs on the same object
			// that stores the filled interstitial.
			DisplayableFetchResult result = AdColonyAdapter.toFetchResult(adapter, this, null);
			interstitial = ad;

			fetchFuture.set(result);
		}

		@Override
		public void onRequestNotFilled(AdColonyZone zone) {
			Logger.debug("AdColonyAdapter: onRequestNotFilled called. PMN = " + pmnAd);

			AdColonyAdapter adapter = adapterRef.get();
			if (adapter == null) {
				return;
			}

			// No fill completes the future with a NO_FILL failure and no cached ad.
			fetchFuture.set(AdColonyAdapter.toFetchResult(adapter, null, new FetchFailure(
					RequestFailure.NO_FILL,
					"NO_FILL"
			)));
		}

		@Override
		public void onClosed(AdColonyInterstitial ad) {
			// For a rewarded ad, unless rewardListener.a.c() returns true, the reward is resolved
			// as false before the close is reported.
			if (rewarded && !adDisplay.rewardListener.a.c()) {
				adDisplay.rewardListener.set(false);
			}
			if (adDisplay != null) {
				adDisplay.closeListener.set(true);
			}
		}

		@Override
		public void onReward(AdColonyReward reward) {
			// Passes the SDK's success flag straight through as the reward outcome.
			adDisplay.rewardListener.set(reward.success());
		}

		@Override
		public void setExpiryListener(ExpiryListener expiryListener) {
			this.expiryListener = expiryListener;
		}

		@Override
		public AdDisplay show(MediationRequest mediationRequest, MediationResult auctionResult, DisplayOptions displayOptions) {
			AdColonyAdapter adapter = adapterRef.get();
			if (adapter != null) {
				if (rewarded) {
					// AdColony.setRewardListener is a static call, so the holder registers itself
					// just before showing to be the one that receives the reward.
					AdColony.setRewardListener(this);
				}

				Logger.debug("AdColonyAdapter: showing interstitial");
				AdDisplay.Builder displayBuilder = new AdDisplay.Builder();
				// A fresh AdDisplay is created for each show; if the adapter has been collected,
				// the previous adDisplay, which is null on a first call, is returned unchanged.
				adDisplay = new AdDisplay(displayBuilder);
				if (interstitial != null) {
					interstitial.show();
				}
			}

			return adDisplay;
		}
	}

	public String appId;
	/**
	 * Starts with both types; onInit removes each type that has no zone IDs. Unlike
	 * getAllAdTypeCapabilities, which builds a new set on each call, this one set is shared and
	 * mutated.
	 */
	public final EnumSet<Constants.AdType> configuredAdTypes = EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED);
	/**
	 * Serialises the AdColony.requestInterstitial calls made by performNetworkFetch.
	 */
	public Object lock = new Object();

	@NonNull
	@Override
	public List<String> getCredentialsInfo() {
		return Collections.singletonList("App ID: " + getConfiguration().getValue("app_id"));
	}

	@Override
	@StringRes
	public int getInstanceNameResource() {
		return R.string.fb_ts_network_instance_zone_id;
	}

	@Override
	public List<String> getPermissions() {
		return Arrays.asList(
				Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.INTERNET
		);
	}

	@Override
	public List<String> getActivities() {
		return Collections.singletonList("com.adcolony.sdk.AdColonyInterstitialActivity");
	}

	@Override
	public Network getNetwork() {
		return Network.ADCOLONY;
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
	public boolean areCredentialsAvailable() {
		// Only checks that app_id is present; onInit still throws a ConfigurationError if it reads
		// as empty text.
		return !isConfigEmpty("app_id");
	}

	@Override
	public boolean isOnBoard() {
		// Detects the SDK by class presence. Only the 3.x package counts; finding the older
		// package only logs a warning, and the method returns false.
		if (AdapterUtils.classExists("com.adcolony.sdk.AdColony")) {
			return true;
		} else if (AdapterUtils.classExists("com.jirbo.adcolony.AdColony")) {
			Logger.warn("AdColony 2.x not supported, please update to AdColony 3.x");
		}

		return false;
	}

	@Override
	public void onInit() throws NetworkAdapter.ConfigurationError {
		// Stored on the instance because onStart passes it to configure and getPMNNetworkInfo
		// embeds it in PMN info.
		this.appId = getConfiguration().getValue("app_id");

		if (TextUtils.isEmpty(appId)) {
			throw new NetworkAdapter.ConfigurationError("No App ID for AdColony");
		}

		PlacementIds placementIds = getConfiguration().getPlacementIds();

		if (!placementIds.hasPlacementsFor(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL)) {
			throw new NetworkAdapter.ConfigurationError("No Zone ID for AdColony");
		}

		// The two checks below drop each type that lacks zones on its own; for example, having
		// only rewarded zones leaves configuredAdTypes as {REWARDED}.
		if (!placementIds.hasPlacementsFor(Constants.AdType.INTERSTITIAL)) {
			configuredAdTypes.remove(Constants.AdType.INTERSTITIAL);
		}

		if (!placementIds.hasPlacementsFor(Constants.AdType.REWARDED)) {
			configuredAdTypes.remove(Constants.AdType.REWARDED);
		}
	}

	@Override
	public void onStart() {
		AdColonyAppOptions adColonyAppOptions = new AdColonyAppOptions();

		if (AdapterUtils.isAmazon()) {
			adColonyAppOptions.setOriginStore("amazon");
		}

		AdColonyUserMetadata adColonyUserMetadata = new AdColonyUserMetadata();

		// getAgeFromBirthdate is called again inside the branch; the null check guards the
		// intValue unboxing.
		if (UserInfo.getAgeFromBirthdate() != null) {
			adColonyUserMetadata.setMetadata("adc_age", UserInfo.getAgeFromBirthdate().intValue());
		}

		if (UserInfo.getLocation() != null) {
			Location location = UserInfo.getLocation();

			// Each location field goes in as its own metadata entry: longitude, latitude, speed,
			// altitude, fix time and accuracy.
			adColonyUserMetadata.setMetadata("adc_longitude", location.getLongitude());
			adColonyUserMetadata.setMetadata("adc_latitude", location.getLatitude());
			adColonyUserMetadata.setMetadata("adc_speed", location.getSpeed());
			adColonyUserMetadata.setMetadata("adc_altitude", location.getAltitude());
			adColonyUserMetadata.setMetadata("adc_time", location.getTime());
			adColonyUserMetadata.setMetadata("adc_accuracy", location.getAccuracy());
		}

		if (UserInfo.getPostalCode() != null) {
			adColonyUserMetadata.setUserZipCode(UserInfo.getPostalCode());
		}

		String gender = "";

		// Gender ordinals: 1 is male, 2 is female, anything else is left empty
		switch (UserInfo.getGender().ordinal()) {
			case 1:
				gender = "male";
				break;

			case 2:
				gender = "female";
				break;
		}

		// Set even when gender is unmapped, in which case an empty string is sent.
		adColonyUserMetadata.setUserGender(gender);

		adColonyAppOptions.setUserMetadata(adColonyUserMetadata);

		PlacementIds placementIds = getConfiguration().getPlacementIds();

		Constants.AdType adTypes[] = { Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL };

		// A set merges zone IDs shared by both types, so each zone reaches configure once; for
		// example, rewarded {z1, z2} and interstitial {z2} give {z1, z2}.
		HashSet<String> ids = new HashSet<>();
		for (Constants.AdType adType : adTypes) {
			ids.addAll(placementIds.getPlacementIdsFor(adType));
		}

		// Configures the SDK up front with the application, the options, the app ID stored by
		// onInit and every zone; the cast requires getApp() to return an Application.
		AdColony.configure(
				(Application) getContextReference().getApp(),
				adColonyAppOptions,
				appId,
				ids.toArray(new String[0])
		);

		Logger.debug("AdColonyAdapter: onStart Finished");
	}

	@Override
	public SettableFuture<DisplayableFetchResult> performNetworkFetch(final FetchOptions fetchOptions) {
		Constants.AdType adType = fetchOptions.getAdType();
		final SettableFuture<DisplayableFetchResult> fetchResult = new SettableFuture<>();

		Logger.debug("AdColonyAdapter: fetch called for " + fetchOptions);

		FetchFailure error = null;

		// Any type other than REWARDED is requested as a plain interstitial.
		final boolean rewarded = adType == Constants.AdType.REWARDED;
		String zoneId = fetchOptions.getNetworkInstanceId();

		// A null or empty zone ID completes the future at once with a configuration failure, and
		// no SDK request is made.
		if (TextUtils.isEmpty(zoneId)) {
			error = new FetchFailure(
					RequestFailure.CONFIGURATION_ERROR,
					"No zone id found."
			);
		}

		// Return early if error found.
		if (error != null) {
			fetchResult.set(new DisplayableFetchResult(error));

			return fetchResult;
		}

		final PMNAd pmnAd = fetchOptions.getPMNAd();

		// The holder completes fetchResult asynchronously from the SDK callbacks, so the future is
		// usually still pending when it is returned.
		synchronized (lock) {
			AdColony.requestInterstitial(
					zoneId,
					new AdColonyInterstitialHolder(this, fetchResult, rewarded, pmnAd)
			);
		}

		return fetchResult;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	public static DisplayableFetchResult toFetchResult(AdColonyAdapter adapter, CachedAd cachedAd, FetchFailure fetchFailure) {
		// A failure takes precedence over the cached ad; the adapter argument plays no part in the
		// result.
		return fetchFailure != null ?
				new DisplayableFetchResult(fetchFailure) :
				new DisplayableFetchResult(cachedAd);
	}

	@Override
	public void setGdprConsent(int gdprConsentStatus) {
		AdColonyAppOptions adColonyAppOptions = AdColony.getAppOptions();

		// When the SDK has no app options yet, consent is not applied at all.
		if (adColonyAppOptions != null) {
			// Only set GDPR consent when the SDK's AdColonyAppOptions supports a consent string
			if (gdprSupported == null) {
				gdprSupported = new AtomicBoolean(false);

				boolean consentStringFound = false;

				// The reflection probe runs once per process because gdprSupported is static; a
				// ClassNotFoundException leaves methods empty, so support stays false.
				if (AdapterUtils.classExists("com.adcolony.sdk.AdColonyAppOptions")) {
					Method[] methods = new Method[0];
					try {
						methods = Class.forName("com.adcolony.sdk.AdColonyAppOptions").getMethods();
					} catch (ClassNotFoundException ignored) {
					}

					for (Method method : methods) {
						if ("getGDPRConsentString".equals(method.getName())) {
							consentStringFound = true;
							break;
						}
					}
				}

				if (consentStringFound) {
					gdprSupported.set(true);
				}
			}

			if (gdprSupported.get()) {
				switch (gdprConsentStatus) {
					// Unknown statuses share the -1 branch and clear the consent string, while 1
					// and 0 are sent as the strings "1" and "0".
					default:
					case -1:
						adColonyAppOptions.setGDPRConsentString(null);
						break;

					case 1:
						// Consent given
						adColonyAppOptions.setGDPRConsentString(Integer.toString(1));
						break;

					case 0:
						// Consent not given
						adColonyAppOptions.setGDPRConsentString(Integer.toString(0));
						break;
				}
			}

			// The options are written back even when consent strings are unsupported, which
			// re-applies the fetched options unchanged.
			AdColony.setAppOptions(adColonyAppOptions);
		}
	}

	@Override
	public boolean shouldRefetchOnExpire(CachedAd cachedAd) {
		// Holders tied to a PMN ad are not refetched on expiry; holders without one, and any other
		// CachedAd type, are.
		if (cachedAd instanceof AdColonyInterstitialHolder) {
			return ((AdColonyInterstitialHolder) cachedAd).pmnAd == null;
		}

		return true;
	}

	@Override
	public int getIconResource() {
		return R.drawable.fb_ic_network_adcolony;
	}

	@Override
	public String getMarketingVersion() {
		return AdColony.getSDKVersion();
	}

	@Override
	public PMNNetworkInfo getPMNNetworkInfo(NetworkModel network, Constants.AdType adType) {
		String zoneId = network.getPlacementId();

		// Only a non-empty zone that the configuration marks as programmatic yields PMN info,
		// built with the app ID stored by onInit; otherwise the result is null.
		if (!TextUtils.isEmpty(zoneId) && getConfiguration().isProgrammatic(zoneId)) {
			return new PMNNetworkInfo(
					getCanonicalName(),
					adType,
					appId,
					zoneId,
					null
			);
		} else {
			return null;
		}
	}
}
