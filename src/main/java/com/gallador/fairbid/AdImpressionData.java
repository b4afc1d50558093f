/*
 * Flattens a FairBid ImpressionData into a plain value object, which the rewarded-ad listener
 * passes to native callbacks. FromFyberImpressionData is the only place that fills fields. It
 * copies each string, keeping the constructor's empty string wherever the source returns null. It
 * copies the payout and currency as given. It turns the two enum values into their ordinal
 * integers. The getters only return the stored values.
 */
package com.gallador.fairbid;

import com.fyber.fairbid.ads.ImpressionData;

public class AdImpressionData {

    private String demandSource;
    private String renderingSdk;
    private String renderingSdkVersion;
    private double netPayout;
    private String currency;

    private String networkInstanceId;
    private String countryCode;
    private String impressionId;
    private String advertiserDomain;
    private String creativeId;
    private String campaignId;

    private int placementType;
    private int priceAccuracy;

    /**
     * Every string field except currency starts as "", so a null source value comes out as an
     * empty string. netPayout and both int fields keep the default of 0.
     */
    public AdImpressionData()
    {
        this.demandSource = "";
        this.renderingSdk = "";
        this.renderingSdkVersion = "";
        this.networkInstanceId = "";
        this.countryCode = "";
        this.impressionId = "";
        this.advertiserDomain = "";
        this.creativeId = "";
        this.campaignId = "";
    }

    /**
     * Expects a non-null data argument, since every getter is called on it directly.
     */
    public static AdImpressionData FromFyberImpressionData(ImpressionData data)
    {
        AdImpressionData adImpressionData = new AdImpressionData();

        if(data.getAdvertiserDomain() != null)adImpressionData.advertiserDomain = data.getAdvertiserDomain();
        if(data.getCampaignId() != null)adImpressionData.campaignId = data.getCampaignId();
        if(data.getCountryCode() != null)adImpressionData.countryCode = data.getCountryCode();
        if(data.getCreativeId() != null)adImpressionData.creativeId = data.getCreativeId();

        // Unlike the other strings, currency gets no null check, so it can be null in the result
        // and getCurrency may return null.
        adImpressionData.currency = data.getCurrency();
        if(data.getDemandSource() != null)adImpressionData.demandSource = data.getDemandSource();
        adImpressionData.netPayout = data.getNetPayout();
        if(data.getNetworkInstanceId() != null)adImpressionData.networkInstanceId = data.getNetworkInstanceId();
        if(data.getImpressionId() != null)adImpressionData.impressionId = data.getImpressionId();
        if(data.getRenderingSdk() != null)adImpressionData.renderingSdk = data.getRenderingSdk();
        if(data.getRenderingSdkVersion() != null)adImpressionData.renderingSdkVersion = data.getRenderingSdkVersion();
        // Stored as the enum ordinal, so the number depends on the declaration order of the
        // constants. The first constant gives 0 and the second gives 1. Any reader of these ints
        // must follow the library's order.
        adImpressionData.placementType = data.getPlacementType().ordinal();
        adImpressionData.priceAccuracy = data.getPriceAccuracy().ordinal();

        return adImpressionData;
    }

    public String getAdvertiserDomain() {
        return advertiserDomain;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDemandSource() {
        return demandSource;
    }

    public String getImpressionId() {
        return impressionId;
    }

    public double getNetPayout() {
        return netPayout;
    }

    public String getNetworkInstanceId() {
        return networkInstanceId;
    }

    public int getPlacementType() {
        return placementType;
    }

    public int getPriceAccuracy() {
        return priceAccuracy;
    }

    public String getRenderingSdk() {
        return renderingSdk;
    }

    public String getRenderingSdkVersion() {
        return renderingSdkVersion;
    }
}
