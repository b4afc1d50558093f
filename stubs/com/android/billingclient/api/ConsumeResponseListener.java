/*
 * Stand-in for Google Play Billing's ConsumeResponseListener (com.android.billingclient.api), whose
 * served releases lack Purchase.getSku, which the billing service calls: hears how a consume ended,
 * on the main thread.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
