/*
 * Tests the billing client with no payment backend behind it. Purchases are seeded through
 * TestPurchases, and each result code is collected in a list that the assertions compare.
 * Connecting succeeds. The client owns nothing until a purchase is seeded, refuses to launch a
 * purchase flow, and lets a seeded purchase be acknowledged and then consumed only once. Params
 * builders reject missing values, and TimeoutTask cancels only a task that has not finished.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestPurchases;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Collects, in call order, the setup result of every client made by connectedClient() and
     * whatever a test's callbacks add. The assertions compare this whole list, so each extra
     * callback shifts the expected contents.
     */
    private final List<Object> seen = new ArrayList<>();

    /**
     * The purchases seeded by TestPurchases.own() are reached through static calls, so clearing
     * them after each test keeps an owned purchase from showing up in a later test's queries.
     */
    @After
    public void forgetPurchases() {
        TestPurchases.clear();
    }

    private BillingClient connectedClient() {
        BillingClient client = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).build();
        // The assertions that follow expect the setup result to be in seen as soon as this call
        // returns, so the listener must be called before startConnection returns.
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                seen.add(billingResult.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        return client;
    }

    /**
     * Returns the response code followed by the purchases. Callers assert on the list right away,
     * so this relies on the listener having run before queryPurchasesAsync returns.
     */
    private List<Object> queryPurchases(BillingClient client, String type) {
        List<Object> result = new ArrayList<>();
        client.queryPurchasesAsync(ProductParams.builder().setProductType(type).build(),
                (billingResult, purchases) -> {
                    result.add(billingResult.getResponseCode());
                    result.addAll(purchases);
                });
        return result;
    }

    @Test
    public void unpaidClientOwnsNothingAndRefusesAPurchase() throws Exception {
        BillingClient client = connectedClient();
        // The only entry so far is the OK from connectedClient's setup listener.
        assertEquals(List.of(BillingClient.BillingResponseCode.OK), seen);
        assertEquals(List.of(BillingClient.BillingResponseCode.OK), queryPurchases(client, BillingClient.ProductType.SUBS));

        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(new ProductDetails("{\"productId\":\"coin_100\"}")).build()))
                .build();
        // A purchase flow is refused with BILLING_UNAVAILABLE even on a connected client. The
        // INAPP query after it shows that the refused flow left nothing owned.
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, client.launchBillingFlow(null, params).getResponseCode());
        assertEquals(List.of(BillingClient.BillingResponseCode.OK), queryPurchases(client, BillingClient.ProductType.INAPP));
    }

    @Test
    public void ownedPurchaseIsAcknowledgedThenConsumedUnderItsToken() throws Exception {
        Purchase purchase = new Purchase("{\"productId\":\"coin_100\",\"purchaseToken\":\"tok-1\",\"purchaseState\":1}", "sig");
        TestPurchases.own(BillingClient.ProductType.INAPP, purchase);
        BillingClient client = connectedClient();
        // With one INAPP purchase seeded, the query gives OK and then that purchase.
        assertEquals(List.of(BillingClient.BillingResponseCode.OK, purchase), queryPurchases(client, BillingClient.ProductType.INAPP));

        client.acknowledgePurchase(ConsumeParams.builder().setPurchaseToken("tok-1").build(),
                billingResult -> seen.add(billingResult.getResponseCode()));
        client.consumeAsync(AcknowledgeParams.builder().setPurchaseToken("tok-1").build(),
                (billingResult, token) -> seen.add(billingResult.getResponseCode() + ":" + token));
        client.consumeAsync(AcknowledgeParams.builder().setPurchaseToken("tok-1").build(),
                (billingResult, token) -> seen.add(billingResult.getResponseCode() + ":" + token));
        // Trace of seen: 0 from the connection setup, 0 from the acknowledge, "0:tok-1" from the
        // first consume, and ITEM_NOT_OWNED for the second consume of the same token. The query
        // after it finds nothing left to own.
        assertEquals(List.of(0, 0, "0:tok-1", BillingClient.BillingResponseCode.ITEM_NOT_OWNED + ":tok-1"), seen);
        assertEquals(List.of(BillingClient.BillingResponseCode.OK), queryPurchases(client, BillingClient.ProductType.INAPP));

        client.endConnection();
        assertFalse(client.isReady());
        // Once endConnection has run, a query answers SERVICE_DISCONNECTED and lists no purchases.
        assertEquals(List.of(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED), queryPurchases(client, BillingClient.ProductType.INAPP));
    }

    @Test
    public void paramsRejectMissingValues() {
        assertThrows(IllegalArgumentException.class, () -> ProductParams.builder().build());
        assertThrows(IllegalArgumentException.class, () -> ConsumeParams.builder().build());
        assertThrows(IllegalArgumentException.class, () -> AcknowledgeParams.builder().build());
        // Only a token that was never set is rejected; an empty token is kept as given.
        assertEquals("", AcknowledgeParams.builder().setPurchaseToken("").build().getPurchaseToken());
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(null)).build());
        assertEquals("ProductDetailsParams cannot be null.", error.getMessage());
    }

    /**
     * The FutureTask named running never ran, but it is still unfinished, so the timeout cancels
     * it and calls its callback. The task that already ran is neither cancelled nor reported,
     * which leaves "timed out" as the only entry.
     */
    @Test
    public void timeoutCancelsOnlyAnUnfinishedTask() {
        FutureTask<Void> running = new FutureTask<>(() -> null);
        new TimeoutTask(running, () -> seen.add("timed out")).run();
        assertTrue(running.isCancelled());

        FutureTask<Void> done = new FutureTask<>(() -> null);
        done.run();
        new TimeoutTask(done, () -> seen.add("late")).run();
        assertEquals(List.of("timed out"), seen);
    }
}
