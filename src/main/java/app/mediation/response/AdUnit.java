/*
 * Models an ad unit from the mediation config and parses a JSON array of them into records. Each
 * unit carries its name, id, frequency limits, exchange URL, fill cooldown and a waterfall of
 * network models. The unit's settings get the global timeouts as parent, and each network's
 * settings get the global per-network configuration narrowed to the ad type, so missing values can
 * fall back to them. Malformed entries are skipped rather than failing the whole parse.
 */
package app.mediation.response;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.display.NetworkModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.mediation.params.AuctionParams;
import app.mediation.params.ConfigNode;
import app.mediation.params.NetworkConfiguration;
import app.mediation.params.TimeoutParams;
import app.mediation.params.TrackingUtils;
import sdk.core.internal.util.AdapterUtils;

public final class AdUnit {
    /**
     * Placeholder unit: id -1, empty name, URL and lists, zero cooldown, settings built from an
     * empty JSON object.
     */
    public static final AdUnit EMPTY = new AdUnit(
            "",
            -1,
            Collections.emptyList(),
            Collections.emptyList(),
            "",
            0,
            AuctionParams.fromJson(new JSONObject()));

    public final String name;
    public final int id;
    public final List<FrequencyLimit> frequencyLimits;
    public final List<NetworkModel> networks;
    public final String exchangeUrl;
    public final int fillCooldownTime;
    public final AuctionParams settings;

    public AdUnit(@NonNull String name,
                  int id,
                  @NonNull List<FrequencyLimit> frequencyLimits,
                  @NonNull List<NetworkModel> networks,
                  @NonNull String exchangeUrl,
                  int fillCooldownTime,
                  AuctionParams settings) {
        this.name = name;
        this.id = id;
        this.frequencyLimits = frequencyLimits;
        this.networks = networks;
        this.exchangeUrl = exchangeUrl;
        this.fillCooldownTime = fillCooldownTime;
        this.settings = settings;
    }

    public int getAuctionTimeout() {
        // Returns 10 when the settings yield no auction_timeout value.
        return settings.getValue("auction_timeout", Integer.valueOf(10)).intValue();
    }

    public int getTimeToActive() {
        // Returns 60 when the settings yield no tta value.
        return settings.getValue("tta", Integer.valueOf(60)).intValue();
    }

    @NonNull
    public static List<AdUnit> parseAdUnits(@Nullable JSONArray adUnitsJson,
                                            Constants.AdType adType,
                                            @NonNull TimeoutParams globalTimeouts,
                                            @NonNull NetworkConfiguration globalConfig) {
        // A null array yields an empty list, not null.
        if (adUnitsJson == null) {
            return Collections.emptyList();
        }

        final ArrayList<AdUnit> adUnits = new ArrayList<>();
        for (int i = 0, len = adUnitsJson.length(); i < len; i++) {
            final JSONObject adUnitJson = adUnitsJson.optJSONObject(i);
            // Entries that are not JSON objects are skipped; a missing name or id reads as an
            // empty string or 0 through org.json's opt getters.
            if (adUnitJson == null) {
                continue;
            }
            final String name = adUnitJson.optString("name");
            final int id = adUnitJson.optInt("id");
            AuctionParams adUnitSettings = AuctionParams.fromJson(adUnitJson);

            try {
                // Links the global timeouts into this unit's settings; on a cyclic parent chain
                // the error is logged and the unit is still built, just without those defaults.
                adUnitSettings.setTimeouts(globalTimeouts);
            } catch (ConfigNode.CyclicParentException e) {
                Logger.error("Default values for this adunit will not be provided by the global configurations object");
            }

            // Ad-unit limits are parsed with 1 as second argument, network limits below with 2; a
            // missing "frequency_limits" array reaches the parser as null.
            final List<FrequencyLimit> adUnitFrequencyLimits = FrequencyLimitParser.parse(
                    adUnitJson.optJSONArray("frequency_limits"),
                    1);

            final List<NetworkModel> networks;
            final JSONArray waterfallJson = adUnitJson.optJSONArray("waterfall");
            // No waterfall gives an immutable empty list, so networks can't be added to it later.
            if (waterfallJson == null) {
                networks = Collections.emptyList();
            } else {
                networks = new ArrayList<>();
                for (int k = 0, slen = waterfallJson.length(); k < slen; ++k) {
                    final JSONObject networkModelJson = waterfallJson.optJSONObject(k);
                    if (networkModelJson == null) {
                        continue;
                    }
                    final String networkModelName = networkModelJson.optString("network");
                    final int networkModelId = networkModelJson.optInt("id");
                    final String placementId = networkModelJson.optString("placement_id");
                    // A missing or false programmatic flag means traditional mediation.
                    final NetworkModel.a_2 biddingType = networkModelJson.optBoolean("programmatic") ?
                            NetworkModel.a_2.PROGRAMMATIC_MEDIATION :
                            NetworkModel.a_2.TRADITIONAL_MEDIATION;

                    // Pricing is 0 when absent or not numeric.
                    final double pricingValue = networkModelJson.optDouble("pricing_value", 0d);
                    final List<FrequencyLimit> networkFrequencyLimit = FrequencyLimitParser.parse(
                            networkModelJson.optJSONArray("frequency_limits"),
                            2);
                    final Map<String, Object> instanceData = AdapterUtils.jsonToMap(networkModelJson.optJSONObject("instance_data"));

                    final TrackingUtils networkModelSettings = TrackingUtils.fromJson(networkModelJson);

                    try {
                        // Network settings inherit from the global configuration for this network
                        // name, with globalConfig.defaults as second argument, narrowed to the ad
                        // type; a cycle is logged and the model is kept without those defaults.
                        networkModelSettings.setParams(globalConfig.forNetwork(
                                networkModelName,
                                globalConfig.defaults).forType(adType));

                    } catch (ConfigNode.CyclicParentException e) {
                        Logger.format("Default values for this network model - %s instance %s -  will not be provided by the ad unit configurations object",
                                networkModelName,
                                placementId);
                    }

                    // Each network model records the enclosing ad unit's id.
                    networks.add(new NetworkModel(
                            networkModelName,
                            networkModelId,
                            biddingType,
                            id,
                            placementId,
                            networkFrequencyLimit,
                            instanceData,
                            pricingValue,
                            networkModelSettings));

                }
            }

            final String exchangeUrl = adUnitJson.optString("exchange_url");
            // Cooldown is 0 when absent; the exchange URL above is an empty string when absent.
            final int fillCooldownTime = adUnitJson.optInt("fill_cooldown_time", 0);
            adUnits.add(new AdUnit(
                    name,
                    id,
                    adUnitFrequencyLimits,
                    networks,
                    exchangeUrl,
                    fillCooldownTime,
                    adUnitSettings));

        }
        return adUnits;
    }
}
