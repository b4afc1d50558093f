/*
 * Stand-in for Google Play Billing's BillingResult (com.android.billingclient.api), whose served
 * releases lack Purchase.getSku, which the billing service calls: the response code of one answer,
 * one of BillingClient.BillingResponseCode.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
