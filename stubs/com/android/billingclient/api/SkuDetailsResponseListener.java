/*
 * Stand-in for Google Play Billing's SkuDetailsResponseListener (com.android.billingclient.api),
 * whose served releases lack Purchase.getSku, which the billing service calls: hears the products a
 * query found, on the main thread.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
