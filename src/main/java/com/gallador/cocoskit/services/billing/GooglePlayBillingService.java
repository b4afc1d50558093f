/*
 * Wraps the Play Billing client behind static methods called from native code, and sends results
 * back through native callbacks. onStart builds one shared client and connects, and
 * canMakePurchases gates every entry point, reconnecting when the client is not connected.
 * productInfoRequest records which ids are consumable and caches their SkuDetails, which
 * makePurchase needs before it can launch a flow. Purchase results arrive in onPurchasesUpdated
 * and are forwarded on the GL thread. Restore, incomplete-purchase scans and finalisePurchase each
 * re-query owned in-app purchases and split them by the consumable flag, all through static state
 * shared by every instance.
 */
package com.gallador.cocoskit.services.billing;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.Service;
import com.gallador.ogk.ThreadHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class GooglePlayBillingService extends Service implements PurchasesUpdatedListener
{
    /**
     * Snapshot of the library purchase fields needed for the native report and for finalising,
     * built before work is posted to the GL thread in onPurchasesUpdated.
     */
    static class Purchase
    {
        public String orderId;
        public String sku;
        public String purchaseToken;
        public String data;
        public String dataSignature;
        /**
         * Decides in finalisePurchase whether a non-consumable still needs an acknowledgement
         * request.
         */
        public boolean alreadyAcknowledged;
        public int state;

        static Purchase createPurchase(com.android.billingclient.api.Purchase purchase)
        {
            Purchase p = new Purchase();
            p.orderId = purchase.getOrderId();
            p.sku = purchase.getSku();
            p.purchaseToken = purchase.getPurchaseToken();
            p.data = purchase.getOriginalJson();
            p.dataSignature = purchase.getSignature();
            p.alreadyAcknowledged = purchase.isAcknowledged();
            p.state = purchase.getPurchaseState();
            return p;
        }
    }

    private static final String LOG_TAG = "GPBillingService_java";
    /**
     * These codes are passed as the state argument of the native reportPurchaseState.
     */
    private static final int PURCHASE_OUTCOME_SUCCESS = 0;
    private static final int PURCHASE_OUTCOME_FAILED = 1;
    private static final int PURCHASE_OUTCOME_CANCELLED = 2;
    private static final int PURCHASE_OUTCOME_RESTORED = 3;

    /**
     * Shared by all instances: created once in onStart and set to null in onDestroy.
     */
    private static BillingClient mBillingClient;
    /**
     * Set true in the setup callback whatever its result code, and false on disconnect or destroy,
     * so canMakePurchases still checks isReady after it.
     */
    private static boolean mBillingClientConnected;
    /**
     * Filled by productInfoRequest; ids never registered count as non-consumable through
     * isConsumable.
     */
    private static HashMap<String, Boolean> productIdToConsumable = new HashMap<>();
    /**
     * makePurchase fails at once for any id whose details have not been fetched into this cache.
     */
    private static HashMap<String, SkuDetails> productIdToSkuDetails = new HashMap<>();
    /**
     * Order ids handed to finalisePurchase; entries are only added, and an owned consumable whose
     * id is here gets finalised again instead of being reported.
     */
    private static ArrayList<String> finalisedOrders = new ArrayList<>();

    /**
     * Three cases: no client gives false; a client that is not connected starts a new connection
     * and gives false for this call; otherwise the client's isReady decides.
     */
    public static boolean canMakePurchases()
    {
        if (GooglePlayBillingService.mBillingClient == null)
        {
            return false;
        }
        if (!GooglePlayBillingService.mBillingClientConnected)
        {
            startConnection();
            return false;
        }
        return GooglePlayBillingService.mBillingClient.isReady();
    }

    /**
     * Looks the order up among currently owned in-app purchases; returns false when billing is
     * unavailable (the list is empty) or no order id matches, else the true from the private
     * overload.
     */
    public static boolean finalisePurchase(String orderId)
    {
        List<Purchase> purchases = getPurchases();

        for (Purchase p : purchases)
        {
            if (p.orderId.equals(orderId))
            {
                return finalisePurchase(p);
            }
        }

        return false;
    }

    /**
     * Synchronous query of owned in-app purchases; returns an empty list when canMakePurchases is
     * false, which may itself start a connection.
     */
    private static List<Purchase> getPurchases()
    {
        List<Purchase> currentPurchases = new ArrayList<>();

        if (!GooglePlayBillingService.canMakePurchases())
        {
            return currentPurchases;
        }

        com.android.billingclient.api.Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<com.android.billingclient.api.Purchase> purchasesList = result.getPurchasesList();

        for (com.android.billingclient.api.Purchase purchase : purchasesList)
        {
            Purchase p = Purchase.createPurchase(purchase);
            currentPurchases.add(p);
        }

        return currentPurchases;
    }

    /**
     * Only consumables count. Those already finalised are finalised again as a side effect; for
     * example, with two owned consumables of which one was finalised earlier, a consume is sent
     * for that one and the other makes the result true.
     */
    public static boolean hasIncompletePurchases()
    {
        boolean hasIncompletePurchases = false;

        List<Purchase> purchases = getPurchases();

        for (Purchase purchase : purchases)
        {
            if (isConsumable(purchase.sku))
            {
                if (finalisedOrders.contains(purchase.orderId))
                {
                    finalisePurchase(purchase);
                }
                else
                {
                    hasIncompletePurchases = true;
                }
            }
        }

        return hasIncompletePurchases;
    }

    private static boolean isConsumable(String sku)
    {
        // A missing entry gives null, which the check turns into false instead of failing to
        // unbox.
        Boolean consumable = productIdToConsumable.get(sku);
        return (consumable != null && consumable);
    }

    /**
     * Reports failure at once when billing is not ready or the product has no cached details; on
     * an OK launch nothing is reported here, since success or cancellation arrives later through
     * onPurchasesUpdated.
     */
    public static void makePurchase(String productId)
    {
        if (!canMakePurchases())
        {
            reportPurchaseState(PURCHASE_OUTCOME_FAILED, null);
            return;
        }

        if (!productIdToSkuDetails.containsKey(productId))
        {
            reportPurchaseState(PURCHASE_OUTCOME_FAILED, null);
            return;
        }

        BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder();
        paramsBuilder.setSkuDetails(productIdToSkuDetails.get(productId));
        BillingFlowParams params = paramsBuilder.build();

        BillingResult result = mBillingClient.launchBillingFlow(ActivityLocator.getActivity(), params);

        // An item already owned is reported as a restore rather than a failure.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
        {
            reportIAPAlreadyPurchased(productId);
        }
        else if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            reportPurchaseState(PURCHASE_OUTCOME_FAILED, null);
        }
    }

    /**
     * Uses the same filter as hasIncompletePurchases but reports each owned consumable not yet
     * finalised as a success; non-consumables are left to restorePurchases.
     */
    public static void processIncompletePurchases()
    {
        List<Purchase> purchases = getPurchases();

        for (Purchase purchase : purchases)
        {
            if (isConsumable(purchase.sku))
            {
                if (finalisedOrders.contains(purchase.orderId))
                {
                    finalisePurchase(purchase);
                }
                else
                {
                    reportPurchaseState(PURCHASE_OUTCOME_SUCCESS, purchase);
                }
            }
        }
    }

    public static native void populateProduct(String localeTitle, String localeCurrencySymbol, String productTitle, float price, String productIdentifier);

    public static native void productInfoRequestComplete();

    /**
     * consumables[i] is the flag for productIdentifiers[i], so consumables must be at least as
     * long or the loop throws. When billing is not ready, nothing is recorded and no query is
     * made.
     */
    public static void productInfoRequest(String[] productIdentifiers, boolean[] consumables)
    {
        if (!canMakePurchases())
        {
            return;
        }

        for (int i = 0; i < productIdentifiers.length; ++i)
        {
            productIdToConsumable.put(productIdentifiers[i], consumables[i]);
        }

        SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
        paramsBuilder.setSkusList(Arrays.asList(productIdentifiers));
        paramsBuilder.setType(BillingClient.SkuType.INAPP);

        mBillingClient.querySkuDetailsAsync(paramsBuilder.build(), new SkuDetailsResponseListener()
        {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> productList)
            {
                // On an error code or a null list, neither native callback runs, so
                // productInfoRequestComplete is not called for that request.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productList != null)
                {
                    for (SkuDetails product : productList)
                    {
                        // Caching happens on the billing callback thread, before native code hears
                        // about the products.
                        productIdToSkuDetails.put(product.getSku(), product);
                    }

                    // All products are sent to native code on the GL thread, then
                    // productInfoRequestComplete runs once after them.
                    ThreadHelper.callOnGLThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            for (SkuDetails skuDetails : productList)
                            {
                                // Arguments go in as written: the sku fills both localeTitle and
                                // productIdentifier, the formatted price string fills productTitle
                                // and the currency code fills localeCurrencySymbol.
                                String productIdentifier = skuDetails.getSku();
                                String productTitle = skuDetails.getPrice();
                                String localeCurrencySymbol = skuDetails.getPriceCurrencyCode();
                                // The price is in currency units: 1,990,000 micros gives 1.99.
                                populateProduct(productIdentifier, localeCurrencySymbol, productTitle, ((float)skuDetails.getPriceAmountMicros()) / 1000000.0f, productIdentifier);
                            }

                            productInfoRequestComplete();
                        }
                    });
                }
            }
        });
    }

    /**
     * Reports the first owned purchase whose sku matches as restored.
     */
    private static void reportIAPAlreadyPurchased(@NonNull String productId)
    {
        List<Purchase> purchases = getPurchases();

        // find the restored purchase and report it
        for (Purchase purchase : purchases)
        {
            if (purchase.sku.equals(productId))
            {
                reportPurchaseState(PURCHASE_OUTCOME_RESTORED, purchase);
                return;
            }
        }

        // failsafe, report failure if the owned purchase was not found
        reportPurchaseState(PURCHASE_OUTCOME_FAILED, null);
    }

    public static native void reportPurchaseState(int state, String productIdentifier, String orderId, String data, String receipt);

    /**
     * A null purchase becomes four empty strings, so the native method always receives non-null
     * strings.
     */
    private static void reportPurchaseState(int state, Purchase purchase)
    {
        if (purchase != null)
        {
            reportPurchaseState(state, purchase.sku, purchase.orderId, purchase.data, purchase.dataSignature);
        }
        else
        {
            reportPurchaseState(state, "", "", "", "");
        }
    }

    /**
     * Reports each owned non-consumable, including ids never registered, as restored; nothing is
     * reported when billing is not ready.
     */
    public static void restorePurchases()
    {
        List<Purchase> purchases = getPurchases();

        for (Purchase purchase : purchases)
        {
            if (!isConsumable(purchase.sku))
            {
                reportPurchaseState(PURCHASE_OUTCOME_RESTORED, purchase);
            }
        }
    }

    /**
     * Asynchronous, and needs mBillingClient to be non-null; the connected flag changes only
     * inside these callbacks.
     */
    private static void startConnection()
    {
        mBillingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult)
            {
                mBillingClientConnected = true;

                // query purchases once connected
                mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                mBillingClientConnected = false;
            }
        });
    }

    @Override
    public void onDestroy()
    {
        // The client is ended and cleared, so canMakePurchases returns false until a later onStart
        // builds a new one.
        mBillingClient.endConnection();
        mBillingClientConnected = false;
        mBillingClient = null;
    }

    /**
     * Library purchases are converted on the calling thread and the outcome is reported on the GL
     * thread; an OK result with a null list reports nothing.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, @Nullable final List<com.android.billingclient.api.Purchase> purchases)
    {
        final List<Purchase> purchasesList = new ArrayList<>();
        final int responseCode = result.getResponseCode();

        if (purchases != null)
        {
            for (com.android.billingclient.api.Purchase p : purchases)
            {
                purchasesList.add(Purchase.createPurchase(p));
            }
        }

        ThreadHelper.callOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                switch (responseCode)
                {
                    // Each purchase in an OK update is reported on its own as a success.
                    case BillingClient.BillingResponseCode.OK:
                    {
                        // success
                        for (Purchase p : purchasesList)
                        {
                            reportPurchaseState(PURCHASE_OUTCOME_SUCCESS, p);
                        }
                        break;
                    }
                    // Cancellation and every other code carry no purchase, so native code receives
                    // empty strings.
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                    {
                        // cancelled
                        reportPurchaseState(PURCHASE_OUTCOME_CANCELLED, null);
                        break;
                    }
                    default:
                    {
                        // unknown failure
                        reportPurchaseState(PURCHASE_OUTCOME_FAILED, null);
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void onStart()
    {
        // While a client exists, further onStart calls from any instance change nothing.
        if (mBillingClient == null)
        {
            BillingClient.Builder builder = BillingClient.newBuilder(ActivityLocator.getActivity());
            builder.setListener(this);
            builder.enablePendingPurchases();
            mBillingClient = builder.build();

            startConnection();
        }
    }

    /**
     * Records the order first, then consumes a consumable or acknowledges an unacknowledged
     * non-consumable; returns true once the request is sent, without waiting for the response.
     */
    private static boolean finalisePurchase(Purchase p)
    {
        Log.d(LOG_TAG, "Finalising");

        // remember the order as finalised
        finalisedOrders.add(p.orderId);

        if (isConsumable(p.sku))
        {
            ConsumeParams.Builder builder = ConsumeParams.newBuilder();
            builder.setPurchaseToken(p.purchaseToken);
            ConsumeParams params = builder.build();

            mBillingClient.consumeAsync(params, new ConsumeResponseListener()
            {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
                {

                }
            });
        }
        // non consumable acknowledgements
        else if (!p.alreadyAcknowledged)
        {
            AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
            builder.setPurchaseToken(p.purchaseToken);
            AcknowledgePurchaseParams params = builder.build();

            mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener()
            {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                {

                }
            });
        }

        return true;
    }
};
