/*
 * Stand-in for Google Play Billing's SkuDetails (com.android.billingclient.api), whose served
 * releases lack Purchase.getSku, which the billing service calls: one product that BillingStore
 * holds, with its price formatted in the default locale.
 */
package com.android.billingclient.api;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;

public class SkuDetails {
    private final String sku;
    private final String type;
    // Held as the store was given them; the project reads neither.
    private final String title;
    private final String description;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    SkuDetails(String sku, String type, String title, String description, long priceAmountMicros,
            String priceCurrencyCode) {
        this.sku = sku;
        this.type = type;
        this.title = title;
        this.description = description;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return sku;
    }

    String getType() {
        return type;
    }

    /**
     * The price with its currency, e.g. "€1.99", in the default locale.
     */
    public String getPrice() {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(priceCurrencyCode));
        return format.format(BigDecimal.valueOf(priceAmountMicros, 6));
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
