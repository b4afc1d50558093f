/*
 * Stand-in for Google Play Billing's PurchasesUpdatedListener (com.android.billingclient.api),
 * whose served releases lack Purchase.getSku, which the billing service calls: hears how each
 * purchase flow ended, on the main thread.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
