/*
 * Stand-in for Google Play Billing's SkuDetailsParams (com.android.billingclient.api), whose served
 * releases lack Purchase.getSku, which the billing service calls: the skus and the type a product
 * query asks for.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {
    public static final class Builder {
        private List<String> skusList;
        private String type;

        private Builder() {
        }

        public Builder setSkusList(List<String> skusList) {
            this.skusList = new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public SkuDetailsParams build() {
            if (skusList == null || type == null) {
                throw new IllegalArgumentException("The skus and the type must be set");
            }
            return new SkuDetailsParams(skusList, type);
        }
    }

    private final List<String> skusList;
    private final String type;

    private SkuDetailsParams(List<String> skusList, String type) {
        this.skusList = skusList;
        this.type = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    List<String> getSkusList() {
        return skusList;
    }

    String getType() {
        return type;
    }
}
