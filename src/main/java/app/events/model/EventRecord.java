package app.events.model;

import androidx.annotation.Nullable;

/**
 * Plain mutable holder. Network name and instance id may be null.
 */
public final class EventRecord {
	public int adUnitId;
	public String networkName;
	public String instanceId;

	public EventRecord(int adUnitId, @Nullable String networkName, @Nullable String instanceId) {
		this.adUnitId = adUnitId;
		this.networkName = networkName;
		this.instanceId = instanceId;
	}

}
