/*
 * Part of the stand-in for Google Play Billing (com.android.billingclient.api), whose served
 * releases lack Purchase.getSku: the store behind every BillingClient. By default it knows no
 * product and is unpaid, so nothing is sold. Only tests call the public methods, to add products,
 * cancel the next purchase flow and reset it; main code never does. No member sets it to paid: the
 * flag is private and false, and only the billing test, under src/test, sets it by reflection.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class BillingStore {
    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    /** While unpaid, product queries find nothing and purchase flows end in ERROR. */
    private static boolean paid;
    private static boolean cancelNextFlow;
    private static int orderCount;

    private BillingStore() {
    }

    /**
     * Adds a product, or replaces the one with that sku. type is BillingClient.SkuType.INAPP.
     */
    public static synchronized void addProduct(String sku, String type, String title, String description,
            long priceAmountMicros, String priceCurrencyCode) {
        products.put(sku, new SkuDetails(sku, type, title, description, priceAmountMicros, priceCurrencyCode));
    }

    /**
     * The next purchase flow that is shown ends with USER_CANCELED.
     */
    public static synchronized void cancelNextFlow() {
        cancelNextFlow = true;
    }

    /**
     * Back to the default: no product, nothing owned, unpaid, no cancel pending.
     */
    public static synchronized void reset() {
        products.clear();
        owned.clear();
        paid = false;
        cancelNextFlow = false;
    }

    static synchronized List<SkuDetails> findProducts(List<String> skus, String type) {
        List<SkuDetails> found = new ArrayList<>();
        if (!paid || skus == null) {
            return found;
        }
        for (String sku : skus) {
            SkuDetails details = products.get(sku);
            if (details != null && details.getType().equals(type)) {
                found.add(details);
            }
        }
        return found;
    }

    static synchronized boolean owns(String sku) {
        for (Purchase purchase : owned) {
            if (purchase.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ends a shown purchase flow and returns its response code; a purchase made is owned from now
     * on and added to bought.
     */
    static synchronized int runFlow(String sku, String packageName, List<Purchase> bought) {
        if (cancelNextFlow) {
            cancelNextFlow = false;
            return BillingClient.BillingResponseCode.USER_CANCELED;
        }
        if (!products.containsKey(sku)) {
            return BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
        }
        if (!paid) {
            return BillingClient.BillingResponseCode.ERROR;
        }
        String orderId = String.format(Locale.US, "GPA.0000-0000-0000-%05d", ++orderCount);
        Purchase purchase = new Purchase(orderId, packageName, sku, System.currentTimeMillis(),
                UUID.randomUUID().toString(), false);
        owned.add(purchase);
        bought.add(purchase);
        return BillingClient.BillingResponseCode.OK;
    }

    static synchronized List<Purchase> ownedPurchases(String type) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned) {
            SkuDetails details = products.get(purchase.getSku());
            if (details != null && details.getType().equals(type)) {
                found.add(purchase);
            }
        }
        return found;
    }

    static synchronized boolean consume(String purchaseToken) {
        int index = indexOf(purchaseToken);
        if (index < 0) {
            return false;
        }
        owned.remove(index);
        return true;
    }

    static synchronized boolean acknowledge(String purchaseToken) {
        int index = indexOf(purchaseToken);
        if (index < 0) {
            return false;
        }
        owned.set(index, owned.get(index).acknowledged());
        return true;
    }

    private static int indexOf(String purchaseToken) {
        for (int i = 0; i < owned.size(); ++i) {
            if (owned.get(i).getPurchaseToken().equals(purchaseToken)) {
                return i;
            }
        }
        return -1;
    }
}
