/*
 * Stand-in for Google Play Billing's AcknowledgePurchaseParams (com.android.billingclient.api),
 * whose served releases lack Purchase.getSku, which the billing service calls: the token of the
 * purchase to acknowledge.
 */
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    public static final class Builder {
        private String purchaseToken;

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            if (purchaseToken == null) {
                throw new IllegalArgumentException("The purchase token must be set");
            }
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }

    private final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getPurchaseToken() {
        return purchaseToken;
    }
}
