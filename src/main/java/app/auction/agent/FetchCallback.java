/*
 * Receives the outcome of one network fetch started by NetworkRequestTask and turns it into the
 * auction's final NetworkResult. It first sends PMN-only analytics carrying the fetch latency,
 * then logs. Next it derives a FetchResult from a ResultHolder built around the adapter's own
 * fetch future. Finally it completes the task's AuctionRequest.resultFuture with that result plus
 * the tracking URLs, price, session and metadata taken from the exchange response.
 */
package app.auction.agent;

import app.mediation.analytics.AnalyticsEvent;
import app.mediation.analytics.AnalyticsTracker;
import sdk.mediation.internal.tracking.results.ResultHolder;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.NetworkResult;

import java.util.concurrent.TimeoutException;

public class FetchCallback implements SettableFuture.b<FetchResult> {
    public final NetworkRequestTask task;
    /**
     * The adapter's raw fetch future, not the timed wrapper this callback listens on; the final
     * FetchResult is read from it.
     */
    public final SettableFuture future;
    public final boolean isPmn;
    /**
     * Captured just after the fetch was started, so latency does not include the adapter start
     * wait.
     */
    public final long startTime;

    public FetchCallback(
            NetworkRequestTask task,
            SettableFuture future,
            boolean isPmn,
            long startTime) {
        this.task = task;
        this.future = future;
        this.isPmn = isPmn;
        this.startTime = startTime;
    }

    /**
     * When both arguments are null, no analytics or failure mark is recorded and the result comes
     * from the held future alone.
     */
    @Override
    public void a(FetchResult adFetchResult, Throwable throwable) {
        ResultHolder resultHolder =
                new ResultHolder(future, task.adapter, task.displayOptions);

        // only programmatic fetches are tracked
        if (isPmn) {
            // Example: a fetch started at 1000 and reported at 1450 gives a latency of 450 ms.
            long latency = System.currentTimeMillis() - startTime;

            if (adFetchResult != null) {
                if (adFetchResult.isSuccess()) {
                    AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
                    AnalyticsEvent analyticsEvent = analyticsTracker.eventFactory.create(2263, 1);
                    analyticsTracker.withModelParams(analyticsEvent, task.model, task.waterfallResult);
                    analyticsEvent.extras.put("latency", latency);
                    analyticsTracker.eventSink.send(analyticsEvent);
                } else {
                    AnalyticsTracker.getInstance().trackFetchFailure(
                            task.model,
                            task.waterfallResult,
                            latency,
                            "The fetch was unsuccessful"
                    );
                }
            } else if (throwable != null) {
                // A TimeoutException cause is reported as its own timeout event; any other cause
                // is tracked as a fetch failure with the error message.
                Throwable cause = throwable.getCause();
                if (cause instanceof TimeoutException) {
                    AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
                    AnalyticsEvent analyticsEvent = analyticsTracker.eventFactory.create(2265, 1);
                    analyticsTracker.withModelParams(analyticsEvent, task.model, task.waterfallResult);
                    analyticsEvent.extras.put("latency", latency);
                    analyticsTracker.eventSink.send(analyticsEvent);
                } else {
                    AnalyticsTracker.getInstance().trackFetchFailure(
                            task.model,
                            task.waterfallResult,
                            latency,
                            "The following error arose when fetching the network: " + throwable.getMessage()
                    );
                }
            }
        }

        if (adFetchResult != null) {
            if (adFetchResult.isSuccess()) {
                Logger.debug(
                        "AuctionAgent - Fetch succeeded for network: " +
                                task.model.a
                );
            } else {
                Logger.debug(
                        "AuctionAgent - Fetch failed for network: " +
                                task.model.a
                );
            }
        } else if (throwable != null) {
            Logger.debug(
                    "AuctionAgent" +
                            String.format(
                                    " - There was an error while fetching \"%s\" with fo=%s. Error - %s",
                                    task.model.a,
                                    task.fo,
                                    throwable.getMessage()
                            )
            );

            // The cause's message, not the wrapper's, becomes the failure message, and the failed
            // mark makes the result below SKIPPED.
            String message = throwable.getCause().getMessage();
            resultHolder.failed = true;
            resultHolder.failureMessage = message;
        }

        AuctionRequest auction = task.auction;
        AuctionResponse auctionResponse = task.exchangeResponse;
        String demandSource = task.demandSource;

        FetchResult fetchResult;
        // Priority: a throwable from the listener wins; next, a held future that fails the check
        // uses the adapter's last fetch failure or else a TIMEOUT "Display timed out"; only
        // otherwise is the fetched result read.
        if (resultHolder.failed) {
            fetchResult = new FetchResult(RequestFailure.SKIPPED, resultHolder.failureMessage);
        } else if (!resultHolder.future.a.c()) {
            FetchFailure lastFetchFailure = resultHolder.adapter.getLastFetchFailure(resultHolder.displayOptions);
            FetchFailure failure = lastFetchFailure == null
                    ? new FetchFailure(RequestFailure.TIMEOUT, "Display timed out") : lastFetchFailure;
            fetchResult = new FetchResult(failure);
        } else {
            try {
                fetchResult = resultHolder.future.get();
            } catch (Exception e) {
                // Any error reading the held future becomes an UNKNOWN failure instead of
                // propagating.
                fetchResult = new FetchResult(RequestFailure.UNKNOWN, e.getMessage());
            }
        }

        // The automation log names the marketplace when the value checked on the display options
        // equals the marketplace canonical name, and PMN otherwise.
        if (fetchResult != null && fetchResult.isSuccess()) {
            Logger.automation("Auction finished with a " +
                    (Network.FYBERMARKETPLACE.getCanonicalName().equals(resultHolder.displayOptions.c.a) ? "Fyber Marketplace" : "PMN") +
                    " fill for " + resultHolder.displayOptions.getAdType());
        }

        // resultFuture gets a value even when the fetch failed, since the failed FetchResult is
        // carried inside the NetworkResult rather than set as an exception.
        auction.resultFuture.set(new NetworkResult.Builder(resultHolder, fetchResult)
                .setTrackingUrls(auctionResponse.trackingUrls)
                .setPricingValue(auctionResponse.pricingValue)
                .setDemandSource(demandSource)
                .setImpressionId(auctionResponse.session)
                .setAdvertiserDomain(auctionResponse.advertiserDomain)
                .setCreativeId(auctionResponse.creativeId)
                .setCampaignId(auctionResponse.campaignId)
                .build());
        auction.logger.logFormat("setAuctionResult finished: %s  - ct: [%s] %s",
                resultHolder.adapter.getCanonicalName(),
                resultHolder.displayOptions.getAdType(),
                resultHolder.failed ? "failed: " + resultHolder.failureMessage : "success");
    }
}
