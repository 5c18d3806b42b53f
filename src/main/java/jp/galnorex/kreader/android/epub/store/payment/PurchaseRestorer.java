/*
 * Restores purchases the user already owns and reports the outcome through a callback. restore()
 * checks the network and login state, then queryPurchases() connects a BillingClient and queries
 * subscriptions, then in-app purchases from inside that query's callback. For each purchase found,
 * it Base64-encodes the receipt JSON and signature into the shared requestParams map and starts a
 * SubscriptionLogTask. After the in-app query, the shared purchased flag decides whether the
 * callback gets the success message or the "none found" error.
 */
package jp.galnorex.kreader.android.epub.store.payment;

import app.billing.RefreshListener;
import app.billing.ProductParams;
import com.android.billingclient.api.BillingClientStateListener;
import app.billing.ProductDetailsListCallback;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.BillingClient;
import jp.galnorex.kreader.android.epub.R;

import android.app.Activity;
import android.util.Base64;

import com.android.billingclient.api.Purchase;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;

import app.dialog.LayoutModes;

/**
 * Queries the subscriptions and in-app purchases the user already owns and
 * hands each receipt to a {@link SubscriptionLogTask}.
 */
public class PurchaseRestorer implements ProductDetailsListCallback {
    /**
     * Used to build the billing client and read layout mode, network, login state and string
     * resources.
     */
    private final Activity activity;
    /**
     * Receives the localized message for each outcome, including connection and billing failures.
     */
    private final RestoreCallback callback;
    /**
     * Set when either query finds at least one purchase. It is read only after the in-app query,
     * to choose between success and error.
     */
    private boolean purchased;
    /**
     * Created on the first queryPurchases call and reused afterwards. This instance is registered
     * as its listener.
     */
    private BillingClient billingClient;
    /**
     * One map shared by every purchase. It is cleared and refilled before each SubscriptionLogTask
     * is built, and the same map object is passed to each task. LinkedHashMap keeps the keys in
     * insertion order.
     */
    private final Map requestParams;

    /**
     * Only stores its arguments; no billing work starts until restore() is called.
     */
    public PurchaseRestorer(final Activity activity, final RestoreCallback callback) {
        this.activity = activity;
        this.callback = callback;
        this.requestParams = new LinkedHashMap();
    }

    /**
     * Runs asynchronously. Results reach the callback from billing listeners, not through a return
     * value.
     */
    private void queryPurchases() {
        // Read once per call, then sent as the memberId string for every purchase from both
        // queries.
        final int layoutMode = LayoutModes.getLayoutMode(this.activity);
        // The null check reuses an existing client, so repeated restores do not build a new one
        // each time.
        if(billingClient == null)
            this.billingClient = BillingClient.newBuilder(this.activity)
                .enablePendingPurchases(
                            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
                    )
                .setListener(this)
                .build();
        // The connection result arrives in this listener. Nothing is queried until setup finishes.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // 0 is BillingResponseCode.OK. Any other code reports a processing error and skips
                // both queries.
                if (billingResult.getResponseCode() != 0) {
                    callback.onError(activity.getString(R.string.error_store_processing));
                    return;
                }
                KReaderLog.warn("BillingResponseCode.OK");

                //sub
                ProductParams subsParams = ProductParams.builder()
                        .setProductType("subs")
                        .build();
                // Subscriptions are queried first. The in-app query starts inside this callback,
                // so the final message reflects both result sets.
                billingClient.queryPurchasesAsync(
                        subsParams,
                        new RefreshListener() {
                            @Override
                            public void onResult(
                                    BillingResult billingResult,
                                    List list /* <Purchase> */  ) {
                                // An empty list skips only the loop; the in-app query below still
                                // runs.
                                if (!list.isEmpty()) {
                                    for (final Object obj : list) {
                                        /*
                                         * すでに課金されているもの一覧
                                         */

                                        Purchase data = (Purchase)obj; //データ収集
                                        // Drops the previous purchase's entries, so each task is
                                        // built from this purchase's values only.
                                        requestParams.clear();

                                        // Only the first entry of data.getProducts() is used as the product
                                        // id; an empty list would throw here.
                                        String productId = data.getProducts().get(0);

                                        // This sentinel is sent when the purchase has no original
                                        // JSON.
                                        String receipt = "NO_RECEIPT";
                                        if(!EpubTextUtils.isNullOrEmpty(data.getOriginalJson())){
                                            // URL-safe alphabet with no padding and no line
                                            // breaks. For example, a 4-byte input encodes to 6
                                            // characters instead of 8 with "==".
                                            receipt = android.util.Base64.encodeToString(data.getOriginalJson().getBytes(), android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE);
                                        }
                                        // Uses the same sentinel as the receipt when the signature
                                        // is null or empty.
                                        String signature = "NO_RECEIPT";
                                        if(!EpubTextUtils.isNullOrEmpty(data.getSignature())){
                                            signature = android.util.Base64.encodeToString(data.getSignature().getBytes(), android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE);
                                        }

                                        // Marks the entry as a subscription, where the in-app
                                        // branch sends "coin(cache)" instead. "recipt" is the key
                                        // name as used here.
                                        requestParams.put("type" , "subscription");
                                        requestParams.put("memberId", String.valueOf(layoutMode));
                                        requestParams.put("recipt", receipt);
                                        requestParams.put("signature", signature);
                                        KReaderLog.warn(productId + ".getOriginalJson()(購入済み)");
                                        KReaderLog.warn(productId + ".getSignature()(購入済み) : " + signature);

                                        // Setting this here lets the in-app callback report
                                        // success even if only subscriptions were found.
                                        purchased = true;
                                        // One task is started per purchase. execute() returns
                                        // immediately, so tasks are not awaited before the
                                        // callback fires.
                                        new SubscriptionLogTask(
                                                activity,
                                                productId,
                                                requestParams
                                        ).execute();
                                    }
                                }

                                //in
                                ProductParams inappParams = ProductParams.builder()
                        .setProductType("inapp")
                        .build();
                                // Runs only after the subscription results have been processed.
                                billingClient.queryPurchasesAsync(
                                        inappParams,
                                        new RefreshListener() {
                                            @Override
                                            public void onResult(
                                                    BillingResult billingResult,
                                                    List list) {
                                                // With an empty list, the outcome depends only on
                                                // what the subscription query set.
                                                if (!list.isEmpty()) {
                                                    for (final Object obj : list) {
                                                        /*
                                                         * すでに課金されているもの一覧
                                                         */

                                                        com.android.billingclient.api.Purchase data = (com.android.billingclient.api.Purchase)obj; //データ収集
                                                        requestParams.clear();

                                                        // As in the subscription branch, only the first
                                                        // product id is used.
                                                        String productId = data.getProducts().get(0);

                                                        String receipt = "NO_RECEIPT";
                                                        if(!EpubTextUtils.isNullOrEmpty(data.getOriginalJson())){
                                                            receipt = android.util.Base64.encodeToString(data.getOriginalJson().getBytes(), android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE);
                                                        }
                                                        String signature = "NO_RECEIPT";
                                                        if(!EpubTextUtils.isNullOrEmpty(data.getSignature())){
                                                            signature = android.util.Base64.encodeToString(data.getSignature().getBytes(), android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE);
                                                        }

                                                        // Same fields as the subscription entry, but with
                                                        // the in-app type value.
                                                        requestParams.put("type" , "coin(cache)");
                                                        requestParams.put("memberId", String.valueOf(layoutMode));
                                                        requestParams.put("recipt", receipt);
                                                        requestParams.put("signature", signature);
                                                        KReaderLog.warn(productId + ".getOriginalJson()(購入済み)");
                                                        KReaderLog.warn(productId + ".getSignature()(購入済み) : " + signature);

                                                        // Shares the flag with the subscription branch, so
                                                        // one purchase from either query is enough for
                                                        // success.
                                                        purchased = true;
                                                        new SubscriptionLogTask(
                                                                activity,
                                                                productId,
                                                                requestParams
                                                        ).execute();
                                                    }
                                                }

                                                // report whether any purchase was found
                                                if (!purchased) {
                                                    // Returning here prevents the success message from
                                                    // also being sent.
                                                    callback.onError(activity.getString(R.string.error_store_none));
                                                    return;
                                                }

                                                // Sent once both queries have finished and at least
                                                // one purchase was handed to a task.
                                                callback.onSuccess(activity.getString(R.string.purchase_restore_success));
                                            }
                                        });
                            }
                        });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnect is attempted; a dropped service ends the restore with a processing
                // error.
                callback.onError(activity.getString(R.string.error_store_processing));
            }
        });
    }

    /**
     * Entry point. Each failing check reports its own message and stops before any billing call.
     */
    public void restore() {
        // Without a network, no connection is attempted.
        if (!NetworkUtils.isNetworkAvailable(this.activity)) {
            this.callback.onError(this.activity.getString(R.string.error_general_connection));
            return;
        }

        // queryPurchases runs only when LoginState.needsLogin returns true; otherwise the
        // not-logged-in message is sent.
        if (LoginState.needsLogin(this.activity)) {
            this.queryPurchases();
        } else {
            this.callback.onError(this.activity.getString(R.string.error_not_logged_in));
        }
    }

    /**
     * Implemented by the caller to show or handle the result messages.
     */
    public interface RestoreCallback {
        void onError(final String message);

        void onSuccess(final String message);
    }

    /**
     * Required by ProductDetailsListCallback; product details are never requested here.
     */
    @Override
    public void onProductDetailsListResult(BillingResult billingResult, List list) {
        // Nothing to do; this class only restores purchases the user already owns.
    }
}
