/*
 * Stand-in for Google Play Billing's Purchase (com.android.billingclient.api), whose served
 * releases lack getSku, which the billing service calls: one purchase that BillingStore sold. Its
 * purchase data is JSON made from its fields; as the store's key can't be had, the signature is the
 * Base64 SHA-256 digest of that data.
 */
package com.android.billingclient.api;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class Purchase {
    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        /**
         * Null when the client was not connected.
         */
        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    private static final int PURCHASED = 1;

    private final String orderId;
    private final String packageName;
    private final String sku;
    private final long purchaseTime;
    private final String purchaseToken;
    private final boolean acknowledged;
    private final String originalJson;
    private final String signature;

    Purchase(String orderId, String packageName, String sku, long purchaseTime, String purchaseToken,
            boolean acknowledged) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", orderId);
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseTime", purchaseTime);
            json.put("purchaseToken", purchaseToken);
            json.put("acknowledged", acknowledged);
            this.originalJson = json.toString();
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(originalJson.getBytes(StandardCharsets.UTF_8));
            this.signature = Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The same purchase, acknowledged.
     */
    Purchase acknowledged() {
        return new Purchase(orderId, packageName, sku, purchaseTime, purchaseToken, true);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public int getPurchaseState() {
        return PURCHASED;
    }
}
