/*
 * Runs one exchange auction for a placement and produces its outcome in resultFuture. startAuction
 * first arms a timeout on resultFuture. It then builds a JSON body from user, privacy, device,
 * location, unit and mediation-bid data, posts it to the exchange, and blocks until the reply
 * arrives or the remaining time runs out. handleResponse reads the reply's type from a header and
 * validates it. It then either returns the local waterfall fill (TMN) or builds fetch and display
 * options and starts a NetworkRequestTask, through processProgrammaticResponse for PMN or directly
 * for FMP. The timeout listener, the failure branches here and FetchCallback all try to complete
 * the shared resultFuture, and startAuction must set startTimeMillis before getRemainingMillis is
 * meaningful.
 */
package app.auction.agent;

import sdk.mediation.internal.common.Utils;
import mediation.adapters.MarketplaceAdapter;
import app.mediation.response.Waterfall;
import app.mediation.response.WaterfallResult;
import app.mediation.response.AdUnit;
import app.mediation.response.Placement;
import sdk.mediation.internal.tracking.TrackingUrls;
import sdk.mediation.internal.concurrency.futures.FutureTimeouts;
import app.mediation.analytics.AnalyticsEvent;
import app.mediation.analytics.AnalyticsTracker;
import app.events.model.EventRecord;
import sdk.mediation.internal.network.listeners.TimeoutListener;
import app.mediation.params.TrackingUtils;
import sdk.mediation.internal.exchange.ExchangeAd;

import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.http.FairBidHttpUtils;
import com.fyber.fairbid.http.connection.HttpClient;
import com.fyber.fairbid.http.requests.DefaultUserAgentProvider;
import com.fyber.fairbid.http.requests.JsonPostBodyProvider;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.PMNNetworkAdapter;
import com.fyber.fairbid.mediation.pmn.PMNNetworkInfo;
import com.fyber.fairbid.sdk.ads.PMNAd;
import com.fyber.fairbid.user.Gender;
import com.fyber.fairbid.user.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuctionRequest {
    /**
     * When true, the request body is forced to ask for a demand test ad, on top of the
     * system-property switch checked while building request_params.
     */
    public final boolean testAd;
    public final long timeoutMillis;
    public final Waterfall waterfall;
    public final Placement placement;
    public final AdUnit unitConfig;
    public final Map<String, Object> exchangeData;
    public final AdapterPool adapterPool;
    /**
     * Single outcome of the auction; startAuction returns it possibly still pending, and the
     * timeout listener, the failure branches here and FetchCallback each try to complete it.
     */
    public final SettableFuture<NetworkResult> resultFuture = new SettableFuture<>();
    public final RequestLogger logger;
    public final ContextReference contextReference;
    public final Utils.Clock clock;
    public final ScheduledExecutorService executor;
    public final PauseSignal pauseSignal;
    /**
     * Wall-clock time set at the start of startAuction; the auction timeout and getRemainingMillis
     * are both measured from it, so it is zero until then.
     */
    public long startTimeMillis;
    /**
     * Written by markEndTime once resultFuture completes, whether with a value or an exception.
     */
    public long endTimeMillis;

    public AuctionRequest(
            boolean testAd,
            long timeoutMillis,
            Waterfall waterfall,
            @NonNull Placement placement,
            AdUnit unitConfig,
            Map<String, Object> exchangeData,
            AdapterPool adapterPool,
            PauseSignal pauseSignal,
            ScheduledExecutorService executor,
            ContextReference contextReference,
            Utils.Clock clock) {
        this.testAd = testAd;
        this.timeoutMillis = timeoutMillis;
        this.waterfall = waterfall;
        this.placement = placement;
        this.unitConfig = unitConfig;
        this.exchangeData = exchangeData;
        this.adapterPool = adapterPool;
        this.pauseSignal = pauseSignal;
        this.executor = executor;
        this.contextReference = contextReference;
        this.clock = clock;
        // The logger keeps a reference to this request and is built from the placement's name and
        // ad type, which is why placement must not be null.
        this.logger = new RequestLogger(placement.name, placement.adType, this);
    }

    /**
     * Runs on the caller's thread and blocks it for up to the remaining timeout while waiting for
     * the exchange reply; the returned future may complete later, once a network fetch started
     * from handleResponse reports back.
     */
    public SettableFuture<NetworkResult> startAuction(@NonNull WaterfallResult waterfallResult) {
        // Registered first so the end time is recorded however the future ends, including through
        // the timeout path.
        resultFuture.addListener(this::markEndTime, executor);
        Logger.debug(logger.log("go"));

        startTimeMillis = System.currentTimeMillis();
        // Example: start 10000 with timeoutMillis 3000 gives a deadline of 13000; if 2 ms have
        // passed since start, millis is 2998.
        long timeoutAtMillis = startTimeMillis + timeoutMillis;
        long millis = timeoutAtMillis - System.currentTimeMillis();
        logger.logFormat("setting timeout for %d millis", millis);

        // The listener receives a throwable when the timed wrapper fails, and onAuctionTimeout
        // acts only in that case by failing resultFuture.
        FutureTimeouts.withTimeout(resultFuture, executor, millis, TimeUnit.MILLISECONDS)
                .addListener(
                        ((networkResult, throwable) ->
                                onAuctionTimeout(waterfallResult, networkResult, throwable)),
                        executor
                );

        List<PMNNetworkInfo> programmaticNetworks = new ArrayList<>();

        // Collects PMN info for each fallback instance whose adapter supports it; instances with
        // no adapter are skipped silently, while adapters that are not PMN adapters are only
        // logged.
        for (NetworkModel instance : waterfall.fallbackModels) {
            NetworkAdapter adapter = adapterPool.a(instance.a);

            if (adapter == null) {
                continue;
            }

            if (adapter instanceof PMNNetworkAdapter) {
                PMNNetworkInfo pmnNetworkInfo = ((PMNNetworkAdapter) adapter).getPMNNetworkInfo(instance, placement.adType);

                // A PMN adapter may return no info for this ad type, in which case the instance is
                // left out of programmaticNetworks.
                if (pmnNetworkInfo != null) {
                    programmaticNetworks.add(pmnNetworkInfo);
                }
            } else {
                Logger.debug(logger.log(
                        "NetworkModel[ " +
                                instance.a +
                                "] is defined as PMN, but does not support it!"
                ));
            }
        }

        // The cast assumes the pool holds a MarketplaceAdapter under the marketplace canonical
        // name; its bridge supplies the auction parameters here and the user agent later.
        MarketplaceAdapter marketplaceAdapter = (MarketplaceAdapter) adapterPool.a(Network.FYBERMARKETPLACE.getCanonicalName());
        com.fyber.marketplace.fairbid.a.b auctionParameters = marketplaceAdapter.marketplaceBridge.getAuctionParameters();

        // params.params is the JSON body filled by the sections below; each section has its own
        // try, so a JSON failure drops only that section and the request still goes out.
        AuctionParams params = new AuctionParams(auctionParameters);

        JSONObject clientParams = new JSONObject();
        try {
            Integer age = UserInfo.getAgeFromBirthdate();
            // An unknown birthdate or a negative age is left out of the body rather than sent.
            if (age != null && age.intValue() >= 0) {
                clientParams.put("age", age);
            }
            Gender gender = UserInfo.getGender();
            // Any other gender value, including null, omits the key.
            if (gender == Gender.MALE || gender == Gender.FEMALE) {
                clientParams.put("gender", gender.code);
            }
            // A non-empty system property adds distributor_id; when the property is unset or empty
            // the key is absent.
            String distributorId = System.getProperty("fairbid.exchange.testEnvironmentConfiguration.portal");
            if (!TextUtils.isEmpty(distributorId)) {
                clientParams.put("distributor_id", distributorId);
            }
            clientParams.put("bundle_id", params.deviceInfo.getBundleId());
            clientParams.put("android_advertising_id", params.deviceInfo.getAdvertisingId());

            JSONObject privacy = new JSONObject();
            // The privacy block rereads the stored consent values from the app's privacy shared
            // preferences each time a request is built.
            SharedPreferences preferences = contextReference.getApp().getSharedPreferences("fairbid.privacy", 0);
            // Consent is true only when the stored int is exactly 1; a missing entry defaults to
            // -1 and is sent as false, as is a stored 0.
            privacy.put("gdpr_privacy_consent", preferences.getInt("gdpr_consent", -1) == 1);
            // Consent strings are only included when stored; absent keys are omitted rather than
            // sent as null.
            String gdprConsentString = preferences.getString("gdpr_consent_string", null);
            if (gdprConsentString != null) {
                privacy.put("gdpr_consent_string", gdprConsentString);
            }
            String usPrivacyString = preferences.getString("iab_us_privacy_string", null);
            if (usPrivacyString != null) {
                privacy.put("us_privacy", usPrivacyString);
            }
            // booleanValue is called on the returned Boolean, so device info must report a
            // non-null limit-tracking flag here.
            privacy.put("do_not_track", params.deviceInfo.isLimitTrackingEnabled().booleanValue());
            clientParams.put("privacy", privacy);

            String rawUserId = UserInfo.getRawUserId();
            if (!TextUtils.isEmpty(rawUserId)) {
                clientParams.put("publisher_supplied_user_id", rawUserId);
            }
            // client_params is attached only if every put above succeeded; a JSONException leaves
            // the whole block out.
            params.params.put("client_params", clientParams);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting client params to json", e);
        }

        JSONObject sdkParams = new JSONObject();
        try {
            // Each capability list becomes a JSON array only when present; a null list omits its
            // key instead of sending an empty array.
            List<Integer> supportedApis = params.auctionParameters.getSupportedApis();
            if (supportedApis != null) {
                JSONArray array = new JSONArray();
                for (Integer api : supportedApis) {
                    array.put(api);
                }
                sdkParams.put("api", array);
            }
            List<Integer> supportedProtocols = params.auctionParameters.getSupportedProtocols();
            if (supportedProtocols != null) {
                JSONArray array = new JSONArray();
                for (Integer protocol : supportedProtocols) {
                    array.put(protocol);
                }
                sdkParams.put("protocols", array);
            }
            List<String> supportedMimes = params.auctionParameters.getSupportedMimes();
            if (supportedMimes != null) {
                JSONArray array = new JSONArray();
                for (String mime : supportedMimes) {
                    array.put(mime);
                }
                sdkParams.put("mimes", array);
            }
            params.params.put("sdk_params", sdkParams);
        } catch (JSONException | NumberFormatException e) {
            Logger.error("ExchangeRequestParams - Error when converting sdk params to json", e);
        }

        JSONObject deviceParams = new JSONObject();
        try {
            deviceParams.put("height", params.deviceInfo.getHeight());
            deviceParams.put("width", params.deviceInfo.getWidth());
            deviceParams.put("language", params.deviceInfo.getLanguage());
            deviceParams.put("device_model", params.deviceInfo.getDeviceModel());
            // input_languages follows the same rule and is added only when the list is non-null.
            List<String> inputLanguages = params.deviceInfo.getInputLanguages();
            if (inputLanguages != null) {
                JSONArray array = new JSONArray();
                for (String language : inputLanguages) {
                    array.put(language);
                }
                deviceParams.put("input_languages", array);
            }
            params.params.put("device_params", deviceParams);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting device params to json", e);
        }

        JSONObject locationParams = new JSONObject();
        try {
            // Location values go in as returned; org.json's put with a null value removes the key,
            // so missing values simply do not appear.
            locationParams.put("mobile_country_code", params.deviceInfo.getMobileCountryCode());
            locationParams.put("mobile_network_code", params.deviceInfo.getMobileNetworkCode());
            locationParams.put("network", params.deviceInfo.getNetwork());
            locationParams.put("latitude_longitude", params.deviceInfo.getLatitudeLongitude());
            locationParams.put("vertical_accuracy", params.deviceInfo.getVerticalAccuracy());
            locationParams.put("horizontal_accuracy", params.deviceInfo.getHorizontalAccuracy());
            locationParams.put("time_accuracy", params.deviceInfo.getTimeAccuracy());
            locationParams.put("carrier", params.deviceInfo.getCarrier());
            params.params.put("location_params", locationParams);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting location params to json", e);
        }

        JSONObject requestParams = new JSONObject();
        try {
            // A system property equal to PMN_ENABLED marks the request as a demand test ad,
            // independently of testAd.
            if (TextUtils.equals(System.getProperty("fairbid.exchange.testEnvironmentConfiguration.pmnTestMode"),
                    "PMN_ENABLED")) {
                requestParams.put("demand_test_ad", true);
            }
            requestParams.put("version", "2.2.0-fairbid-3.2.0");
            // Sent as 1 when cleartext traffic is not permitted and 0 when it is.
            requestParams.put("secure", !FairBidHttpUtils.isCleartextPermitted() ? 1 : 0);
            requestParams.put("supported_types_bitwise", params.auctionParameters.getSupportedTypesBitwise());
            params.params.put("request_params", requestParams);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting client params to json", e);
        }

        JSONObject unitParams = new JSONObject();
        try {
            unitParams.put("app_version", params.deviceInfo.getAppVersion());
            unitParams.put("placement_id", placement.id);
            unitParams.put("unit_id", unitConfig.id);
            params.params.put("unit_params", unitParams);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting unit params to json", e);
        }

        JSONObject auctionData = new JSONObject();
        try {
            // mediation_bids come from the local waterfall result, and pmn_bids from the fallback
            // models plus the PMN info collected above.
            auctionData.put("mediation_bids", params.getMediationBids(waterfallResult));
            auctionData.put("pmn_bids", params.getPmnBids(waterfall.fallbackModels, programmaticNetworks));
            // The caller's exchange map is wrapped into its own JSON object under exchange_data.
            auctionData.put("exchange_data", new JSONObject(exchangeData));
            params.params.put("mediation_auction_data", auctionData);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting mediation auction data to json", e);
        }

        // With testAd set, demand_test_ad is written into request_params as well.
        if (testAd) {
            try {
                JSONObject testRequestParams = (JSONObject) params.params.get("request_params");
                if (testRequestParams == null) {
                    testRequestParams = new JSONObject();
                }
                testRequestParams.put("demand_test_ad", true);
                params.params.put("request_params", testRequestParams);
            } catch (JSONException e) {
                Logger.error("ExchangeRequestParams - Error when converting request params to json", e);
            }
        }

        SettableFuture<ExchangeResponse> future = new SettableFuture<>();
        ResponseCallback callback = new ResponseCallback(future);

        // The endpoint system property, when non-empty, overrides the unit's configured exchange
        // URL.
        String endpoint = System.getProperty("fairbid.exchange.endpoint");

        if (TextUtils.isEmpty(endpoint)) {
            endpoint = unitConfig.exchangeUrl;
        }

        Logger.debug("Requesting " + placement.adType.toString().toLowerCase(Locale.ENGLISH) + " from Fyber Marketplace - " + endpoint);

        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
        // The request analytics event is sent before the HTTP call, so it is recorded even if the
        // call later fails or times out.
        AnalyticsEvent analyticsEvent = analyticsTracker.eventFactory.create(2240, 1);
        analyticsEvent.adRequestParams = analyticsTracker.buildAdRequestParams(waterfallResult.mediationRequest);
        analyticsEvent.instanceParams = new EventRecord(waterfallResult.getAdUnitId(), null, null);
        analyticsTracker.eventSink.send(analyticsEvent);

        DefaultUserAgentProvider userAgentProvider = new DefaultUserAgentProvider(
            marketplaceAdapter.marketplaceBridge
        );

        // The call runs on the executor; ResponseCallback was built around future, and its
        // statusCode and body fields are read in the failure branch below.
        HttpClient.createHttpConnectionBuilder(endpoint)
                .withResponseHandler(callback)
                .withPostBodyProvider(new JsonPostBodyProvider(params.params))
                .withUserAgentProvider(userAgentProvider)
                .build()
                .trigger(executor);

        ExchangeResponse apiResponse;
        try {
            // Waits only for the part of the auction budget that is left; e.g. with a 3000 ms
            // budget and 400 ms already spent it waits at most 2600 ms.
            apiResponse = future.get(getRemainingMillis(), TimeUnit.MILLISECONDS);
            // A null reply leaves resultFuture untouched here; it can still be completed by the
            // timeout listener.
            if (apiResponse != null) {
                logger.logFormat("Request success - returned response - %s", apiResponse.body.toString());
                handleResponse(apiResponse, waterfallResult);
            }
        } catch (TimeoutException e) {
            Logger.debug(logger.log("Auction request timed out"));
            // setException's result gates the analytics, so if onAuctionTimeout already failed
            // resultFuture the request is not tracked a second time.
            if (resultFuture.setException(e)) {
                AnalyticsTracker.getInstance().trackAuctionRequest(waterfallResult);
            }
        } catch (InterruptedException | ExecutionException e) {
            logger.logFormat("Auction - exception performing the request %s", e.getLocalizedMessage());

            // A 204 status is logged as a no fill before resultFuture is failed.
            boolean noFill = (callback.statusCode == 204);

            if (noFill) {
                Logger.automation("Auction finished with no fill for " + waterfallResult.placement.adType);
            }

            if (resultFuture.setException(e)) {
                // The failure event is skipped for a 2xx status with no body; e.g. status 204 with
                // a null body sends nothing, while status 500 sends an event carrying status_code
                // 500.
                if (!((callback.statusCode >= 200 && callback.statusCode < 300) && callback.body == null)) {
                    analyticsTracker = AnalyticsTracker.getInstance();
                    analyticsEvent = analyticsTracker.eventFactory.create(2252, 1);
                    analyticsEvent.adRequestParams = analyticsTracker.buildAdRequestParams(waterfallResult.mediationRequest);
                    analyticsEvent.extras.put("status_code", callback.statusCode);
                    analyticsEvent.instanceParams = new EventRecord(waterfallResult.getAdUnitId(), null, null);
                    analyticsTracker.eventSink.send(analyticsEvent);
                }
            }
        } catch (JSONException e) {
            // JSONException arrives here from handleResponse, including its explicit throws for a
            // missing markup or pmn key and a rethrown PMNAd parse error.
            logger.logFormat("Error parsing the response - %s", e.getLocalizedMessage());
            resultFuture.setException(e);
        }

        // May still be pending when returned, because a started network fetch completes it later
        // through FetchCallback.
        return resultFuture;
    }

    /**
     * Completes resultFuture directly on validation failures and TMN replies, and otherwise starts
     * a network fetch whose callback completes it; malformed markup or pmn data throws
     * JSONException so startAuction's catch fails the auction instead.
     */
    public final void handleResponse(@NonNull ExchangeResponse apiResponse,
                                     @NonNull WaterfallResult waterfallResult
    ) throws JSONException {
        JSONObject response = apiResponse.body;
        Map<String, String> headers = apiResponse.headers;

        Integer code = null;
        // The ad-type header decides the response type; e.g. "8" gives FMP, "11" PMN and "14" TMN,
        // while "3", a missing header or a non-numeric value such as "x" ends as UNKNOWN.
        String adTypeStr = headers.get("X-IA-Ad-Type");
        if (!TextUtils.isEmpty(adTypeStr)) {
            try {
                code = Integer.parseInt(adTypeStr);
            } catch (NumberFormatException ignored) {
            }
        }

        AuctionResponse.ResponseType type;
        if (code == null) {
            type = AuctionResponse.ResponseType.UNKNOWN;
        } else {
            switch (code) {
                case 4:
                case 6:
                case 8:
                    type = AuctionResponse.ResponseType.FMP;
                    break;
                case 11:
                    type = AuctionResponse.ResponseType.PMN;
                    break;

                case 14:
                    type = AuctionResponse.ResponseType.TMN;
                    break;

                default: type = AuctionResponse.ResponseType.UNKNOWN;
            }
        }

        TrackingUrls trackingUrls;

        // Only FMP mixes sources: the completion URL alone is read from the body, and the result
        // is a new object, never TrackingUrls.EMPTY itself.
        if (type == AuctionResponse.ResponseType.FMP) {
            // impression and click urls stay empty
            TrackingUrls base = TrackingUrls.EMPTY;
            // the completion url comes from the response
            String completionUrl = TrackingUrls.fromJson(response).completionUrl;

            trackingUrls = new TrackingUrls(
                    base.impressionUrl,
                    base.clickUrl,
                    completionUrl
            );
        } else {
            // for TMN and PMN, we get them all from the response
            trackingUrls = TrackingUrls.fromJson(response);
        }

        String sessionId = headers.get("X-IA-Session");
        JSONObject auction = Utils.getJsonObject(response, "auction");
        // A missing pricing_value is treated as 0.
        double pricingValue = auction.optDouble("pricing_value", 0);

        AuctionResponse result;

        // TMN replies carry only session, tracking URLs and price; the other branches also parse
        // ad, markup, auction and mediation_fallback.
        if (type == AuctionResponse.ResponseType.TMN) {
            result = new AuctionResponse(
                    sessionId,
                    trackingUrls,
                    pricingValue,
                    type
            );
        } else {
            boolean hasAd = response.has("ad");
            JSONObject auctionData = response.optJSONObject("auction");
            JSONObject mediationFallback = response.optJSONObject("mediation_fallback");
            TrackingUrls mediationFallbackTrackingUrls = null;
            if (mediationFallback != null) {
                mediationFallbackTrackingUrls = TrackingUrls.fromJson(mediationFallback);
            }

            // A missing or non-object "ad" leaves an empty object, so markup then reads as null
            // and the reply later fails validation with a JSONException.
            JSONObject ad = new JSONObject();
            if (response.has("ad")) {
                try {
                    ad = response.getJSONObject("ad");
                } catch (JSONException ignored) {
                }
            }
            // The null fallback keeps a missing markup as null, which validation treats as fatal
            // for FMP and PMN.
            String markup = ad.optString("markup", null);

            if (type == AuctionResponse.ResponseType.FMP) {
                // FMP metadata such as advertiser domain, creative, campaign and demand source
                // comes from response headers rather than the body.
                String advertiserDomain = headers.get("X-IA-Adomain");
                String creativeId = headers.get("X-IA-Creative-ID");
                String campaignId = headers.get("X-IA-Campaign-ID");
                String demandSource = headers.get("X-IA-AdNetwork");
                result = new AuctionResponse(
                        sessionId,
                        trackingUrls,
                        advertiserDomain,
                        creativeId,
                        campaignId,
                        demandSource,
                        pricingValue,
                        hasAd,
                        auctionData,
                        type,
                        mediationFallbackTrackingUrls,
                        markup
                );
            } else if (type == AuctionResponse.ResponseType.PMN) {
                // As with "ad", a missing or malformed "pmn" value falls back to an empty object.
                JSONObject pmn = new JSONObject();
                if (response.has("pmn")) {
                    try {
                        pmn = response.getJSONObject("pmn");
                    } catch (JSONException ignored) {
                    }
                }
                result = new AuctionResponse(
                        sessionId,
                        trackingUrls,
                        pmn,
                        pricingValue,
                        hasAd,
                        auctionData,
                        type,
                        mediationFallbackTrackingUrls,
                        markup
                );
            } else {
                // Reached only when the header type was UNKNOWN.
                result = new AuctionResponse();
            }
        }

        AuctionResponse.ValidationResult validationResult;

        // Validation outcomes differ: an error fails resultFuture with its message and returns,
        // while a missing markup or pmn key throws a JSONException that startAuction turns into
        // the failure.
        switch (result.type) {
            case TMN:
                // A TMN reply must carry both impression and click URLs; the completion URL is not
                // checked.
                if (TextUtils.isEmpty(result.trackingUrls.impressionUrl)) {
                    validationResult = new AuctionResponse.ValidationError("Missing tracking impression url");
                } else if (TextUtils.isEmpty(result.trackingUrls.clickUrl)) {
                    validationResult = new AuctionResponse.ValidationError("Missing tracking click url");
                } else {
                    validationResult = new AuctionResponse.ValidationSuccess();
                }
                break;

            case FMP:
            case PMN:
                // Checks run in order, so a reply lacking both markup and auction reports only the
                // missing markup.
                if (result.markup == null) {
                    throw new JSONException("Missing 'markup' key from the response");
                } else if (result.auction == null) {
                    validationResult = new AuctionResponse.ValidationError("Missing 'auction' key from the response");
                } else if (!result.hasAd) {
                    validationResult = new AuctionResponse.ValidationError("Missing 'ad' key from the response");
                } else if (result.type == AuctionResponse.ResponseType.PMN && result.pmn == null) {
                    throw new JSONException("Missing 'pmn' key from the response");
                } else {
                    validationResult = new AuctionResponse.ValidationSuccess();
                }
                break;

            case UNKNOWN:
                validationResult = new AuctionResponse.ValidationError("There was an error retrieving the ad type from the response");
                break;

            default:
                validationResult = new AuctionResponse.ValidationSuccess();
        }

        // On an invalid reply the method stops here and no fetch is started.
        if (!validationResult.isValid()) {
            resultFuture.setException(new Exception(validationResult.getMessage()));
            return;
        }

        // Identity comparison: only the shared EMPTY instance skips the log, and any other object,
        // even one with blank fields, is logged.
        if (TrackingUrls.EMPTY != result.trackingUrls) {
            String message = String.format("[%s] Tracking URLs: impression=%s click=%s completion=%s",
                    waterfallResult.placement.adType.name(),
                    result.trackingUrls.impressionUrl,
                    result.trackingUrls.clickUrl,
                    result.trackingUrls.completionUrl);
            Logger.automation(message);
        }

        // TMN: the local waterfall fill won the auction
        if (result.type == AuctionResponse.ResponseType.TMN) {
            // With a local fill, the exchange tracking URLs and the session id as impression id
            // are set on it before it is returned through resultFuture.
            if (waterfallResult.hasFill()) {
                NetworkResult networkResult = waterfallResult.fill;

                if (networkResult != null) {
                    networkResult.setTrackingUrls(result.trackingUrls);
                }

                if (networkResult != null) {
                    networkResult.setImpressionId(result.session);
                }

                Logger.automation("Auction finished with a TMN fill for " + waterfallResult.placement.adType);
                resultFuture.set(waterfallResult.fill);
            } else {
                // A TMN win without a local fill fails the auction rather than falling back to the
                // exchange ad.
                resultFuture.setException(new Exception("Auction replied with a TMN fill but there is no local TMN fill"));
            }
            return;
        }

        // Fallback tracking URLs and the session id are set on any local fill before the exchange
        // ad is fetched.
        if (result.mediationFallback != null) {
            NetworkResult networkResult = waterfallResult.fill;

            if (networkResult != null) {
                networkResult.setTrackingUrls(result.mediationFallback);
            }

            if (networkResult != null) {
                networkResult.setImpressionId(result.session);
            }
        }

        if (result.type == AuctionResponse.ResponseType.PMN) {
            try {
                PMNAd pmnAd = PMNAd.fromPmnDataResponse(
                    result.markup,
                    result.pmn,
                    result.pricingValue
                );

                processProgrammaticResponse(pmnAd, waterfallResult, result);

            } catch (JSONException e) {
                // The parse failure is tracked and then rethrown so startAuction fails
                // resultFuture.
                AnalyticsTracker.getInstance().trackFetchError(
                    null,
                    waterfallResult,
                    "There was a problem parsing the json for a programmatic response"
                );
                throw e;
            }

        } else if (result.type == AuctionResponse.ResponseType.FMP) {
            // The exchange ad is built from the full body and headers; its price feeds the
            // marketplace NetworkModel built below.
            ExchangeAd ad = new ExchangeAd(apiResponse.body, apiResponse.headers, result.pricingValue);
            double price = ad.price;

            NetworkModel networkModel = new NetworkModel(
                Network.FYBERMARKETPLACE.getCanonicalName(),
                -1,
                NetworkModel.a_2.FYBER_MARKET_PLACE,
                unitConfig.id,
                placement.name,
                Collections.emptyList(),
                Collections.emptyMap(),
                price,
                TrackingUtils.parseExtras(new JSONObject())
            );

            NetworkAdapter adapter = adapterPool.a(networkModel.a);

            // Without an adapter for the model, the auction fails at once.
            if (adapter == null) {
                resultFuture.setException(new Exception("Exchange adapter is missing"));
                return;
            }

            FetchOptions.a_2 fetchOptionsBuilder = new FetchOptions.a_2(networkModel.a, placement.adType);
            fetchOptionsBuilder.e = networkModel.getPlacementId();
            fetchOptionsBuilder.h = true;
            fetchOptionsBuilder.i = ad;
            fetchOptionsBuilder.b = placement;

            // Only the marketplace adapter gets a TimeoutListener bound to this waterfall's
            // request and result.
            if (adapter.getCanonicalName().equals(Network.FYBERMARKETPLACE.getCanonicalName())) {
                fetchOptionsBuilder.g_3 = new TimeoutListener(waterfall.mediationRequest, waterfallResult);
            }

            FetchOptions fo = new FetchOptions(fetchOptionsBuilder);

            DisplayOptions.a_2 displayOptionsBuilder = new DisplayOptions.a_2(placement.adType);
            displayOptionsBuilder.b = placement.name;
            displayOptionsBuilder.c = networkModel;
            DisplayOptions displayOptions = new DisplayOptions(displayOptionsBuilder);

            Logger.debug(logger.log("processExchangeResponse [" + displayOptions.getAdType() + "]"));

            // The demand source from the X-IA-AdNetwork header is passed on and ends up on the
            // NetworkResult built by FetchCallback.
            startNetworkRequest(adapter, networkModel, fo, displayOptions, waterfallResult, result, result.demandSource );
        }
    }

    /**
     * Listener for resultFuture; the result and throwable are ignored because only the completion
     * time matters.
     */
    private void markEndTime(NetworkResult networkResult, Throwable throwable) {
        endTimeMillis = System.currentTimeMillis();
    }

    /**
     * Does nothing when no throwable is passed; otherwise it fails resultFuture with a
     * TimeoutException and tracks the request only when setException reports that this call
     * completed the future.
     */
    private void onAuctionTimeout(@NonNull WaterfallResult waterfallResult, NetworkResult result, Throwable throwable) {
        if (throwable != null) {
            TimeoutException timeoutException = new TimeoutException("Auction timeout - " + throwable);

            if (resultFuture.setException(timeoutException)) {
                AnalyticsTracker.getInstance().trackAuctionRequest(waterfallResult);
            }
        }
    }

    /**
     * Resolves the PMN ad to an adapter and a waterfall model, then starts the fetch; each lookup
     * failure is tracked and fails resultFuture.
     */
    public final void processProgrammaticResponse(@NonNull PMNAd pmnAd,
                                                  WaterfallResult waterfallResult, AuctionResponse response) {
        Logger.debug(logger.log("processProgrammaticResponse called for : [" + pmnAd + "]"));

        // The ad's PMN id is used as the adapter key, so the exchange must return an id that the
        // adapter pool holds.
        String networkName = pmnAd.getPmnId();
        NetworkAdapter adapter = adapterPool.a(networkName);

        // instanceof is false for null too, so a missing adapter and one that is not a PMN adapter
        // both fail here.
        if (!(adapter instanceof PMNNetworkAdapter)) {
            AnalyticsTracker.getInstance().trackFetchError(
                null,
                waterfallResult,
                "The programmatic adapter could not be found"
            );
            String errorMessage = "processExchangeAdResponseProgrammatic cannot find PMN adapter for " + networkName;
            Logger.debug(logger.log(errorMessage));
            resultFuture.setException(new Exception(errorMessage));
            return;
        }

        final String adapterCanonicalName = adapter.getCanonicalName();

        // The first fallback model matching the adapter's canonical name is used, and later
        // matches are ignored.
        NetworkModel programmaticNetworkModel = null;
        // iterate through the programmatic networks
        for (NetworkModel instance : waterfall.fallbackModels) {
            if (adapterCanonicalName.equals(instance.a)) {
                programmaticNetworkModel = instance;
                break;
            }
        }

        if (programmaticNetworkModel != null) {
            PMNNetworkAdapter pmnNetworkAdapter = (PMNNetworkAdapter) adapter;
            PMNNetworkInfo pmnNetworkInfo = pmnNetworkAdapter.getPMNNetworkInfo(programmaticNetworkModel, placement.adType);

            // A null PMN info only records a fetch error; the fetch below still goes ahead,
            // without a placement id set on pmnAd.
            if (pmnNetworkInfo == null) {
                AnalyticsTracker.getInstance().trackFetchError(
                    programmaticNetworkModel,
                    waterfallResult,
                    "The programmatic network does not have a placement ID to request"
                );
            } else {
                pmnAd.setPlacementId(pmnNetworkInfo.c);

                AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
                AnalyticsEvent analyticsEvent = analyticsTracker.eventFactory.create(2260, 1);
                analyticsTracker.withModelParams(analyticsEvent, programmaticNetworkModel, waterfallResult);
                analyticsTracker.eventSink.send(analyticsEvent);
            }

            FetchOptions.a_2 fetchOptionsBuilder = new FetchOptions.a_2(programmaticNetworkModel.a, placement.adType);
            fetchOptionsBuilder.e = programmaticNetworkModel.getPlacementId();
            fetchOptionsBuilder.h = true;
            fetchOptionsBuilder.f = pmnAd;
            fetchOptionsBuilder.b = placement;
            FetchOptions fo = new FetchOptions(fetchOptionsBuilder);

            DisplayOptions.a_2 displayOptionsBuilder = new DisplayOptions.a_2(placement.adType);
            displayOptionsBuilder.b = placement.name;
            displayOptionsBuilder.c = programmaticNetworkModel;
            DisplayOptions displayOptions = new DisplayOptions(displayOptionsBuilder);

            Logger.debug(logger.log("processExchangeAdResponseProgrammatic success for network: " + networkName + " [" + displayOptions.getAdType() + "]"));
            // For PMN the demand source is the adapter's marketing name followed by " bidder".
            startNetworkRequest(adapter, programmaticNetworkModel, fo, displayOptions, waterfallResult, response, adapter.getMarketingName() + " bidder");
        } else {
            // The adapter exists, but no fallback model matches it, so there is no configuration
            // to fetch with.
            AnalyticsTracker.getInstance().trackFetchError(
                null,
                waterfallResult,
                "The waterfall doesn't contain this network as a programmatic one"
            );
            String message = "There was an issue retrieving the proper network configuration from the waterfall";
            Logger.debug(logger.log(message));
            resultFuture.setException(new Exception(message));
        }
    }

    /**
     * Wraps everything in a NetworkRequestTask and calls run() directly on the current thread
     * rather than submitting it to the executor; the task's fetch listener later completes
     * resultFuture.
     */
    public final void startNetworkRequest(@NonNull NetworkAdapter adapter,
                                          NetworkModel networkModel,
                                          @NonNull FetchOptions fo,
                                          DisplayOptions displayOptions,
                                          WaterfallResult waterfallResult,
                                          AuctionResponse auctionResponse,
                                          @Nullable String demandSource
    ) {
        Logger.debug(
                logger.log(
                        "startNetworkRequest called for adapter: " +
                                adapter.getCanonicalName() +
                                '[' +
                                fo.getAdType() +
                                ']'
                )
        );

        NetworkRequestTask task = new NetworkRequestTask(
                this,
                pauseSignal,
                executor,
                adapter,
                fo,
                networkModel,
                waterfallResult,
                displayOptions,
                auctionResponse,
                demandSource
        );

        task.run();
    }

    /**
     * Goes negative once the budget is spent; e.g. start 10000, timeout 3000 and now 13500 give
     * -500.
     */
    public final long getRemainingMillis() {
        return startTimeMillis + timeoutMillis - System.currentTimeMillis();
    }
}
