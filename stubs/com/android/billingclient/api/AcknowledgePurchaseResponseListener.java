/*
 * Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener
 * (com.android.billingclient.api), whose served releases lack Purchase.getSku, which the billing
 * service calls: hears how an acknowledgement ended, on the main thread.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
