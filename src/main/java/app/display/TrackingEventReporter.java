/*
 * For each shown ad with fill, registers on its display the callbacks that send tracking requests
 * and analytics outcomes, all run on executor. Items that are not shows, shows with a known
 * result, and ads without fill are skipped. DisplayResultReporter passes failed display results to
 * reportOutcome, which stamps each analytics event with age and latency from the ad's fetch times
 * and dispatches it through sender. reportClick sends the HTTP request for a click tracking URL.
 */
package app.display;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.http.connection.HttpClient;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.concurrent.ExecutorService;

import app.scheduling.time.Clock;
import sdk.mediation.internal.tracking.TrackingUrls;
import app.mediation.response.WaterfallResult;
import app.mediation.analytics.AnalyticsEvent;
import app.mediation.analytics.AnalyticsTracker;

/**
 * {@link TrackingEventReporter} consumes {@link app.display.AdEvents.ShowEvent} items and registers
 * tracking handlers on their {@link AdDisplay} instance for the following events:
 * <p>
 * 1. Ad displayed (tracking URL fetch)
 * 2. Display results
 * 3. Click events in the display
 * 4. Reward events
 */
public class TrackingEventReporter implements EventStream.c {

    @SuppressWarnings("WeakerAccess")
    public enum TrackingOutcome {
        /**
         * Selects which analytics event reportOutcome builds; only ERROR carries a message.
         */
        SUCCESS, ERROR, TIMEOUT
    }

    /**
     * Runs the registered display callbacks and the click tracking requests.
     */
    public final ExecutorService executor;
    public final AnalyticsTracker sender;
    public final Clock clock;


    public TrackingEventReporter(ExecutorService executor, AnalyticsTracker sender, Clock clock) {
        this.executor = executor;
        this.sender = sender;
        this.clock = clock;
    }

    @Override
    public void a(@NonNull Object item) {
        // Items must be AdEvent instances; only kind 1 is handled.
        final AdEvents.AdEvent event = (AdEvents.AdEvent) item;
        if (event.kind() == 1) {
            final AdEvents.ShowEvent showEvent = (AdEvents.ShowEvent) event;
            // Ignore all immediate impression data cases
            if (!showEvent.hasResult) {
                final WaterfallResult ad = showEvent.ad;
                final AdDisplay display = showEvent.display;
                // Everything below needs fill; an ad without it gets no callbacks at all.
                final MediationRequest request = showEvent.request;

                // Check for non-empty fill
                if (ad.hasFill()) {
                    final Constants.AdType adType = ad.placementInfo.adType;
                    final TrackingUrls urls = ad.fill.getTrackingUrls();
                    final String trackingUrl = urls.impressionUrl;
                    // Tracking event for ad impression
                    display.adDisplayedListener.addListener(new DisplayTrackingCallback(this, request, ad, trackingUrl), executor);
                    // Display result events
                    display.displayEventStream.addListener(new DisplayResultReporter(this, ad, request), executor);
                    // Tracking event for clicks
                    final String clickTrackingUrl = urls.clickUrl;
                    // An empty or null click URL skips click tracking; banners register directly
                    // on the click stream, other types through its c field.
                    if (!TextUtils.isEmpty(clickTrackingUrl)) {
                        if (adType == Constants.AdType.BANNER) {
                            display.clickEventStream.addListener(new BannerClickCallback(this, clickTrackingUrl), executor);
                        } else {
                            display.clickEventStream.c.b.a(new ClickTrackingCallback(this, display.clickEventStream.c, clickTrackingUrl), executor);
                        }
                    }
                    // Reward tracking for "rewarded"
                    final String rewardTrackingUrl = urls.rewardUrl;
                    // Reward tracking needs both a non-empty URL and the REWARDED type, so a
                    // reward URL on any other type is ignored.
                    if (!TextUtils.isEmpty(rewardTrackingUrl) && adType == Constants.AdType.REWARDED) {
                        display.rewardListener.b.a(new RewardTrackingCallback(
                                this,
                                display.rewardListener,
                                rewardTrackingUrl,
                                request),
                                executor);
                    }

                }
            }
        }
    }

    /**
     * Both durations use the wall clock against the fetch timestamps: a fetch that started at 1000
     * and ended at 1500, reported at 4000, gives age 2500 and latency 3000. Each outcome creates
     * its own event id, then adds age and latency before dispatch.
     */
    @SuppressWarnings("WeakerAccess")
    public final void reportOutcome(@NonNull TrackingOutcome outcome, @NonNull WaterfallResult adState, @Nullable String errorMessage) {
        final long now = System.currentTimeMillis();
        final long fetchStartTime = adState.fetchStartTime;
        // age is the number of millis since the fetch ended
        final long age = now - adState.fetchEndTime;
        // latency is the number of millis since the fetch started
        final long latency = now - fetchStartTime;
        switch (outcome) {
            case SUCCESS:
                final AnalyticsEvent successEvent = sender.eventFactory.create(2310, 1);
                sender.withAgeAndLatency(successEvent, adState, age, latency);
                sender.dispatcher.dispatch(successEvent);
                break;
            case ERROR:
                final AnalyticsEvent errorEvent = sender.eventFactory.create(2322, 1);
                sender.withAgeAndLatency(errorEvent, adState, age, latency);
                // Added only for ERROR events.
                errorEvent.extras.put("error_message", errorMessage);
                sender.dispatcher.dispatch(errorEvent);
                break;
            case TIMEOUT:
                final AnalyticsEvent timeoutEvent = sender.eventFactory.create(2323, 1);
                sender.withAgeAndLatency(timeoutEvent, adState, age, latency);
                sender.dispatcher.dispatch(timeoutEvent);
                break;
        }
    }

    // Reports a click to the given tracking URL
    public static void reportClick(TrackingEventReporter reporter, String trackingUrl) {
        // The request is built and triggered on the reporter's executor, and no response is read
        // here.
        Logger.automation("Reporting 'click': " + trackingUrl);
        HttpClient.createHttpConnectionBuilder(trackingUrl).build().trigger(reporter.executor);
    }

}
