/*
 * Recovers a subscription purchase and registers its receipt with the server. startPurchase checks
 * the network and login state, then runs SubscriptionCheckTask. On success it stores the product
 * id and calls connectBillingClient, which finds the matching "subs" purchase, acknowledges it if
 * needed, and passes its receipt to SubscriptionEntryTask in startReceiptRecovery. The fields
 * productId, receipt and receiptSignature are filled as the flow advances, and each step records
 * an outcome in logData. Every path except the two early failures in startPurchase ends in
 * reportResult, which notifies the PaymentListener, sends the log and ends the billing connection.
 */
package jp.galnorex.kreader.android.epub.store.payment;

import app.billing.RefreshListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.BillingClient;
import app.sync.ApiResultCode;

import android.app.Activity;
import android.util.Base64;

import com.android.billingclient.api.Purchase;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.billing.ConsumeParams;
import app.billing.ProductDetailsCallback;
import app.billing.ProductDetailsListCallback;
import app.billing.ProductParams;

import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;

import util001.framework.init.AppStrings;

/**
 * Also receives the acknowledge result, since this instance is passed as the callback to
 * acknowledgePurchase and as the billing client's listener.
 */
public class GooglePaymentHandler
        implements ProductDetailsCallback, ProductDetailsListCallback {

    /**
     * Receives one final message per flow: onSuccess only after a successful entry, and onFailure
     * for every other outcome.
     */
    public interface PaymentListener {
        void onSuccess(String message);

        void onFailure(String message);
    }

    private final Activity activity;
    private final PaymentListener listener;
    /**
     * A LinkedHashMap, so entries keep the order in which steps first wrote them. Writing a key
     * again replaces its value but keeps its original position, as when
     * recover_connectionGppCliant is set and later overwritten.
     */
    private final Map logData;

    private BillingClient billingClient;
    private String productId;
    private String receipt;
    private String receiptSignature;
    /**
     * Only incremented, never reset, so one handler starts at most RETRY_MAX acknowledge retries
     * over its lifetime.
     */
    private int acknowledgeRetryCount = 0;

    public GooglePaymentHandler(Activity activity, PaymentListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.logData = new LinkedHashMap<String, String>();
    }

    //購入情報のリカバリ処理
    private void startReceiptRecovery() {
        // Sends the receipt and signature last stored in the fields, so callers must set them
        // first. The switch uses enum ordinals, so reordering ApiResultCode's constants changes
        // which message each result gets.
        new SubscriptionEntryTask(activity, receipt, receiptSignature,
                new SubscriptionEntryTask.EntryCallback() {
                    @Override
                    public void onResult(ApiResultCode resultCode) {
                        logData.put("recover_entry", resultCode.name());
                        // 結果コードの序数ごとにメッセージを出し分ける
                        switch (resultCode.ordinal()) {
                            case 64:
                                reportResult(2131755942, false,
                                        "recover_entry", resultCode.name());
                                break;
                            // Ordinal 0 is the only branch that sets StoreLauncher.authPending and
                            // reports through onSuccess (notifyBack true).
                            case 0:
                                StoreLauncher.authPending = true;
                                reportResult(2131755943, true, "recover_entry", resultCode.name());
                                break;
                            case 76:
                                reportResult(2131755940, false,
                                        "recover_entry", resultCode.name());
                                break;
                            case 78:
                                reportResult(2131755941, false,
                                        "recover_entry", resultCode.name());
                                break;
                            default:
                                reportResult(2131755938, false,
                                        "recover_entry", resultCode.name());
                                break;
                        }
                    }
                }).executeSerially();
    }

    //ログ送信、接続解除
    private void sendLogAndDisconnect() {
        // The log is sent even when no billing client was created. The connection is ended only if
        // the client exists and reports ready.
        new SubscriptionLogTask(activity, productId, logData).executeSerially();
        KReaderLog.warn("send log : " + logData);
        if (billingClient == null) {
            return;
        }
        boolean ready = billingClient.isReady();
        if (!ready) {
            return;
        }
        billingClient.endConnection();
        KReaderLog.warn("The BillingClient is disconnected.");
    }

    //購入の確認のリトライ処理
    private void retryAcknowledgePurchase() {
        // Counts the retry before the query is started, so the check in onProductDetailsResponse
        // sees how many retries have begun.
        acknowledgeRetryCount++;

        ProductParams params = ProductParams.builder()
                .setProductType("subs")
                .build();
        billingClient.queryPurchasesAsync(params, new RefreshListener() {
            @Override
            public void onResult(BillingResult queryResult, List queryPurchases) {

                // With no subscription purchases at all, the flow ends here with the same failure
                // message as the no-match case below.
                if (queryPurchases.isEmpty()) {
                    logData.put("retryAcknowledgePurchase", "PURCHASES_NOT_FOUND");
                    KReaderLog.warn(String.format("購入処理失敗 : %s", "PURCHASES_NOT_FOUND"));
                    reportResult(2131755956, false,
                            "retryAcknowledgePurchase", "PURCHASES_NOT_FOUND");
                    return;
                }

                // Matches only the first product id of each purchase against productId; the first
                // match decides the outcome and returns, so later purchases are not looked at.
                for (Object item : queryPurchases) {
                    Purchase purchase = (Purchase) item;
                    KReaderLog.warn(purchase.getProducts().get(0) + AppStrings.SEPARATOR + purchase.getOriginalJson());
                    if (!productId.equals(purchase.getProducts().get(0))) {
                        continue;
                    }
                    receipt = purchase.getOriginalJson();
                    receiptSignature = purchase.getSignature();
                    logData.put("retryAcknowledgePurchase", "ok");
                    KReaderLog.warn(productId + ".getOriginalJson()(購入済み) : " + receipt);
                    KReaderLog.warn(productId + ".getSignature()(購入済み) : " + receiptSignature);
                    // An acknowledged purchase needs no further call and goes straight to server
                    // registration.
                    if (purchase.isAcknowledged()) {
                        KReaderLog.warn("購入処理完了(承認済み)");
                        startReceiptRecovery();
                        return;
                    }
                    ConsumeParams consumeParams = ConsumeParams
                            .builder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    // Its result comes back to onProductDetailsResponse, which may start another
                    // retry.
                    billingClient.acknowledgePurchase(consumeParams, GooglePaymentHandler.this);
                    return;
                }

                // Reached when purchases exist but none matches productId.
                logData.put("retryAcknowledgePurchase", "PURCHASES_NOT_FOUND");
                KReaderLog.warn(String.format("購入処理失敗 : %s", "PURCHASES_NOT_FOUND"));
                reportResult(2131755956, false,
                        "retryAcknowledgePurchase", "PURCHASES_NOT_FOUND");
            }
        });
    }

    //結果の通知とログ送信
    private void reportResult(int messageId, final boolean notifyBack,
                              final String key, final String value) {
        // Refreshes the receipt and signature from the current purchases so the log can carry
        // them. These values are written into logData only when the async callback runs, after the
        // code below has already continued.
        if (billingClient != null) {
            //購入レシートと署名を取得し直してログに追加する
            ProductParams params = ProductParams.builder()
                    .setProductType("subs")
                    .build();
            billingClient.queryPurchasesAsync(params, new RefreshListener() {
                @Override
                public void onResult(BillingResult billingResult, List purchases) {
                    for (Object item : purchases) {
                        Purchase purchase = (Purchase) item;
                        String purchase_id = (String) purchase.getProducts().get(0);
                        if (!purchase_id.equals(productId)) {
                            continue;
                        }
                        receipt = purchase.getOriginalJson();
                        receiptSignature = purchase.getSignature();
                        break;
                    }
                    String receiptStr;
                    String signatureStr;
                    // Null or empty values become placeholders; others are Base64 encoded
                    // URL-safe, without padding or line breaks, e.g. "ab" gives "YWI" rather than
                    // "YWI=".
                    receiptStr = EpubTextUtils.isNullOrEmpty(receipt) ?
                            "NO_RECEIPT" : Base64.encodeToString(receipt.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                    signatureStr = EpubTextUtils.isNullOrEmpty(receiptSignature) ?
                            "NO_SIGNATURE" : Base64.encodeToString(receiptSignature.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

                    logData.put("receipt", receiptStr);
                    logData.put("signature", signatureStr);
                }
            });
        }

        // With key "gppCheckAPI" and value "X", the message becomes the resource text followed by
        // DETAIL_PREFIX, "gppCheckAPI::X" and DETAIL_SUFFIX. If either part is null or empty,
        // nothing is appended.
        String message = activity.getString(messageId);
        if (!EpubTextUtils.isNullOrEmpty(key) && !EpubTextUtils.isNullOrEmpty(value)) {    // keyとvalueがある場合
            // ログ情報をメッセージに追加
            message += AppStrings.DETAIL_PREFIX + key + "::" + value + AppStrings.DETAIL_SUFFIX;
        }

        // The listener is called before the log is sent and the connection is ended.
        if (notifyBack) {
            listener.onSuccess(message);
        } else {
            listener.onFailure(message);
        }
        sendLogAndDisconnect();
    }

    //購入サービス接続処理
    private void connectBillingClient() {
        // Creates a new client on each call and replaces the field. Pending one-time purchases
        // must be enabled when the client is built.
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Response code 0 is the billing library's OK. Any other code ends the flow, with
                // its mapped name as the log value.
                String resultName = BillingResponseMapper.toName(billingResult.getResponseCode());

                // BillingResultが正常でなかった場合
                if (billingResult.getResponseCode() != 0) {
                    logData.put("recover_connectionGppCliant", resultName);
                    KReaderLog.warn(String.format("課金サービス接続失敗 : %s", resultName));
                    reportResult(2131755955, false,
                            "recover_connectionGppCliant", resultName);
                    return;
                }

                logData.put("recover_connectionGppCliant", "ok");
                KReaderLog.warn(String.format("課金サービス接続完了 : %s", resultName));
                // 完了を受けた後の処理
                ProductParams params = ProductParams.builder()
                        .setProductType("subs")
                        .build();
                // Uses the same matching as retryAcknowledgePurchase, but logs under
                // recover_findReceipt and reports a different message when nothing matches.
                billingClient.queryPurchasesAsync(params, new RefreshListener() {
                    @Override
                    public void onResult(BillingResult queryResult, List queryPurchases) {
                        if (queryPurchases.isEmpty()) {
                            logData.put("recover_findReceipt", productId + "_not_found");
                            reportResult(2131755953, false,
                                    "recover_findReceipt", "RECEIPT_NOT_FOUND");
                            return;
                        }

                        for (Object item : queryPurchases) {
                            Purchase purchase = (Purchase) item;
                            KReaderLog.warn(purchase.getProducts().get(0) + AppStrings.SEPARATOR + purchase.getOriginalJson());
                            if (!productId.equals(purchase.getProducts().get(0))) {
                                continue;
                            }
                            receipt = purchase.getOriginalJson();
                            receiptSignature = purchase.getSignature();
                            logData.put("recover_findReceipt", "ok");
                            KReaderLog.warn(productId + ".getOriginalJson()(購入済み) : " + receipt);
                            KReaderLog.warn(productId + ".getSignature()(購入済み) : " + receiptSignature);
                            if (purchase.isAcknowledged()) {
                                KReaderLog.warn("購入処理完了(承認済み)");
                                startReceiptRecovery();
                                return;
                            }
                            ConsumeParams consumeParams = ConsumeParams
                                    .builder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                            billingClient.acknowledgePurchase(consumeParams, GooglePaymentHandler.this);
                            return;
                        }
                        logData.put("recover_findReceipt", productId + "_not_found");
                        reportResult(2131755953, false,
                                "recover_findReceipt", "RECEIPT_NOT_FOUND");
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection at any point after setup also ends the flow with a failure
                // report.
                logData.put("recover_connectionGppCliant", "disconnected");
                reportResult(2131755955, false,
                        "recover_connectionGppCliant", "disconnected");
            }
        });
    }

    @Override
    public void onProductDetailsListResult(BillingResult billingResult, List productDetails) {
    }

    /**
     * Entry point. The network-unavailable and login-state failures go straight to the listener,
     * so they send no log and touch no billing client.
     */
    public void startPurchase(String productId) {
        if (NetworkUtils.isNetworkAvailable(activity)) {
            // The check flow runs only when needsLogin returns true; otherwise the login-state
            // failure message is reported.
            if (LoginState.needsLogin(activity)) {
                // Logs the requested id. The productId field is set only later, from the id the
                // check task returns.
                logData.put("recover_process_course", productId);

                new SubscriptionCheckTask(activity, productId,
                        new SubscriptionCheckTask.CheckCallback() {
                            @Override
                            public void onSuccess(String productId) {
                                logData.put("gppCheckAPI", "ok");
                                // Must be set before connectBillingClient, whose purchase matching
                                // compares against this field.
                                GooglePaymentHandler.this.productId = productId;
                                connectBillingClient();
                            }

                            @Override
                            public void onError(ApiResultCode resultCode) {
                                logData.put("gppCheckAPI", resultCode.name());
                                // 結果コードの序数ごとにメッセージを出し分ける
                                switch (resultCode.ordinal()) {
                                    case 64:
                                        reportResult(2131756344, false,
                                                "gppCheckAPI", resultCode.name());
                                        break;
                                    case 49:
                                        reportResult(2131755929, false,
                                                "gppCheckAPI", resultCode.name());
                                        break;
                                    case 69:
                                        reportResult(2131755930, false,
                                                "gppCheckAPI", resultCode.name());
                                        break;
                                    case 73:
                                        reportResult(2131755931, false,
                                                "gppCheckAPI", resultCode.name());
                                        break;
                                    default:
                                        reportResult(2131755952, false,
                                                "gppCheckAPI", resultCode.name());
                                        break;
                                }
                            }
                        }).executeSerially();
            } else {
                listener.onFailure(activity.getString(2131756462));
            }
        } else {
            listener.onFailure(activity.getString(2131755648));
        }
    }

    /**
     * With the counter starting at 0, retries start while it is 0, 1 or 2, giving three retries.
     */
    private static final int RETRY_MAX = 3;

    @Override
    public void onProductDetailsResponse(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String resultName = BillingResponseMapper.toName(responseCode);
        // A failed acknowledge is reported in this same call, whether or not a retry was started
        // above.
        if (responseCode != 0) {
            // 確認処理を一定数リトライする
            if (acknowledgeRetryCount < RETRY_MAX) {
                retryAcknowledgePurchase();
            }
            logData.put("recover_acknowledgeCallback", resultName);
            KReaderLog.warn(String.format("購入承認時エラー : %s", resultName));
            reportResult(2131755956, false,
                    "recover_acknowledgeCallback", resultName);
        } else {
            // A successful acknowledge leads to the same registration step as an already
            // acknowledged purchase.
            logData.put("recover_acknowledgeCallback", "ok");
            KReaderLog.warn("onAcknowledgePurchaseResponse : " + resultName);
            startReceiptRecovery();
        }
    }
}
