/*
 * Runs an ad-network waterfall for one placement, trying entries one after another until one fills
 * or none are left, and delivers one NetworkResult per entry through resultFuture. The constructor
 * wraps each NetworkModel in an AuctionRequest whose result listener forwards to onEntryFetched.
 * fetchEntry starts an adapter fetch, and onFetchError records its outcome on the entry.
 * onEntryFetched then either stops on a success or calls fetchEntry on the next entry from the
 * shared entryIterator. finishAuction builds the final list, and the finished flag makes entry
 * callbacks that arrive after a fill or an auction timeout do nothing. The constructor starts no
 * fetch, so the caller must call fetchEntry for the first entry.
 */
package app.mediation.response;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;

import app.mediation.analytics.AnalyticsEvent;
import app.mediation.analytics.AnalyticsTracker;
import sdk.mediation.internal.concurrency.futures.FutureTimeouts;
import sdk.core.internal.util.AdapterUtils;
import sdk.mediation.internal.tracking.results.ResultHolder;
import sdk.core.internal.mediation.response.auction.AuctionConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Waterfall {

    /**
     * Holds one AuctionRequest per model, in the same order as models, and is never cleared, so
     * finishAuction reports every entry, including ones that were never fetched.
     */
    public final Collection<AuctionRequest> entries;
    public final Placement placement;
    public final ScheduledExecutorService executor;
    public final MediationRequest mediationRequest;

    public final List<NetworkModel> models;
    public final List<NetworkModel> fallbackModels;
    public final AdapterPool adapterPool;
    public final int auctionTimeout;
    public final AuctionConfiguration resultCollector;

    /**
     * Set on a fill or an auction timeout; onEntryFetched returns at once while it is true.
     */
    public boolean finished;

    public final AdapterUtils.Clock clock;

    public final SettableFuture<List<NetworkResult>> resultFuture;
    /**
     * Shared cursor over entries; onEntryFetched takes the next entry from it, so the first entry
     * must also be taken from this iterator for the order to hold.
     */
    public Iterator<AuctionRequest> entryIterator;

    public final AnalyticsTracker analytics;

    public Waterfall(@NonNull Config config) {
        entries = new ArrayList<>();
        finished = false;

        placement = config.placement;
        models = config.models;
        fallbackModels = config.fallbackModels;
        adapterPool = config.adapterPool;
        auctionTimeout = config.auctionTimeout;
        executor = config.executor;
        mediationRequest = config.mediationRequest;
        resultCollector = config.resultCollector;
        clock = config.clock;
        // A null tracker in the config falls back to the shared AnalyticsTracker instance.
        analytics = config.analytics != null ? config.analytics : AnalyticsTracker.getInstance();

        resultFuture = new SettableFuture<>();

        for (NetworkModel model : models) {
            // The adapter may be null; fetchEntry then marks the entry ADAPTER_NOT_ON_BOARD
            // without fetching.
            NetworkAdapter adapter = adapterPool.a(model.a);
            final AuctionRequest entry = new AuctionRequest(adapter, model);
            // The lambda captures this entry, so onEntryFetched knows which entry reported.
            entry.resultListener = (first, second) -> onEntryFetched(entry, first, second);
            entry.clock = clock;
            entries.add(entry);
        }
        // Created after all entries are added; entries must not change afterwards, since an
        // ArrayList iterator fails on the next call after a structural change.
        entryIterator = entries.iterator();
    }

    /**
     * Fetches a single entry of the waterfall.
     */
    public final void fetchEntry(@NonNull final AuctionRequest entry) {
        final NetworkModel model = entry.networkModel;
        final String name = model.a;
        Logger.debug("Waterfall - checking entry: " + name);

        final NetworkAdapter adapter = entry.adapter;
        // Marking the entry with a result instead of fetching lets its listener drive the
        // waterfall on to the next entry.
        if (adapter == null) {
            Logger.debug("Waterfall - " + entry.networkModel.a + " - Rejected, waterfall entry not on board");
            entry.setResult(FetchResult.ADAPTER_NOT_ON_BOARD);
            return;
        }

        // The entry is capped as soon as one of its rules reports a cap
        boolean notAllowed = false;
        for (NetworkRule rule : model.e) {
            if (((FetchCapping) rule).isCapped(model.b, resultCollector)) {
                notAllowed = true;
                break;
            }
        }
        if (notAllowed) {
            Logger.debug("Waterfall - " + entry.networkModel.a + " - Ad fetch not allowed for network: \"" + name + "\"");
            entry.setResult(FetchResult.CAPPED);
            return;
        }

        Constants.AdType adType = placement.adType;
        final FetchOptions.a_2 optionsBuilder = new FetchOptions.a_2(name, adType);
        optionsBuilder.e = model.getPlacementId();
        optionsBuilder.b = placement;
        // Only banner placements copy mediationRequest.n into the options; a null mediationRequest
        // leaves that option unset.
        if (placement.adType == Constants.AdType.BANNER) {
            if (mediationRequest != null) {
                optionsBuilder.j = mediationRequest.n;
            }
        }
        final FetchOptions fetchOptions = new FetchOptions(optionsBuilder);

        Logger.debug("Waterfall - checking availability for " + name + " - Fetch Options: " + fetchOptions);

        AnalyticsEvent startEvent = analytics.eventFactory.create(2202, 1);
        analytics.addNetworkInfo(startEvent, entry);
        startEvent.requestInfo = analytics.requestData(mediationRequest);
        analytics.eventSender.send(startEvent);
        // startTime is the base for the latency reported in onFetchError and in the timeout event
        // built by finishAuction.
        if (entry.clock != null) {
            entry.startTime = System.currentTimeMillis();
        } else {
            entry.startTime = System.currentTimeMillis();
        }

        SettableFuture<FetchResult> fetchFuture = adapter.fetch(fetchOptions);
        // The outcome of the fetch is always recorded through onFetchError on the executor,
        // whether it succeeded or failed.
        fetchFuture.addListener((result, th) -> onFetchError(entry, result, th), executor);

        // Wraps the fetch with the per-entry timeout read from the network model, in seconds, so a
        // network that never answers still produces a result.
        @SuppressWarnings({"unchecked", "rawtypes"})
        final SettableFuture waterfallItemFuture = FutureTimeouts.withTimeout(fetchFuture, executor, entry.networkModel.a(), TimeUnit.SECONDS);

        //noinspection unchecked,rawtypes
        waterfallItemFuture.addListener((result, th) -> {
            // Only a cause of TimeoutException marks the entry TIMEOUT here; every other outcome
            // is left to onFetchError.
            if (th != null && th.getCause() instanceof TimeoutException) {
                entry.setResult(FetchResult.TIMEOUT);
            }
        }, executor);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("\nWaterfall Mediation Networks:");
        if (entries.isEmpty()) {
            sb.append("\t+-- None");
        } else {
            for (AuctionRequest entry : entries) {
                sb.append("\t").append(entry);
            }
        }
        return sb.toString();
    }

    /**
     * Trace with entries A, B and C: A fails with a previous result that is not TIMEOUT, the
     * iterator still has B and no entry has succeeded, so B is fetched. If B then succeeds, every
     * entry is cancelled and the results are built.
     */
    private void onEntryFetched(AuctionRequest entry, FetchResult previousResult, FetchResult newResult) {
        if (finished) {
            return;
        }
        if (newResult.isSuccess()) {
            Logger.debug("Waterfall - Got a fill from " + entry.networkModel.a);
            finished = true;
            // Every entry is cancelled, including the one that just filled, before the results are
            // built.
            for (AuctionRequest otherEntry : entries) {
                otherEntry.cancel("Waterfall audit stopped");
            }
            finishAuction();
        } else {
            FetchResult result = entry.result;
            Logger.debug("Waterfall - Fetch was not successful for " + entry.networkModel.a + " - Reason: " + result.getFetchFailure());
            // When the entry's previous result was TIMEOUT, neither branch below runs, so this
            // callback neither advances nor finishes the waterfall.
            boolean fillFound = previousResult != FetchResult.TIMEOUT;
            boolean unexpectedResult = !entryIterator.hasNext() || finished;
            // any fetched result with success will be fill
            if (!unexpectedResult) {
                // Any entry already holding a successful result ends the waterfall instead of
                // starting another fetch.
                boolean anySuccess = false;
                for (AuctionRequest other : entries) {
                    if (other.result.isSuccess()) anySuccess = true;
                }
                if (anySuccess) {
                    unexpectedResult = true;
                }
            }
            if (fillFound) {
                if (unexpectedResult) {
                    Logger.debug("Waterfall - No more networks to fetch in the waterfall");
                    finishAuction();
                } else {
                    fetchEntry(entryIterator.next());
                }
            }
        }
    }

    /**
     * Skipped when resultFuture.a.c() is true, the same check that makes finishAuction return
     * early.
     */
    private void onAuctionTimeout(long timeoutSeconds) {
        if (!resultFuture.a.c()) {
            // Setting finished first makes entry callbacks triggered by the cancellations below
            // return without advancing the waterfall.
            finished = true;
            Logger.debug("Waterfall - Time to auction of " + timeoutSeconds + " seconds has expired.");
            for (AuctionRequest entry : entries) {
                entry.timedOut = true;
                entry.cancel("Timeout has been reached");
            }
            finishAuction();
        }
    }

    /**
     * Runs for every fetch outcome, not only errors. A result is stored as is. A timeout cause
     * becomes TIMEOUT and sends no latency. Any other throwable, or the case with neither a result
     * nor a throwable, becomes an UNKNOWN failure. For example, a fetch that started 1200 ms
     * earlier and succeeded sends event 2230 with a latency of 1200.
     */
    private void onFetchError(AuctionRequest entry, FetchResult result, Throwable th) {
        long millis = System.currentTimeMillis() - entry.startTime;
        if (result != null) {
            entry.setResult(result);
            if (result.isSuccess()) {
                AnalyticsEvent successEvent = analytics.eventFactory.create(2230, 1);
                analytics.addNetworkInfo(successEvent, entry);
                successEvent.requestInfo = analytics.requestData(mediationRequest);
                successEvent.properties.put("latency", millis);
                analytics.eventSender.send(successEvent);
            } else {
                analytics.trackRequestLatency(mediationRequest, entry, millis);
            }
        } else if (th != null && th.getCause() instanceof TimeoutException) {
            entry.setResult(FetchResult.TIMEOUT);
        } else if (th != null) {
            entry.setResult(new FetchResult(RequestFailure.UNKNOWN, th.getMessage()));
            analytics.trackRequestLatency(mediationRequest, entry, millis);
        } else {
            entry.setResult(new FetchResult(RequestFailure.UNKNOWN, "Unknown error occurred"));
            analytics.trackRequestLatency(mediationRequest, entry, millis);
        }
    }

    /**
     * Builds the results only while resultFuture.a.c() is false. Each entry's result is
     * dereferenced, so every entry must hold a non-null result by this point.
     */
    public final void finishAuction() {
        if (resultFuture.a.c()) {
            return;
        }
        List<NetworkResult> results = new ArrayList<>(entries.size());
        for (AuctionRequest entry : entries) {
            // Each ResultHolder gets a future that is already completed with the entry's result.
            SettableFuture<FetchResult> future = new SettableFuture<>();
            FetchResult fetchResult = entry.result;
            future.set(fetchResult);
            Constants.AdType type = placement.adType;
            final DisplayOptions.a_2 displayBuilder = new DisplayOptions.a_2(type);
            displayBuilder.b = placement.name;
            displayBuilder.c = entry.networkModel;
            final DisplayOptions displayOptions = new DisplayOptions(displayBuilder);
            ResultHolder resultHolder = new ResultHolder(future, entry.adapter, displayOptions);
            // Every result carries the pricing value from networkModel.i; only entries with an
            // adapter get a demand source name, and only successful ones are marked as winners.
            double pricingValue = entry.networkModel.i;
            NetworkResult.Builder builder = new NetworkResult.Builder(resultHolder, fetchResult).setPricingValue(pricingValue);
            NetworkAdapter adapter = entry.adapter;
            if (adapter != null) {
                builder.setDemandSource(adapter.getMarketingName());
            }
            if (entry.result.isSuccess()) {
                builder.setAsWinner();
            }
            results.add(builder.build());

            // The timeout latency is measured now, when the results are built, not at the moment
            // the timeout fired.
            if (fetchResult.getFetchFailure() != null) {
                if (fetchResult.getFetchFailure().a == RequestFailure.TIMEOUT) {
                    long latency = System.currentTimeMillis() - entry.startTime;
                    AnalyticsEvent timeoutEvent = analytics.eventFactory.create(2232, 2);
                    analytics.addNetworkInfo(timeoutEvent, entry);
                    timeoutEvent.requestInfo = analytics.requestData(mediationRequest);
                    timeoutEvent.properties.put("latency", latency);
                    timeoutEvent.properties.put("tmn_timeout", entry.networkModel.a());
                    analytics.eventSender.send(timeoutEvent);
                }
            }
        }
        // The list keeps the order of entries.
        resultFuture.set(results);
    }

    /**
     * Collects the inputs for a Waterfall. The constructor sets defaults: the shared ExecutorPool
     * instance, empty model lists and a new Clock. auctionTimeout stays 0 and mediationRequest and
     * analytics stay null unless they are assigned before the Waterfall is built.
     */
    public static class Config {
        public final Placement placement;
        public final AdapterPool adapterPool;
        public final AuctionConfiguration resultCollector;
        public final ScheduledExecutorService executor;
        public List<NetworkModel> models;
        public List<NetworkModel> fallbackModels;
        public int auctionTimeout;
        public MediationRequest mediationRequest;

        public AdapterUtils.Clock clock;
        public AnalyticsTracker analytics;

        public Config(@NonNull Placement placement, @NonNull AdapterPool adapterPool, @NonNull AuctionConfiguration resultCollector) {
            executor = ExecutorPool.getInstance();
            models = Collections.emptyList();
            fallbackModels = Collections.emptyList();
            clock = new AdapterUtils.Clock();

            this.placement = placement;
            this.adapterPool = adapterPool;
            this.resultCollector = resultCollector;
        }
    }

    /**
     * Forwards to the private timeout handler. timeoutSeconds is the timeout in seconds, as logged.
     */
    public static /* synthetic */ void auctionTimeoutCallback(Waterfall waterfall, long timeoutSeconds) {
        waterfall.onAuctionTimeout(timeoutSeconds);
    }
}
