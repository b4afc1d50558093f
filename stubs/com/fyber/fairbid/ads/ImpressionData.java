/*
 * Stand-in for the FairBid ad SDK's impression data (com.fyber.fairbid.ads.ImpressionData), which
 * the served release lacks in this shape. It is built from the placement that was shown: the
 * placement type, the placement id as the network instance, a new impression id, and the device's
 * country. No ad network takes part here, so nothing is paid (price undisclosed, payout 0, no
 * currency) and the advertiser, campaign, creative, demand source and rendering SDK are null, as
 * the real SDK leaves fields it has no value for.
 */
package com.fyber.fairbid.ads;

import java.util.Locale;
import java.util.UUID;

public final class ImpressionData {

    /** Callers pass on the ordinal, so the order is kept fixed: UNDISCLOSED 0, PREDICTED 1, PROGRAMMATIC 2. */
    public enum PriceAccuracy {
        UNDISCLOSED,
        PREDICTED,
        PROGRAMMATIC
    }

    private final PlacementType placementType;
    private final String networkInstanceId;
    private final String impressionId;
    private final String countryCode;

    ImpressionData(String placementId, PlacementType placementType) {
        this.placementType = placementType;
        this.networkInstanceId = placementId;
        this.impressionId = UUID.randomUUID().toString();
        String country = Locale.getDefault().getCountry();
        this.countryCode = country.isEmpty() ? null : country;
    }

    public PlacementType getPlacementType() {
        return placementType;
    }

    public PriceAccuracy getPriceAccuracy() {
        return PriceAccuracy.UNDISCLOSED;
    }

    public double getNetPayout() {
        return 0.0;
    }

    public String getCurrency() {
        return null;
    }

    public String getNetworkInstanceId() {
        return networkInstanceId;
    }

    public String getImpressionId() {
        return impressionId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getAdvertiserDomain() {
        return null;
    }

    public String getCampaignId() {
        return null;
    }

    public String getCreativeId() {
        return null;
    }

    public String getDemandSource() {
        return null;
    }

    public String getRenderingSdk() {
        return null;
    }

    public String getRenderingSdkVersion() {
        return null;
    }
}
