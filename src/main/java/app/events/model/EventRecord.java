package app.events.model;

import androidx.annotation.Nullable;

/**
 * Plain mutable holder. Name and detail may be null.
 */
public final class EventRecord {
	public int eventId;
	public String eventName;
	public String eventDetail;

	public EventRecord(int eventId, @Nullable String eventName, @Nullable String eventDetail) {
		this.eventId = eventId;
		this.eventName = eventName;
		this.eventDetail = eventDetail;
	}

}
