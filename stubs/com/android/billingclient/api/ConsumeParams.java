/*
 * Stand-in for Google Play Billing's ConsumeParams (com.android.billingclient.api), whose served
 * releases lack Purchase.getSku, which the billing service calls: the token of the purchase to
 * consume.
 */
package com.android.billingclient.api;

public final class ConsumeParams {
    public static final class Builder {
        private String purchaseToken;

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            if (purchaseToken == null) {
                throw new IllegalArgumentException("The purchase token must be set");
            }
            return new ConsumeParams(purchaseToken);
        }
    }

    private final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getPurchaseToken() {
        return purchaseToken;
    }
}
