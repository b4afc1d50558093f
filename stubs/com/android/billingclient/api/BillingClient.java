/*
 * Stand-in for Google Play Billing's client (com.android.billingclient.api), the store's purchase
 * library: its served releases lack Purchase.getSku, which the billing service calls, so it can't
 * be had here. It answers unpaid: it sells only what a test has put in BillingStore. Answers go
 * through the main looper, as the library answers on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    /**
     * Only seven of the library's codes are defined, with its values; codes such as
     * BILLING_UNAVAILABLE or DEVELOPER_ERROR never arise here.
     */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("A context is needed");
            }
            if (listener == null) {
                throw new IllegalArgumentException("A purchases listener is needed");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Pending purchases must be enabled");
            }
            return new BillingClient(context, listener);
        }
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final String packageName;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int state = DISCONNECTED;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.packageName = context.getPackageName();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return state == CONNECTED;
    }

    /**
     * Connects; the listener hears OK on the main looper, unless endConnection came first.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        if (state == DISCONNECTED) {
            state = CONNECTING;
        }
        mainHandler.post(() -> {
            if (state == DISCONNECTED) {
                return;
            }
            state = CONNECTED;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    /**
     * Nothing here ever calls onBillingServiceDisconnected, which the library sends when its store
     * service connection drops; the state leaves CONNECTED only through endConnection.
     */
    public void endConnection() {
        state = DISCONNECTED;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final int code;
        final List<SkuDetails> found;
        if (isReady()) {
            code = BillingResponseCode.OK;
            found = BillingStore.findProducts(params.getSkusList(), params.getType());
        } else {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
            found = null;
        }
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(code), found));
    }

    /**
     * An owned product is refused at once with ITEM_ALREADY_OWNED. Otherwise the flow is shown and
     * its end reaches the purchases listener: USER_CANCELED when a test asked to cancel it,
     * ITEM_UNAVAILABLE for a product the store does not know, ERROR while unpaid, and OK with the
     * new purchase when paid.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is ignored and no purchase screen appears, unlike the library, which shows
        // it over that activity; BillingStore.runFlow settles the outcome at once.
        if (!isReady()) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        String sku = params.getSkuDetails().getSku();
        if (BillingStore.owns(sku)) {
            return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
        }
        final List<Purchase> bought = new ArrayList<>();
        final int code = BillingStore.runFlow(sku, packageName, bought);
        mainHandler.post(() -> listener.onPurchasesUpdated(new BillingResult(code),
                code == BillingResponseCode.OK ? bought : null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!isReady()) {
            return new Purchase.PurchasesResult(null);
        }
        return new Purchase.PurchasesResult(BillingStore.ownedPurchases(skuType));
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener responseListener) {
        final String token = params.getPurchaseToken();
        final int code;
        if (!isReady()) {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        } else if (BillingStore.consume(token)) {
            code = BillingResponseCode.OK;
        } else {
            code = BillingResponseCode.ITEM_NOT_OWNED;
        }
        mainHandler.post(() -> responseListener.onConsumeResponse(new BillingResult(code), token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            final AcknowledgePurchaseResponseListener responseListener) {
        final int code;
        if (!isReady()) {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        } else if (BillingStore.acknowledge(params.getPurchaseToken())) {
            code = BillingResponseCode.OK;
        } else {
            code = BillingResponseCode.ITEM_NOT_OWNED;
        }
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }
}
