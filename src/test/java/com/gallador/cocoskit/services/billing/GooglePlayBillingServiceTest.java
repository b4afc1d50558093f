/*
 * Exercises the static API of GooglePlayBillingService against BillingStore, whose products, paid
 * flag and next-flow cancellation the tests control. A Robolectric shadow replaces the native
 * callbacks and records each one as a list in a shared synchronized list. A product call holds its
 * fields, the completion is ["complete"], and a purchase report holds state, product id, order id,
 * data and receipt. Before each test, start() resets the store, sets up and connects the
 * activity's client, and clears the record. The tests expect state 0 after a purchase, 1 when an
 * unpaid store fails it, 2 for a cancelled flow and 3 for an already owned product.
 */
package com.gallador.cocoskit.services.billing;


import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStore;
import com.gallador.bubblegenius.BubblesActivity;
import com.gallador.bubblegenius.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GooglePlayBillingServiceTest.ShadowNative.class)
public class GooglePlayBillingServiceTest {
    @Implements(GooglePlayBillingService.class)
    public static class ShadowNative {
        static final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected static void populateProduct(String localeTitle, String localeCurrencySymbol, String productTitle, float price, String productIdentifier) {
            calls.add(Arrays.asList("product", localeTitle, localeCurrencySymbol, productTitle, price, productIdentifier));
        }

        @Implementation
        protected static void productInfoRequestComplete() {
            calls.add(Collections.singletonList("complete"));
        }

        @Implementation
        protected static void reportPurchaseState(int state, String productIdentifier, String orderId, String data, String receipt) {
            calls.add(Arrays.asList(state, productIdentifier, orderId, data, receipt));
        }
    }

    private ActivityController<BubblesActivity> controller;

    @Before
    public void start() {
        BillingStore.reset();
        ShadowNative.calls.clear();
        // The calls made during setup and connection are cleared at the end of start(), so each
        // test sees only the calls it causes itself.
        controller = Game.setup();
        GooglePlayBillingService.canMakePurchases();
        // Idling the looper lets the client's connection finish before any test uses the service.
        Game.idle();
        ShadowNative.calls.clear();
    }

    /** The stand-in has no member that sets it paid; this test alone sets its private flag. */
    private static void setPaid() {
        synchronized (BillingStore.class) {
            try {
                // The field is static, so it is read and written with a null target; a missing
                // field surfaces as an AssertionError that fails the test.
                Field paid = BillingStore.class.getDeclaredField("paid");
                paid.setAccessible(true);
                paid.setBoolean(null, true);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Paid store with a consumable "coins" and a non-consumable "noads", both requested. */
    private static void paid() {
        // Prices are in micros, so 1990000 becomes the 1.99 asserted in the product test.
        BillingStore.addProduct("coins", BillingClient.SkuType.INAPP, "Coins", "A bag of coins", 1990000, "USD");
        BillingStore.addProduct("noads", BillingClient.SkuType.INAPP, "No ads", "Removes ads", 2990000, "EUR");
        setPaid();
        // The boolean array runs parallel to the ids: coins is marked true and noads false,
        // matching the consumable and non-consumable of the comment above.
        GooglePlayBillingService.productInfoRequest(new String[] {"coins", "noads"}, new boolean[] {true, false});
        Game.idle();
        ShadowNative.calls.clear();
    }

    /** Buys the product and returns what reached the native side. */
    private static List<Object> buy(String productId) {
        ShadowNative.calls.clear();
        GooglePlayBillingService.makePurchase(productId);
        Game.idle();
        // Each purchase must reach the native side with exactly one report.
        assertEquals(1, ShadowNative.calls.size());
        return ShadowNative.calls.get(0);
    }

    @Test
    public void canMakePurchasesOnlyOnceTheClientIsBuiltAndConnected() {
        // The connected activity from start() is destroyed, and a new one is built to watch its
        // client come up step by step.
        controller.destroy();
        ActivityController<BubblesActivity> next = Robolectric.buildActivity(BubblesActivity.class).create();
        assertFalse(GooglePlayBillingService.canMakePurchases());
        next.start();
        // The answer stays false after start until the looper runs, so the connection completes
        // only through idle.
        assertFalse(GooglePlayBillingService.canMakePurchases());
        Game.idle();
        assertTrue(GooglePlayBillingService.canMakePurchases());
    }

    @Test
    public void unpaidStoreFindsNoProductAndFailsThePurchase() {
        GooglePlayBillingService.productInfoRequest(new String[] {"coins"}, new boolean[] {true});
        Game.idle();
        // An unpaid store populates no product, but the completion call is still made.
        assertEquals(Collections.singletonList(Collections.singletonList("complete")), ShadowNative.calls);

        // A failed purchase reports state 1 with every string empty.
        assertEquals(Arrays.asList(1, "", "", "", ""), buy("coins"));
    }

    @Test
    public void productInfoRequestPopulatesEachProductThenCompletes() {
        BillingStore.addProduct("coins", BillingClient.SkuType.INAPP, "Coins", "A bag of coins", 1990000, "USD");
        setPaid();
        GooglePlayBillingService.productInfoRequest(new String[] {"coins"}, new boolean[] {true});
        Game.idle();

        assertEquals(2, ShadowNative.calls.size());
        List<Object> product = ShadowNative.calls.get(0);
        // Index 2 is the currency-symbol parameter, which receives the store's currency code.
        assertEquals("USD", product.get(2));
        assertEquals(1.99f, (Float) product.get(4), 1e-6f);
        assertEquals("coins", product.get(5));
        assertEquals(Collections.singletonList("complete"), ShadowNative.calls.get(1));
    }

    @Test
    public void makePurchaseReportsSuccessWithTheOrder() {
        paid();
        List<Object> report = buy("coins");

        assertEquals(0, report.get(0));
        assertEquals("coins", report.get(1));
        // The purchase data must contain the order id, and the receipt must be non-empty.
        assertTrue(((String) report.get(3)).contains((String) report.get(2)));
        assertFalse(((String) report.get(4)).isEmpty());
    }

    @Test
    public void makePurchaseReportsACancelledFlowAndRestoresAnOwnedProduct() {
        paid();
        // Only the next flow is cancelled: the first buy reports 2, the second succeeds, and a
        // third buy of the owned noads reports 3 with the order id of the second.
        BillingStore.cancelNextFlow();
        assertEquals(Arrays.asList(2, "", "", "", ""), buy("noads"));

        List<Object> bought = buy("noads");
        assertEquals(Arrays.asList(3, "noads", bought.get(2)), buy("noads").subList(0, 3));
    }

    @Test
    public void anUnfinishedConsumableIsIncompleteUntilFinalisedAndConsumed() {
        paid();
        List<Object> bought = buy("coins");
        assertTrue(GooglePlayBillingService.hasIncompletePurchases());

        ShadowNative.calls.clear();
        // No idle is needed here: the pending purchase is reported again straight away, identical
        // to the first report.
        GooglePlayBillingService.processIncompletePurchases();
        assertEquals(Collections.singletonList(bought), ShadowNative.calls);

        // Finalising by order id returns true, and after idle the consumable is consumed, so
        // buying it again succeeds under a new order id.
        assertTrue(GooglePlayBillingService.finalisePurchase((String) bought.get(2)));
        Game.idle();
        assertFalse(GooglePlayBillingService.hasIncompletePurchases());
        List<Object> again = buy("coins");
        assertEquals(0, again.get(0));
        assertNotEquals(bought.get(2), again.get(2));
    }

    @Test
    public void restorePurchasesReportsOwnedNonConsumablesAcknowledgedOnceFinalised() {
        paid();
        buy("coins");
        List<Object> bought = buy("noads");
        assertTrue(GooglePlayBillingService.finalisePurchase((String) bought.get(2)));
        Game.idle();

        ShadowNative.calls.clear();
        // Only the non-consumable is restored, even though coins was also bought in this test, and
        // its data now shows it as acknowledged.
        GooglePlayBillingService.restorePurchases();
        assertEquals(1, ShadowNative.calls.size());
        List<Object> restored = ShadowNative.calls.get(0);
        assertEquals(Arrays.asList(3, "noads", bought.get(2)), restored.subList(0, 3));
        assertTrue(((String) restored.get(3)).contains("\"acknowledged\":true"));
    }
}
