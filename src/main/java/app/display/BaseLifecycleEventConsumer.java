/*
 * Receives ad events for a single ad type and turns them into per-placement callbacks that
 * subclasses implement for one listener type V. Construction registers the instance on eventBus.
 * Each incoming item is filtered by ad type, then load, show and click events go to task objects
 * run on executor or scheduler. For shows with a display handle, trackDisplay hooks the display's
 * displayed, close and click signals so that callbacks follow the ad's life. retryTimers and
 * requestedPlacements are shared with request tasks and cleared per placement by cancelRequest,
 * while the two PauseSignal hooks reset or restart every retry timer.
 */
package app.display;

import androidx.annotation.NonNull;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.NetworkResult;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import app.common.ActivityHolder;
import app.common.AuctionFuture;
import app.timer.ExpirationTimer;
import app.core.AdConfig;
import app.ads.impression.FallbackImpressionData;
import app.ads.impression.ImpressionDataFactory;
import app.mediation.response.WaterfallResult;

public abstract class BaseLifecycleEventConsumer<V> implements EventStream.c, PauseSignal.a_2 {

    /**
     * Placements with an outstanding automatic request; synchronized because tasks on other
     * threads remove entries.
     */
    public final Set<Integer> requestedPlacements = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * One retry timer per placement id; concurrent so the pause hooks can iterate while entries
     * are added or removed.
     */
    public final Map<Integer, ExpirationTimer> retryTimers = new ConcurrentHashMap<>();
    /**
     * Held atomically so it can be set or cleared while callbacks read it on executor threads;
     * null means callbacks are dropped.
     */
    public final AtomicReference<V> listener = new AtomicReference<>();
    public final Constants.AdType adType;
    public final FairBid.b sdkListener;
    public final ScheduledExecutorService scheduler;
    public final ActivityHolder eventBus;
    public final Executor executor;
    /**
     * Not final, and createImpressionData reads it at call time, so a new value affects later
     * impressions.
     */
    public AdConfig config;


    public BaseLifecycleEventConsumer(
            Constants.AdType adType,
            FairBid.b sdkListener,
            ScheduledExecutorService scheduler,
            ActivityHolder eventBus,
            Executor executor,
            AdConfig config) {
        this.adType = adType;
        this.sdkListener = sdkListener;
        this.scheduler = scheduler;
        this.eventBus = eventBus;
        this.config = config;
        eventBus.register(this);
        this.executor = executor;
    }

    @Override
    public void a(PauseSignal pauseSignal) {
        // Resets every retry timer but leaves it in the map, so the other hook can restart it.
        for (Map.Entry<Integer, ExpirationTimer> entry : retryTimers.entrySet()) {
            Logger.debug(String.format(Locale.ENGLISH, "Resetting retry interval for placement %d adtype %s", entry.getKey(), adType));
            entry.getValue().reset();
        }
    }

    @Override
    public void b(PauseSignal pauseSignal) {
        // Resumes and reschedules every timer still in retryTimers, including ones reset by the
        // hook above.
        for (ExpirationTimer expirationTimer : retryTimers.values()) {
            expirationTimer.resume();
            expirationTimer.schedule();
        }
    }

    /**
     * Removing the timer first keeps the pause hooks from restarting it; the placement leaves
     * requestedPlacements even when no timer existed.
     */
    public void cancelRequest(int placement) {
        final ExpirationTimer timer = retryTimers.remove(placement);
        if (timer != null) {
            Logger.debug("Cancelling automatic request for " + adType + " - " + placement);
            timer.reset();
        }
        requestedPlacements.remove(placement);
    }

    @Override
    public void a(Object item) {
        // Items must be AdEvent instances; anything else fails the cast.
        AdEvents.AdEvent event = (AdEvents.AdEvent) item;

        // Filtering: only accept same adType events
        if (event.adType == adType) {

            // Kind 0: an immediate load fails at once on executor; otherwise completion is handled
            // on scheduler when loadFuture finishes.
            if (event.kind() == 0) {
                AdEvents.LoadEvent loadEvent = (AdEvents.LoadEvent) event;
                if (loadEvent.immediate) {
                    executor.execute(new ImmediateFailureTask(this, event.placement));
                } else {
                    AuctionFuture<WaterfallResult> future = loadEvent.loadFuture;
                    future.addListener(new LoadCompletionTask(this, future, event.placement), scheduler);
                }
            } else if (event.kind() == 1) {
                final AdEvents.ShowEvent showEvent = (AdEvents.ShowEvent) event;
                // A known result has no display to watch, so the impression is reported straight
                // away without a pricing value.
                if (showEvent.hasResult) {
                    // Immediate impression report
                    ImpressionData impressionData = createImpressionData(showEvent, config, false);
                    executor.execute(new ImpressionTask(this, event.placement, impressionData));
                } else {
                    // Display event: non-immediate impression data and collection of ad lifecycle
                    // events (Closed, Click, Reward)
                    trackDisplay(showEvent);
                }
            } else if (event.kind() == 2) {
                // Kinds other than 0, 1 and 2 are ignored.
                executor.execute(new ClickTask(this, event.placement));
            }
        }
    }

    /**
     * Requires a ShowEvent with a display; one from the known-result constructor has a null
     * display and fails here. Each registered callback runs on executor.
     */
    public void trackDisplay(@NonNull AdEvents.ShowEvent showEvent) {
        final int localPlacement = showEvent.placement;
        final AdDisplay display = showEvent.display;
        display.adDisplayedListener.addListener(new DisplayedCallback(this, showEvent, localPlacement), executor);
        display.closeListener.b.a(new HideRunnable(this, localPlacement), executor);
        display.clickEventStream.c.b.a(new ClickRunnable(this, localPlacement), executor);
    }

    public abstract void onShowFailure(int userSuppliedPlacement, @NonNull ImpressionData impressionData);

    public abstract void onShow(int userSuppliedPlacement, @NonNull ImpressionData impressionData);

    public abstract void onRequestStart(int userSuppliedPlacement);

    public abstract void onAvailabilityChanged(int userSuppliedPlacement, boolean available);

    public abstract void onHide(int userSuppliedPlacement);

    public abstract void onClick(int userSuppliedPlacement);

    @NonNull
    public static ImpressionData createImpressionData(@NonNull AdEvents.ShowEvent showEvent, @NonNull AdConfig config, boolean discrepancyReported) {
        try {
            final NetworkResult networkResult = showEvent.ad.fill;
            if (networkResult != null) {
                if (discrepancyReported) {
                    // report the pricing value
                    return ImpressionDataFactory.create(networkResult, networkResult.getPricingValue(), config);
                } else {
                    // report no pricing value
                    return ImpressionDataFactory.create(networkResult, 0.0d, config);
                }
            }
        } catch (NullPointerException e) {
            // Reached when showEvent.ad is null, as for events built with a known result, because
            // reading ad.fill then throws.
            Logger.error("BaseLifecycleEventConsumer - There was a problem retrieving the Impression Data because the ad has to be requested beforehand", e);
        }

        // Fallback impression data when no network result is available
        return new FallbackImpressionData(showEvent.adType.getPlacementType(), config.configFor(showEvent.adType));
    }

}
