/*
 * Holds one analytics event as shared base parameters, free-form extras and optional plugin,
 * ad-request and instance sections, and flattens them into a nested map with toMap. The nested
 * factory stamps each new event with the current time, the SDK session id and start timestamp, and
 * the connection type read through its stored application context. Only base params and extras are
 * taken over by the copy constructor, so code that copies an event must set the optional sections
 * again.
 */
package app.mediation.analytics;

import android.content.Context;

import androidx.annotation.NonNull;

import sdk.core.internal.util.AdapterUtils;
import app.events.model.AdRequestParams;
import app.events.model.AnalyticsBaseParams;
import app.events.model.EventRecord;
import app.events.model.PluginParams;
import app.sdk.core.network.connectivity.FutureTimeouts;

import com.fyber.fairbid.internal.Constants;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsEvent {

    public final AnalyticsBaseParams baseParams;

    /**
     * Entries here land at the top level of the toMap result, next to the section keys such as
     * base_params.
     */
    public final Map<String, Object> extras = new HashMap<>();

    /**
     * Each of the three optional sections below is written by toMap only when it is non-null;
     * otherwise its key is absent from the map.
     */
    public EventRecord instanceParams;

    public PluginParams pluginParams = null;

    public AdRequestParams adRequestParams;

    public AnalyticsEvent(AnalyticsBaseParams baseParams) {
        this.baseParams = baseParams;
    }

    @NonNull
    public Map<String, ?> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        HashMap<String, Object> base = new HashMap<>();
        base.put("connection_type", baseParams.connectionType);
        base.put("sdk_session_id", baseParams.sessionId);
        base.put("sdk_init_timestamp", baseParams.initTimestamp);
        base.put("event_version", baseParams.eventVersion);
        base.put("event_creation_timestamp", baseParams.creationTimestamp);
        base.put("event_id", baseParams.eventId);
        map.put("base_params", base);
        // Extras are merged after base_params is put, so an extra named base_params would replace
        // it, while the sections put afterwards would replace any extra that has their key.
        map.putAll(extras);
        if (pluginParams != null) {
            HashMap<String, Object> plugin = new HashMap<>();
            plugin.put("plugin_sdk_version", pluginParams.pluginVersion);
            plugin.put("plugin_framework", pluginParams.framework.value);
            plugin.put("plugin_framework_version", pluginParams.frameworkVersion);
            map.put("plugin_params", plugin);
        }
        if (adRequestParams != null) {
            HashMap<String, Object> request = new HashMap<>();
            request.put("placement_id", adRequestParams.placementId);
            // ids are added when set, or always when the params ask for it
            if (adRequestParams.adRequestId != null || adRequestParams.alwaysIncludeIds) {
                request.put("ad_request_id", adRequestParams.adRequestId);
            }
            if (adRequestParams.mediationSessionId != null || adRequestParams.alwaysIncludeIds) {
                request.put("mediation_session_id", adRequestParams.mediationSessionId);
            }
            request.put("placement_type", adRequestParams.placementType.value);
            map.put("ad_request_params", request);
        }
        if (instanceParams != null) {
            HashMap<String, Object> instance = new HashMap<>();
            String instanceId = instanceParams.instanceId;
            // The record holds the ad unit id, the network name and the instance id. instance_id
            // and network_name are left out when null, but ad_unit_id is always written.
            if (instanceId != null) {
                instance.put("instance_id", instanceId);
            }
            String networkName = instanceParams.networkName;
            if (networkName != null) {
                instance.put("network_name", networkName);
            }
            instance.put("ad_unit_id", instanceParams.adUnitId);
            map.put("instance_params", instance);
        }
        return map;
    }

    /**
     * Builds a new AnalyticsBaseParams from the other event's and copies the extras entries into
     * this event's own map, sharing the values; the plugin, ad-request and instance sections start
     * out null.
     */
    public AnalyticsEvent(@NonNull final AnalyticsEvent other) {
        baseParams = new AnalyticsBaseParams(other.baseParams);
        extras.putAll(other.extras);
    }

    public static final class AnalyticsEventFactory {

        public final Context context;
        public final AdapterUtils.Clock clock;

        public AnalyticsEventFactory(@NonNull Context context, AdapterUtils.Clock clock) {
            // Keeps the application context rather than the passed one, so the factory does not
            // hold a short-lived context such as an activity.
            this.context = context.getApplicationContext();
            this.clock = clock;
        }

        @NonNull
        public AnalyticsEvent create(int type, int version) {
            // Creation time comes from System.currentTimeMillis, not from the clock field; the
            // session start time and session id come from process-wide Constants.
            long stamp = System.currentTimeMillis();
            long sessionStamp = Constants.getSdkSessionStartTimestamp();
            String sessionId = Constants.getSdkSessionId();
            String connectionType = FutureTimeouts.getConnectionType(context);

            AnalyticsBaseParams baseParams = new AnalyticsBaseParams(
                    type, stamp, version, sessionStamp, sessionId, connectionType);
            return new AnalyticsEvent(baseParams);
        }

    }

}
