/*
 * Carries one exchange-won fetch from AuctionRequest to the network adapter. For banner placements
 * it first waits up to 7 seconds for the adapter to start, and fails the auction on any error. It
 * then requests a fetch, wraps it in a timeout and sends a fetch-start event when the fetch
 * options carry a PMN ad. Last, it registers a FetchCallback that completes the auction's
 * resultFuture. The fields hold everything that callback later reads.
 */
package app.auction.agent;

import sdk.mediation.internal.concurrency.futures.FutureTimeouts;
import app.mediation.analytics.AnalyticsEvent;
import app.mediation.analytics.AnalyticsTracker;
import app.mediation.response.WaterfallResult;

import com.fyber.fairbid.common.concurrency.AbstractFuture;
import com.fyber.fairbid.common.concurrency.PausableRunnable;
import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;

import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NetworkRequestTask extends PausableRunnable {
    public final AuctionRequest auction;
    public final NetworkAdapter adapter;
    public final NetworkModel model;
    public final FetchOptions fo;
    public final WaterfallResult waterfallResult;
    public final DisplayOptions displayOptions;
    /**
     * The parsed exchange reply whose tracking URLs, price, session and metadata FetchCallback
     * copies onto the NetworkResult.
     */
    public final AuctionResponse exchangeResponse;
    public final String demandSource;

    public NetworkRequestTask(AuctionRequest auction, PauseSignal pauseSignal,
                              Executor executor,
                              NetworkAdapter adapter, FetchOptions fo,
                              NetworkModel model, WaterfallResult waterfallResult,
                              DisplayOptions displayOptions, AuctionResponse exchangeResponse,
                              String demandSource) {
        super(pauseSignal, executor);
        this.auction = auction;
        this.adapter = adapter;
        this.fo = fo;
        this.model = model;
        this.waterfallResult = waterfallResult;
        this.displayOptions = displayOptions;
        this.exchangeResponse = exchangeResponse;
        this.demandSource = demandSource;
    }

    @Override
    public void a() {
        Logger.debug(
                auction.logger.log(
                        "startNetworkRequest calling adapter start: " +
                                adapter.getCanonicalName() +
                                '[' +
                                fo.getAdType() +
                                ']' +
                                " fo = " +
                                fo
                )
        );

        boolean startResult;

        if (auction.placement.adType == Constants.AdType.BANNER) {
            // banner adapters have to be started before fetching
            AbstractFuture newState = adapter.start();

            try {
                // Blocks this thread for up to 7 seconds; interruption, a failed start and a
                // timeout all end in the same branch.
                newState.get(7L, TimeUnit.SECONDS);
                startResult = true;
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                String message = String.format(Locale.ENGLISH,
                        "Timeout of %d seconds occurred while starting adapter %s for banners - %s", 7,
                        adapter.getCanonicalName(), e.getLocalizedMessage());
                Logger.debug(auction.logger.log(message));
                // The auction fails with a TimeoutException even when the cause was an
                // interruption or an execution error, and no fetch is made.
                auction.resultFuture.setException(new TimeoutException(message));
                startResult = false;
            }
        } else {
            // by default, we consider that the adapter started properly
            startResult = true;
        }

        if (startResult) {
            SettableFuture<FetchResult> fetchFuture = adapter.fetch(fo);

            // The fetch is capped by a timeout whose length, in seconds, comes from the model.
            SettableFuture<FetchResult> result = FutureTimeouts
                    .withTimeout(
                            fetchFuture,
                            auction.executor,
                            model.a(),
                            TimeUnit.SECONDS
                    );

            long startTime = System.currentTimeMillis();
            // A PMN ad in the fetch options marks the fetch as programmatic for analytics, both
            // here and in FetchCallback.
            boolean isPmn = fo.getPMNAd() != null;

            if (isPmn) {
                AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
                AnalyticsEvent analyticsEvent = analyticsTracker.eventFactory.create(2262, 1);
                analyticsTracker.withModelParams(analyticsEvent, model, waterfallResult);
                analyticsTracker.eventSink.send(analyticsEvent);
            }

            // The listener sits on the timed future but is given the raw fetch future, from which
            // it reads the final result.
            result.addListener(
                    new FetchCallback(this, fetchFuture, isPmn, startTime),
                    auction.executor
            );
        }
    }
}
