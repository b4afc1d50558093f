/*
 * Gates analytics events on remote switches and hands the enabled ones to EventSender as JSON,
 * with the event id as a header.
 */
package app.events.http;

import app.mediation.analytics.AnalyticsEvent;
import app.mediation.params.EventFallbackProvider;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.Logger;

import java.util.Collections;

import org.json.JSONException;

public final class EventDispatcher {
    public final EventSender sender;
    public final EventFallbackProvider config;

    public EventDispatcher(EventSender sender, EventFallbackProvider config) {
        this.sender = sender;
        this.config = config;
    }

    public void dispatch(@NonNull AnalyticsEvent event) {
        // With id 42, for example, the keys "enabled" and "42" are both checked.
        int eventId = event.baseParams.eventId;

        // Only send if both the global switch and the specific event are enabled (enabled by default)
        if (config.getValue("enabled", true) && config.getValue(Integer.toString(eventId), true)) {
            try {
                sender.sendEvent(
                        sender.toJsonObject(event.toMap()),
                        Collections.singletonMap("X-FairBid-EventId", Integer.toString(event.baseParams.eventId))
                );
            } catch (JSONException e) {
                // A conversion failure drops this event after logging it; nothing is retried.
                Logger.warn("Sending events failed on attaching data: " + e.getMessage());
            }
        } else {
            Logger.format("Event %d is not being sent - disabled by remote configuration.", eventId);
        }
    }

}
