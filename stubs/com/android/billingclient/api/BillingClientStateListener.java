/*
 * Stand-in for Google Play Billing's BillingClientStateListener (com.android.billingclient.api),
 * whose served releases lack Purchase.getSku, which the billing service calls: hears the client's
 * connection state, on the main thread.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
