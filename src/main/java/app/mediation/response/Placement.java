/*
 * Holds one placement's settings and parses the response's placements array into a map keyed by
 * placement id. parsePlacements chooses per-ad-type timeout settings from the global configuration
 * and passes them, with the network configuration, to ad unit parsing. CappingRuleParser and
 * AdUnit build the nested lists. NONE and getPrimaryAdUnit give callers non-null fallback values
 * when a placement or ad unit is missing.
 */
package app.mediation.response;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.Constants;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import sdk.core.internal.mediation.config.AdConfig;
import sdk.core.internal.mediation.config.FullscreenConfiguration;
import app.mediation.params.NetworkConfiguration;
import app.mediation.params.TimeoutParams;

public class Placement {

    /**
     * Returned by MediateResponseParser.getPlacement for unknown ids; it has an empty name, id -1,
     * no ad units, fallback enabled and no refresh interval.
     */
    public static final Placement NONE = new Placement(
            "", -1, Constants.AdType.UNKNOWN,
            Collections.<CappingRule>emptyList(),
            Collections.<AdUnit>emptyList(),
            true,
            -1);

    public final String name;
    public final int id;
    public final Constants.AdType adType;
    public final List<CappingRule> cappingRules;
    public final List<AdUnit> adUnits;
    public final boolean mediationFallback;
    public final int bannerRefreshInterval;

    public Placement(@NonNull String name, int id, Constants.AdType adType, @NonNull List<CappingRule> cappingRules,
                     @NonNull final List<AdUnit> adUnits, boolean mediationFallback, int bannerRefreshInterval) {
        // The name is trimmed, so " Home " is stored as "Home".
        this.name = name.trim();
        this.id = id;
        this.adType = adType;
        this.cappingRules = cappingRules;
        this.adUnits = adUnits;
        this.mediationFallback = mediationFallback;
        this.bannerRefreshInterval = bannerRefreshInterval;
    }

    @NonNull
    public static Map<Integer, Placement> parsePlacements(@Nullable JSONArray placementsArray
            , @NonNull AdConfig globalConfig, @NonNull NetworkConfiguration networkConfiguration) {
        // A missing array yields Collections.emptyMap, which is immutable.
        if (placementsArray == null) return Collections.emptyMap();
        final HashMap<Integer, Placement> placements = new HashMap<>();

        final int numberOfPlacements = placementsArray.length();

        // UNKNOWN reuses the interstitial settings; any other ad type not put here gets null from
        // get and passes null to AdUnit parsing.
        final EnumMap<Constants.AdType, TimeoutParams> timeoutParams = new EnumMap<>(Constants.AdType.class);
        timeoutParams.put(Constants.AdType.BANNER, globalConfig.getBannerConfiguration());
        timeoutParams.put(Constants.AdType.INTERSTITIAL, globalConfig.getInterstitialConfiguration());
        timeoutParams.put(Constants.AdType.REWARDED, (FullscreenConfiguration) globalConfig.getValue("rewarded", null));
        timeoutParams.put(Constants.AdType.UNKNOWN, globalConfig.getInterstitialConfiguration());

        for (int i = 0; i < numberOfPlacements; i++) {
            final JSONObject placement = placementsArray.optJSONObject(i);
            if (placement != null) {
                final String name = placement.optString("name");
                // A missing id reads as 0, and a later placement with the same id replaces the
                // earlier one in the map.
                final int id = placement.optInt("id");
                final Constants.AdType adType = Constants.AdType.fromPlacementType(placement.optString("type"));

                final List<CappingRule> cappingRules = CappingRuleParser.parse(placement.optJSONArray("frequency_limits"), 0);
                final TimeoutParams globalTimeoutParams = timeoutParams.get(adType);
                final List<AdUnit> adUnits = AdUnit.parseAdUnits(placement.optJSONArray("ad_units"), adType, globalTimeoutParams, networkConfiguration);
                // Fallback to the mediation winner is on unless the response sets it to false.
                final boolean mediationFallback = placement.optBoolean("mediation_fallback", true);

                // Stays -1 without a refresh interval; otherwise it is raised to at least 15, so
                // 10 becomes 15 and 60 stays 60.
                int bannerRefreshInterval = -1;
                final JSONObject bannerRefresh = placement.optJSONObject("refresh");
                if (bannerRefresh != null && bannerRefresh.has("interval")) {
                    bannerRefreshInterval = Math.max(bannerRefresh.optInt("interval"), 15);
                }

                final Placement model = new Placement(name, id, adType, cappingRules,
                        adUnits, mediationFallback, bannerRefreshInterval);
                placements.put(id, model);
            }
        }
        return placements;
    }

    /**
     * Returns AdUnit.EMPTY instead of failing when the placement has no ad units.
     */
    public AdUnit getPrimaryAdUnit() {
        if (!adUnits.isEmpty()) {
            // Always grab first ad_unit
            return adUnits.get(0);
        }
        return AdUnit.EMPTY;
    }

    @Override
    public String toString() {
        return "Placement{" +
                "name='" + name + '\'' +
                ", id=" + id +
                ", adType=" + adType +
                ", cappingRules=" + cappingRules +
                ", adUnits=" + adUnits +
                ", mediationFallback=" + mediationFallback +
                ", bannerRefreshInterval=" + bannerRefreshInterval +
                '}';
    }
}
