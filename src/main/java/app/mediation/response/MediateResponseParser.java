/*
 * Builds the SDK's mediation state from one JSON response and runs per-placement auctions against
 * that state. The constructor parses in a fixed order. Ad-type settings come first, then
 * per-network settings that fall back to them, then placements that use both. Last, a per-network
 * collection of placement ids feeds the adapter configurations. runAuction merges mediation
 * results into a WaterfallResult, may ask an AuctionAgent for a better fill, applies the
 * placement's fallback rule and completes a future whose listener sends analytics.
 * checkAdapterReadiness scans finished futures in auctionFutures and re-requests placements whose
 * filled adapter is no longer ready.
 */
package app.mediation.response;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.PMNNetworkAdapter;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

import sdk.core.internal.util.AdapterUtils;
import app.mediation.analytics.AnalyticsEvent;
import app.mediation.analytics.AnalyticsTracker;
import app.display.AdEvents;
import sdk.core.internal.config.placements.PlacementIds;
import sdk.core.internal.exchange.agent.AuctionAgent;
import sdk.core.internal.mediation.config.AdConfig;
import app.mediation.params.BannerConfiguration;
import app.mediation.params.ConfigNode;
import sdk.core.internal.mediation.config.EventsConfiguration;
import sdk.core.internal.mediation.config.FullscreenConfiguration;
import app.mediation.params.NetworkConfiguration;
import app.mediation.params.NetworkSettings;
import sdk.core.internal.mediation.response.auction.AuctionConfiguration;

/**
 * Parses the mediate response.
 */
public class MediateResponseParser {

    public final AdapterPool adapterPool;
    public final AuctionConfiguration auctionConfiguration;
    /**
     * Keyed by ad type and placement id; a ConcurrentHashMap lets checkAdapterReadiness remove
     * entries while iterating without a ConcurrentModificationException.
     */
    public final Map<Pair<Constants.AdType, Integer>, SettableFuture<WaterfallResult>> auctionFutures = new ConcurrentHashMap<>();
    public final ScheduledExecutorService executor;
    public final ContextReference contextReference;
    public final AdapterUtils.Clock clock;
    public List<AdapterConfiguration> adapterConfigurations;
    public Map<Integer, Placement> placements;
    public AdConfig sdkConfiguration;
    public NetworkConfiguration networkConfiguration;
    public Map<String, Object> exchangeData;
    public String reportActiveUserUrl;
    public long sessionBackgroundTimeout;

    public MediateResponseParser(@NonNull final JSONObject json, AdapterPool adapterPool, AuctionConfiguration auctionConfiguration, ScheduledExecutorService executor, ContextReference contextReference, AdapterUtils.Clock clock) {
        this.adapterPool = adapterPool;
        this.auctionConfiguration = auctionConfiguration;
        this.executor = executor;
        this.contextReference = contextReference;
        this.clock = clock;

        // A missing sdk_configuration becomes an empty object, so every section below is still
        // built from null sub-objects instead of being skipped.
        JSONObject sdkConfigurationJson = json.optJSONObject("sdk_configuration");
        final AdConfig adConfig = new AdConfig();
        if (sdkConfigurationJson == null) {
            sdkConfigurationJson = new JSONObject();
        }
        adConfig.values.put("interstitial", new FullscreenConfiguration(sdkConfigurationJson.optJSONObject("interstitial")));
        adConfig.values.put("rewarded", new FullscreenConfiguration(sdkConfigurationJson.optJSONObject("rewarded")));

        final JSONObject bannerJson = sdkConfigurationJson.optJSONObject("banner");
        final ConfigNode bannerConfiguration = new BannerConfiguration(bannerJson);
        if (bannerJson != null) {
            // The raw refresh_no_fill_limit value is copied as-is, only when a banner object
            // exists.
            bannerConfiguration.values.put("refresh_no_fill_limit", bannerJson.opt("refresh_no_fill_limit"));
        }
        adConfig.values.put("banner", bannerConfiguration);

        final JSONObject eventsJson = sdkConfigurationJson.optJSONObject("events");
        final ConfigNode eventsConfiguration = new EventsConfiguration();
        if (eventsJson != null) {
            eventsConfiguration.values.put("enabled", eventsJson.opt("enabled"));
            final JSONArray disabledEvents = eventsJson.optJSONArray("disabled_events");
            if (disabledEvents != null) {
                for (int i = 0; i < disabledEvents.length(); i++) {
                    // Each disabled event id becomes its decimal string key mapped to false, e.g.
                    // [12, 40] yields "12" and "40"; optInt turns a non-numeric entry into 0,
                    // giving "0".
                    eventsConfiguration.values.put(Integer.toString(disabledEvents.optInt(i)), false);
                }
            }
        }
        adConfig.values.put("events", eventsConfiguration);
        this.sdkConfiguration = adConfig;

        final JSONArray jsonNetworks = json.optJSONArray("networks");
        // Network settings receive sdkConfiguration, so it must already be assigned above.
        final NetworkConfiguration networks = new NetworkConfiguration(sdkConfiguration);
        if (jsonNetworks != null) {
            final int length = jsonNetworks.length();
            for (int i = 0; i < length; i++) {
                final JSONObject networkJson = jsonNetworks.optJSONObject(i);
                if (networkJson != null) {
                    final String name = networkJson.optString("name");
                    // Entries that are not objects or have an empty name are skipped entirely.
                    if (!TextUtils.isEmpty(name)) {
                        final NetworkSettings settings = NetworkSettings.fromJson(networkJson.optJSONObject("configuration"));
                        try {
                            // A failed fallback only logs; the settings are still stored without
                            // it.
                            settings.setFallback(sdkConfiguration);
                        } catch (ConfigNode.FallbackException e) {
                            Logger.format("Network %s will not have fallback to SDK configurations", name);
                        }
                        networks.values.put(name, settings);
                    }
                }
            }
        }
        this.networkConfiguration = networks;
        final JSONArray jsonPlacements = json.optJSONArray("placements");


        // Placements are parsed only after both configurations exist because ad units read their
        // timeouts and network settings from them.
        placements = Placement.parsePlacements(jsonPlacements, sdkConfiguration, networkConfiguration);

        final HashMap<String, PlacementIds> placementIdsByNetwork = new HashMap<>();

        // Walks every network model of every ad unit to collect placement ids per network, keyed
        // by model.a.
        for (final Placement placement : placements.values()) {
            for (final AdUnit adUnit : placement.adUnits) {
                for (final NetworkModel model : adUnit.networks) {
                    final String placementId = model.getPlacementId();
                    // Models with an empty placement id add nothing to any list.
                    if (!placementId.isEmpty()) {
                        PlacementIds networkIds = placementIdsByNetwork.get(model.a);
                        if (networkIds == null) {
                            networkIds = new PlacementIds();
                            placementIdsByNetwork.put(model.a, networkIds);
                        }

                        // Grouped by the ordinal of the placement's ad type
                        switch (placement.adType.ordinal()) {
                            // Ordinals other than 1, 2 and 3 match no case, so their ids land in
                            // no type list but can still reach pmnIds below.
                            case 1:
                                networkIds.interstitialIds.add(placementId);
                                break;
                            case 2:
                                networkIds.bannerIds.add(placementId);
                                break;
                            case 3:
                                networkIds.rewardedIds.add(placementId);
                                break;
                        }

                        // The PMN list is filled independently of the type switch, so one id can
                        // appear in both.
                        if (isPmnModel(model)) {
                            networkIds.pmnIds.add(placementId);
                        }
                    }
                }
            }
        }

        // Built from the raw networks array together with the id map, so it must follow the loop
        // above.
        adapterConfigurations = AdapterConfiguration.fromJsonArray(jsonNetworks, placementIdsByNetwork);
        exchangeData = AdapterUtils.jsonToMap(json.optJSONObject("exchange_data"));
        // The null fallback leaves the field null when the key is absent.
        reportActiveUserUrl = json.optString("report_active_user_url", null);
        // Defaults to 30 * 60 = 1800 when the response has no value.
        sessionBackgroundTimeout = json.optLong("session_background_timeout", 30 * 60);
    }

    /**
     * Returns a future that is completed from exactly one of two places: right away when the
     * primary ad unit has no exchange URL, or later from the auction listener.
     */
    @NonNull
    public final SettableFuture<WaterfallResult> runAuction(@NonNull Waterfall waterfall, @NonNull final Placement placement, @NonNull final List<NetworkResult> results, PauseSignal pauseSignal) {
        final SettableFuture<WaterfallResult> waterfallFuture = new SettableFuture<>();

        final WaterfallResult waterfallResult = new WaterfallResult(placement, waterfall.mediationRequest);

        // Every result is kept, but only the first winner becomes both mediationWinner and fill;
        // for [loss, winA, winB] the fill is winA.
        for (final NetworkResult result : results) {
            waterfallResult.results.add(result);
            if (result.isWinner() && waterfallResult.mediationWinner == null) {
                waterfallResult.mediationWinner = result;
                waterfallResult.fill = result;
            }
        }

        final AdUnit adUnit = placement.getPrimaryAdUnit();

        // The analytics listener is attached before the future can be completed, so both
        // completion paths report through trackMediationResult on the executor.
        waterfallFuture.addListener(
                (result, throwable) -> trackMediationResult(waterfallResult, result, throwable),
                executor);

        // A placement without ad units gets AdUnit.EMPTY here, and that URL decides whether an
        // auction runs.
        if (TextUtils.isEmpty(adUnit.exchangeUrl)) {
            Logger.debug("MediateResponseParser - Cannot run auction - returning mediation result right away");
            waterfallFuture.set(waterfallResult);
        } else {
            // The ad unit's auction timeout is multiplied by 1000, so 3 becomes 3000.
            final AuctionAgent auctionAgent = new AuctionAgent(false,
                    placement.getPrimaryAdUnit().getAuctionTimeout() * 1000,
                    waterfall,
                    placement,
                    adUnit,
                    exchangeData,
                    adapterPool,
                    pauseSignal,
                    executor,
                    contextReference,
                    clock);

            Logger.debug("MediateResponseParser - AuctionAgent created (" + auctionAgent + ") for placement - "
                    + placement.name + "(id: " + placement.id + ")");

            auctionAgent.startAuction(waterfallResult).addListener((networkResult, throwable) -> {
                // The agent's endTimeMillis is recorded as fetchStartTime in both the success and
                // the failure paths.
                waterfallResult.fetchStartTime = auctionAgent.endTimeMillis;

                // A successful auction fill replaces the mediation winner as the fill.
                if (networkResult != null && networkResult.getFetchResult().isSuccess()) {
                    Logger.debug("MediateResponseParser - Auction succeeded - " + networkResult);
                    waterfallResult.fill = networkResult;
                    waterfallFuture.set(waterfallResult);
                    return;
                }

                if (networkResult != null) {
                    Logger.info("MediateResponseParser - Auction did not succeed - Error when loading ad from exchange or PMN.");
                } else {
                    final String throwableErrorMessage = (throwable != null) ? throwable.getLocalizedMessage() : "Unknown error";
                    Logger.debug("MediateResponseParser - Auction failed - " + throwableErrorMessage);
                }

                final String fallbackMessage;
                if (placement.mediationFallback) {
                    fallbackMessage = "Falling back to mediation winner.";
                } else {
                    fallbackMessage = "No winner (fallback disabled).";
                }
                Logger.info("MediateResponseParser - Auction - " + fallbackMessage);

                // From here on, placement.mediationFallback decides the result. When true, the
                // mediation fill is kept, and an analytics event is sent only if there is one.
                // When false, the fill is cleared even if mediation produced one.
                final boolean hasFill = waterfallResult.hasFill();
                if (placement.mediationFallback) {
                    if (hasFill) {
                        Logger.info("MediateResponseParser - Auction - Falling back to mediation winner");
                        final AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                        final AnalyticsEvent event = tracker.eventFactory.createEvent(2250, 1);
                        tracker.populateEvent(event, waterfallResult);
                        tracker.eventSender.send(event);
                    } else {
                        Logger.info("MediateResponseParser - Auction - 'mediation_fallback' flag is true but there is no TMN fill to fall back to");
                    }
                } else {
                    Logger.info("MediateResponseParser - Auction - 'mediation_fallback' flag is false: "
                            + (hasFill ? "discarding TMN fill" : "no TMN fill to be discarded"));
                    waterfallResult.fill = null;
                }

                // The future is completed in every failure branch, so callers waiting on it are
                // not left hanging.
                waterfallFuture.set(waterfallResult);
            }, executor);
        }
        return waterfallFuture;
    }

    @Override
    public String toString() {
        return "MediateResponseParser{" +
                "adapterConfigurations=" + adapterConfigurations +
                ", placements=" + placements +
                ", exchangeData=" + exchangeData +
                ", reportActiveUserUrl='" + reportActiveUserUrl + '\'' +
                ", sessionBackgroundTimeout=" + sessionBackgroundTimeout +
                '}';
    }

    /**
     * Unknown ids return Placement.NONE rather than null, so callers can read fields without a
     * null check; NONE has id -1 and no ad units.
     */
    @NonNull
    public Placement getPlacement(int placementId) {
        Placement item = placements.get(placementId);
        if (item != null) return item;
        Logger.debug("Could not find placement with id \"" + placementId + "\"");
        return Placement.NONE;
    }

    public void checkAdapterReadiness(@NonNull Constants.AdType adType, @NonNull AdEvents adEvents) throws InterruptedException, ExecutionException {
        // Only futures already done are examined, so get does not wait; an ExecutionException from
        // get propagates and ends the scan.
        for (Map.Entry<Pair<Constants.AdType, Integer>, SettableFuture<WaterfallResult>> worker : auctionFutures.entrySet()) {
            SettableFuture<WaterfallResult> future = worker.getValue();
            if (future.isDone()) {
                WaterfallResult result = future.get();
                WaterfallResult.Status status = result.getStatus();
                if (status == WaterfallResult.Status.FILL) {
                    NetworkResult fill = result.fill;
                    NetworkModel networkModel = fill.getNetwork();
                    NetworkAdapter networkAdapter = adapterPool.a(networkModel.a);
                    Constants.AdType workerAdType = result.placement.adType;
                    // An entry is acted on only when its ad type matches, its adapter is found,
                    // and that adapter reports not ready for the fill's display options.
                    if (adType == workerAdType && networkAdapter != null && !networkAdapter.isReady(fill.getDisplayOptions())) {
                        int placementId = result.placement.id;
                        // The stale entry is removed before the not-ready event and the new
                        // request, so a later scan does not handle it again.
                        auctionFutures.remove(Pair.create(workerAdType, placementId));
                        adEvents.eventBus.sendEvent(new AdEvents.NotReadyEvent(adType, placementId));
                        MediationRequest request = new MediationRequest(adType, placementId);
                        // The new request has its s flag set before it is handed to
                        // MediationManager.getInstance().b.
                        request.s = true;
                        MediationManager.getInstance().b(request);
                    }
                }
            }
        }
    }

    /**
     * Picks the event id by whether waterfallResult has a fill. Latency is the current time minus
     * mediationRequest.k, e.g. 10500 - 10000 = 500.
     */
    private void trackMediationResult(WaterfallResult waterfallResult, WaterfallResult result, Throwable throwable) {
        final AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        final long latency = System.currentTimeMillis() - waterfallResult.mediationRequest.k;
        final AnalyticsEvent event;
        if (waterfallResult.hasFill()) {
            event = tracker.eventFactory.createEvent(2290, 2);
        } else {
            event = tracker.eventFactory.createEvent(2291, 2);
        }
        tracker.populateEvent(event, waterfallResult);
        event.data.put("latency", latency);
        event.data.put("tta", waterfallResult.placement.getPrimaryAdUnit().getTta());
        tracker.eventSender.send(event);
    }

    /**
     * Builds a readable report of the requested placement and its waterfall.
     */
    @NonNull
    public final String buildDebugReport(@NonNull Placement placement, @NonNull Waterfall waterfall) {
        final StringBuilder report = new StringBuilder();
        report.append("\n====================================================================")
                .append("\nRequested placement - ").append(placement.name).append(" (id: ").append(placement.id).append(')')
                .append(" with ad type - ").append(placement.adType)
                .append("\n--------------------------------------------------------------------")
                .append(waterfall);

        // Lists each programmatic network on its own line, or a single "None" entry when the list
        // is empty.
        final List<NetworkModel> networks = waterfall.programmaticNetworks;

        final StringBuilder networksReport = new StringBuilder("\n\t").append("\nProgrammatic Networks")
                .append(':');
        if (networks.isEmpty()) {
            networksReport.append("\n\t+-- None");
        } else {
            for (NetworkModel model : networks) {
                networksReport.append("\n\t")
                        .append(model);
            }
        }
        report.append(networksReport.toString()).append("\n");

        final StringBuilder marketplaceReport = new StringBuilder("\nFyber Marketplace URL: ");
        // Takes the URL from the first ad unit, the same one getPrimaryAdUnit returns, and prints
        // "No URL found" when there are no ad units.
        if (!placement.adUnits.isEmpty()) {
            marketplaceReport.append(placement.adUnits.get(0).exchangeUrl);
        } else {
            marketplaceReport.append("No URL found");
        }
        report.append(marketplaceReport.toString());

        report.append("\n====================================================================");
        return report.toString();
    }

    /**
     * True only when the adapter found for model.a is a PMNNetworkAdapter and model.b() also
     * returns true.
     */
    public final boolean isPmnModel(@NonNull NetworkModel model) {
        return adapterPool.a(model.a, false) instanceof PMNNetworkAdapter && model.b();
    }
}
