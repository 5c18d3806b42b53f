/*
 * Stand-in for Google Play Billing's BillingClient (no registry serves the billing library, and
 * billing services are not rebuilt). It connects at once and answers unpaid: no purchases are
 * owned, no product is offered, and a purchase flow is refused. Only tests may add owned purchases.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.billing.AcknowledgeParams;
import app.billing.CallbackForwarder;
import app.billing.ConsumeParams;
import app.billing.DetailsConsumer;
import app.billing.ListListener;
import app.billing.ProductDetailsCallback;
import app.billing.ProductDetailsListCallback;
import app.billing.ProductParams;
import app.billing.PurchaseCollector;
import app.billing.RefreshListener;

public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int SERVICE_DISCONNECTED = -1;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Owned purchases by product type; empty unless a test adds one. */
    static final Map<String, List<Purchase>> owned = new HashMap<>();

    private boolean ready;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * This stub reports OK at once on the calling thread, whereas Play Billing connects to the
     * Play service and reports setup later through the listener.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(ProductParams params, RefreshListener listener) {
        List<Purchase> purchases = owned.get(params.getProductType());
        if (!ready || purchases == null || purchases.isEmpty()) {
            new PurchaseCollector(listener).accept(connectionResult());
            return;
        }
        listener.onResult(connectionResult(), new ArrayList<>(purchases));
    }

    /**
     * Only the response comes back; the purchase is not marked acknowledged, as Play Billing would
     * do.
     */
    public void acknowledgePurchase(ConsumeParams params, ProductDetailsCallback listener) {
        new CallbackForwarder(listener).accept(ownedResult(find(params.getPurchaseToken())));
    }

    public void consumeAsync(AcknowledgeParams params, ListListener listener) {
        Purchase purchase = find(params.getPurchaseToken());
        if (ready && purchase != null) {
            for (List<Purchase> purchases : owned.values()) {
                purchases.remove(purchase);
            }
        }
        new DetailsConsumer(listener, params).accept(ownedResult(purchase));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        listener.onProductDetailsResponse(connectionResult(), new ArrayList<>());
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return connectionResult();
        }
        return result(BillingResponseCode.BILLING_UNAVAILABLE, "Purchases are not available.");
    }

    private BillingResult connectionResult() {
        return ready ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready.");
    }

    private BillingResult ownedResult(Purchase purchase) {
        if (!ready || purchase != null) {
            return connectionResult();
        }
        return result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.");
    }

    private static Purchase find(String purchaseToken) {
        for (List<Purchase> purchases : owned.values()) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    public static final class Builder {
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /** No purchase flow completes here, so the listener is never told of an update. */
        public Builder setListener(ProductDetailsListCallback listener) {
            return this;
        }

        /**
         * This stub builds with no checks, whereas Play Billing's builder throws
         * IllegalArgumentException when no purchases-updated listener was set.
         */
        public BillingClient build() {
            return new BillingClient();
        }
    }
}
