/*
 * Builds analytics events through the event factory, fills their ad-request and instance sections
 * from mediation requests, auction results or network models, adds event-specific extras and hands
 * each event to the EventDispatcher. Each track method creates, fills and dispatches one event in
 * a single call. A single tracker is shared through the static instance field, which must be set
 * with setInstance before getInstance is called. addCommonParams, reached through
 * addCommonParamsFor, copies an event, adds app, device, user and plugin fields to the copy and
 * dispatches that copy.
 */
package app.mediation.analytics;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import sdk.core.internal.util.AdapterUtils;
import app.events.http.EventDispatcher;
import app.events.model.AdRequestParams;
import app.events.model.EventRecord;
import app.events.model.PluginParams;
import app.mediation.response.AuctionRequest;
import app.sdk.core.runtime.auction.AuctionResult;
import app.sdk.core.runtime.config.FallbackConfig;
import app.sdk.core.runtime.config.FallbackProvider;

import com.fyber.FairBid;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Framework;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.user.UserInfo;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge;

import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AnalyticsTracker {

    /**
     * Shared process-wide; it stays null until setInstance runs.
     */
    public static AnalyticsTracker instance;

    public final AnalyticsEvent.AnalyticsEventFactory eventFactory;
    public final AdapterUtils.Clock clock;
    public final EventDispatcher eventSink;
    public final AppInfo appInfo;

    public AnalyticsTracker(
            final AnalyticsEvent.AnalyticsEventFactory eventFactory,
            final AdapterUtils.Clock clock,
            final EventDispatcher eventSink,
            final AppInfo appInfo) {
        this.eventFactory = eventFactory;
        this.clock = clock;
        this.eventSink = eventSink;
        this.appInfo = appInfo;
    }

    public static synchronized void setInstance(AnalyticsTracker tracker) {
        instance = tracker;
    }

    /**
     * Both accessors are synchronized on the class, so a tracker set on one thread is seen here;
     * until then this throws a NullPointerException with a message instead of returning null.
     */
    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            throw new NullPointerException("Analytics module was not initialized");
        }
        return instance;
    }

    //region Helpers

    @NonNull
    public final AnalyticsEvent withInstanceParams(@NonNull AnalyticsEvent event,
                                                   @NonNull AuctionRequest auction) {
        // The instance section is derived from the auction's network model; the event is changed
        // in place and returned for chaining.
        event.instanceParams = toInstanceParams(auction.networkModel);
        return event;
    }

    /**
     * Builds a fresh AdRequestParams on each call; the placement type is converted from the
     * request's ad type through fromAdType.
     */
    @NonNull
    public final AdRequestParams buildAdRequestParams(@NonNull MediationRequest request) {
        return new AdRequestParams(
                request.j,
                request.r,

                AdRequestParams.PlacementType.fromAdType(request.i),
                request.h);
    }
    //endregion

    //region Public API

    public void setFallbackProvider(FallbackProvider fallbackProvider) {
        // A ConfigException is caught and only logged, so setup continues without the provider
        // being set.
        try {
            eventSink.config.setFallbackProvider(fallbackProvider);
        } catch (FallbackConfig.ConfigException e) {
            Logger.error("The analytics events fallback provider cannot be set - default values will be used");
        }
    }

    /**
     * The auction timeout is stored as a boxed Integer, so a null from the placement config is
     * written as a null extra rather than skipped.
     */
    public void trackAuctionRequest(@NonNull AuctionResult result) {
        AnalyticsEvent event = eventFactory.create(2251, 2);
        event.adRequestParams = buildAdRequestParams(result.mediationRequest);
        // There is no single network here, so the record holds the ad unit id and two nulls.
        event.instanceParams = new EventRecord(result.getAdUnitId(), null, null);
        Integer auctionTimeout = result.placement.getConfig().getAuctionTimeout();
        event.extras.put("auction_timeout", auctionTimeout);
        eventSink.dispatch(event);
    }

    public void trackRefreshRequest(
            @NonNull MediationRequest request) {
        // The event carries only the ad-request section and the refresh interval; no instance
        // section is set.
        AnalyticsEvent event = eventFactory.create(2430, 1);
        event.adRequestParams = buildAdRequestParams(request);
        Integer refreshInterval = request.q;
        event.extras.put("refresh_interval", refreshInterval);
        eventSink.dispatch(event);
    }

    /**
     * Changes the given event in place and returns it, so callers can chain it or ignore the
     * result.
     */
    @NonNull
    public final AnalyticsEvent withNetworkParams(@NonNull AnalyticsEvent event,
                                                  @NonNull AuctionResult result) {
        event.adRequestParams = buildAdRequestParams(result.mediationRequest);
        // With a fill, the filled network is described. Otherwise the record holds the ad unit
        // id, as in trackAuctionRequest.
        if (result.hasFill()) {
            event.instanceParams = toInstanceParams(result.fill.getNetwork());
        } else {
            event.instanceParams = new EventRecord(result.getAdUnitId(), null, null);
        }
        return event;
    }

    /**
     * Same shape as withNetworkParams, but the caller picks the network model; a null model falls
     * back to a record holding only the ad unit id.
     */
    @NonNull
    public final AnalyticsEvent withModelParams(@NonNull AnalyticsEvent event,
                                                @Nullable NetworkModel networkModel,
                                                @NonNull AuctionResult result) {
        event.adRequestParams = buildAdRequestParams(result.mediationRequest);
        if (networkModel != null) {
            event.instanceParams = toInstanceParams(networkModel);
        } else {
            event.instanceParams = new EventRecord(result.getAdUnitId(), null, null);
        }
        return event;
    }

    public void trackCacheMiss(@NonNull Constants.AdType adType,
                               int mediationVersion,
                               @Nullable AuctionResult result) {
        AnalyticsEvent event = eventFactory.create(2300, 1);
        // With no auction result, the ad-request section is built from the ad type and mediation
        // version alone, with null for the first two arguments.
        if (result != null) {
            event.adRequestParams = buildAdRequestParams(result.mediationRequest);
        } else {
            event.adRequestParams = new AdRequestParams(
                    null,
                    null,

                    AdRequestParams.PlacementType.fromAdType(adType),
                    mediationVersion);
        }
        eventSink.dispatch(event);
    }

    public void trackFetchError(@Nullable NetworkModel networkModel,
                                @NonNull AuctionResult result,
                                @NonNull String errorMessage) {
        AnalyticsEvent event = eventFactory.create(2261, 1);
        // Goes through withModelParams, so a null model still yields an instance section keyed by
        // the auction's ad unit id.
        withModelParams(event, networkModel, result);
        event.extras.put("error_message", errorMessage);
        eventSink.dispatch(event);
    }

    public void trackFetchFailure(@NonNull NetworkModel networkModel,
                                  @NonNull AuctionResult result,
                                  long latency,
                                  @NonNull String errorMessage) {
        AnalyticsEvent event = eventFactory.create(2264, 1);
        // Latency and error message go into extras next to the sections set by withModelParams.
        withModelParams(event, networkModel, result);
        event.extras.put("latency", latency);
        event.extras.put("error_message", errorMessage);
        eventSink.dispatch(event);
    }

    public void trackRequestLatency(@NonNull MediationRequest request,
                                    @NonNull AuctionRequest auction,
                                    long latency) {
        AnalyticsEvent event = eventFactory.create(2231, 1);
        // Instance params come from the auction's network model, while the ad-request section
        // comes from the separately passed request instead of an auction result.
        withInstanceParams(event, auction);
        event.adRequestParams = buildAdRequestParams(request);
        event.extras.put("latency", latency);
        eventSink.dispatch(event);
    }

    @NonNull
    public final AnalyticsEvent withAgeAndLatency(@NonNull AnalyticsEvent event,
                                                  @NonNull AuctionResult result,
                                                  long latency,
                                                  long age) {
        // Age and latency are added after withNetworkParams, so both extras sit beside the
        // fill-based or ad-unit-based instance section.
        withNetworkParams(event, result);
        event.extras.put("age", age);
        event.extras.put("latency", latency);
        return event;
    }

    /**
     * The second argument is the model's first-letter field with _bidder appended when b() returns
     * true, so a name X becomes X_bidder; the placement id is passed last.
     */
    @NonNull
    public final EventRecord toInstanceParams(@NonNull NetworkModel networkModel) {
        return new EventRecord(
                networkModel.h,

                networkModel.a +
                        (networkModel.b() ? "_bidder" : ""),

                networkModel.getPlacementId());
    }

    //endregion

    private void addCommonParams(AnalyticsEvent event) {
        // Everything is added to a copy, so the caller's event is left unchanged. Its ad-request
        // and instance params are carried over; plugin params come only from the framework below.
        AnalyticsEvent allParams = new AnalyticsEvent(event);
        allParams.adRequestParams = event.adRequestParams;
        allParams.instanceParams = event.instanceParams;
        // One key variable is reused for every field name below; each value is put under the key
        // assigned just before it.
        String key;

        // On any other device no amazon_device_id key is written.
        if (AdapterUtils.isAmazonDevice()) {
            key = "amazon_device_id";
            String amazonId = AdapterUtils.getAmazonAdvertisingId(appInfo.context);
            allParams.extras.put(key, amazonId);
        }

        key = "auto_requesting_enabled";
        // Only the lowest bit is tested: a value of 2 gives 2 & 1 = 0 and so true, while 3 gives 1
        // and so false.
        Boolean isAutoAdRequestingEnabled = (FairBid.config.b & 1) == 0;
        allParams.extras.put(key, isAutoAdRequestingEnabled);

        key = "app_id";
        String appId = FairBid.config.a;
        allParams.extras.put(key, appId);

        key = "app_name";
        String appName = AdapterUtils.getAppName(appInfo.context);
        allParams.extras.put(key, appName);

        key = "app_version";
        Context context = appInfo.context;
        int versionCode;
        try {
            // If the package lookup throws, the error is traced and versionCode falls back to 0,
            // so app_version becomes the string 0.
            versionCode = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Logger.trace(e);
            versionCode = 0;
        }
        String appVersion = String.valueOf(versionCode);
        allParams.extras.put(key, appVersion);

        key = "bundle_id";
        String bundleId = AdapterUtils.getBundleId(appInfo.context);
        allParams.extras.put(key, bundleId);

        key = "country_code";
        String countryCode = AdapterUtils.getCountryCode(appInfo.context);
        allParams.extras.put(key, countryCode);

        key = "device_model";
        String deviceModel = Build.MODEL;
        allParams.extras.put(key, deviceModel);

        key = "device_type";
        // Written as the string tablet or phone, never left out.
        String deviceType = AdapterUtils.isTablet(appInfo.context) ? "tablet" : "phone";
        allParams.extras.put(key, deviceType);

        key = "gow_sdk_integrated";
        // Written as false on every event.
        Boolean gow_sdk_integrated = false;
        allParams.extras.put(key, gow_sdk_integrated);

        key = "language_code";
        Locale locale = AdapterUtils.getLocale(appInfo.context);
        // With no locale the language_code key is absent; otherwise the language is lower-cased
        // with Locale.US so the result does not depend on the device locale.
        if (locale != null) {
            String languageCode = locale.getLanguage().toLowerCase(Locale.US);
            allParams.extras.put(key, languageCode);
        }

        key = "os_name";
        String osName = "android";
        allParams.extras.put(key, osName);

        key = "os_version";
        String OSVersion = Build.VERSION.RELEASE;
        allParams.extras.put(key, OSVersion);

        key = "renderer_version";
        String renderer_version = MarketplaceBridge.getVersion();
        allParams.extras.put(key, renderer_version);

        key = "sdk_version";
        // A fixed string here, unlike renderer_version, which is asked of MarketplaceBridge at
        // each call.
        String sdkVersion = "3.2.0";
        allParams.extras.put(key, sdkVersion);

        key = "user_id";
        String userId = UserInfo.getRawUserId();
        // user_id is added only when a raw user id exists.
        if (userId != null) {
            allParams.extras.put(key, userId);
        }

        try {
            // Blocks the calling thread for up to five seconds; on a timeout or execution failure
            // both AAID and advertising_tracking_enabled are left out and the event still goes
            // out.
            boolean isAdvertisingIdAvailable = AdapterUtils.isAdvertisingIdAvailable(appInfo.context)
                    .get(5, TimeUnit.SECONDS);

            if (isAdvertisingIdAvailable) {
                key = "AAID";
                String aaid = AdapterUtils.getAdvertisingId(appInfo.context);
                allParams.extras.put(key, aaid);

                key = "advertising_tracking_enabled";
                Boolean adLimit = AdapterUtils.isLimitAdTrackingEnabled(appInfo.context);
                // The stored flag is the opposite of the limit setting: a limit-ad-tracking value
                // of true is written as false.
                adLimit = adLimit == false; // invert
                allParams.extras.put(key, adLimit);
            }
        } catch (ExecutionException ignore) {
        } catch (InterruptedException ignore) {
            // Restores the interrupt flag that the wait cleared, so code further up the stack can
            // still see the interruption.
            Thread.currentThread().interrupt();
        } catch (TimeoutException ignore) {
        }

        String frameworkName = Framework.framework;
        // Plugin params are set only when a framework name exists; a name missing from byName
        // throws IllegalArgumentException here, so no event is dispatched.
        if (frameworkName != null) {
            PluginParams.PluginFramework framework = PluginParams.PluginFramework.byName
                    .get(frameworkName);
            if (framework == null) {
                throw new IllegalArgumentException(frameworkName);
            }

            String frameworkVersion = Framework.frameworkVersion;
            String pluginVersion = Framework.pluginVersion;
            if (pluginVersion == null) {
                // A missing plugin version is written as unknown rather than null.
                pluginVersion = "unknown";
            }
            allParams.pluginParams = new PluginParams(framework, frameworkVersion, pluginVersion);
        }

        // The copy is dispatched, so the caller's event never receives these common fields.
        eventSink.dispatch(allParams);
    }

    /**
     * Static entry point to the private addCommonParams for a given tracker.
     */
    public static void addCommonParamsFor(final AnalyticsTracker tracker, final AnalyticsEvent event) {
        tracker.addCommonParams(event);
    }
}
