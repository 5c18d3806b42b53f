/*
 * Resumes a subscription purchase left unfinished, using the product id stored in preferences when
 * the object is built. startRetry checks network, login state, the stored id and the build
 * variant. It then connects to Google Play Billing, finds the owned subscription with that id,
 * acknowledges it if needed and sends its receipt and signature through SubscriptionEntryTask.
 * Every outcome after connecting ends in a dialog whose OK button calls endFlow, which clears the
 * stored id, sends the collected logData and calls the listener. Failed acknowledgements are
 * retried by querying purchases again, up to a count kept in acknowledgeRetryCount.
 */
package jp.galnorex.kreader.android.epub.store.payment;

import com.android.billingclient.api.PendingPurchasesParams;
import app.billing.RefreshListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.BillingClient;
import jp.galnorex.kreader.android.epub.R;

import app.billing.ConsumeParams;
import app.billing.ProductDetailsCallback;
import app.billing.ProductDetailsListCallback;
import app.billing.ProductParams;

import app.sync.ApiResultCode;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.Purchase;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;

import util001.framework.init.AppStrings;

/**
 * サブスク購入のリトライ管理クラス
 */
public class SubscriptionRetryHandler implements ProductDetailsCallback, ProductDetailsListCallback {

    /**
     * コールバック
     */
    public interface Callback {
        /**
         * Called from endFlow whether the flow stopped early, failed or succeeded.
         */
        void onComplete();
    }

    private final Activity activity;
    private final Callback listener;
    /**
     * Read from preferences in the constructor, and set to null by startRetry when offline so that
     * the flow ends before billing is touched.
     */
    private String productId;
    /**
     * Filled from the matching Purchase's original JSON and signature, then sent by
     * startSubscriptionEntry and logged Base64-encoded by showErrorDialog.
     */
    private String receipt;
    private String receiptSignature;
    /**
     * Kept so that a newer message can dismiss the one still on screen.
     */
    private AlertDialog dialog;
    /**
     * Counts re-queries made by acknowledgePurchase; onProductDetailsResponse stops retrying once
     * it reaches 3.
     */
    private int acknowledgeRetryCount = 0;
    /**
     * Step results collected for SubscriptionLogTask. A LinkedHashMap keeps keys in first-insert
     * order, and writing an existing key again replaces its value but keeps its place.
     */
    private final Map logData;

    /**
     * Null until connectBillingClient runs, which is why showErrorDialog and endFlow check it
     * before use.
     */
    private BillingClient billingClient;

    /**
     * コンストラクタ
     * 
     * @param activity Activity
     * @param listener 完了時のコールバック
     */
    public SubscriptionRetryHandler(Activity activity, Callback listener) {
        this.activity = activity;
        this.listener = listener;
        this.logData = new LinkedHashMap();
        // A non-empty stored id marks a purchase still in progress; an empty value means there is
        // nothing to retry.
        this.productId = AppPreferences.getGppSubscriptionProcess(activity);
    }

    /**
     * リトライフロー開始
     */
    public void startRetry() {
        // Offline, the id is dropped so the empty check below ends the flow; endFlow then also
        // skips clearing the stored id and sending the log, since both need a non-empty id.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            productId = null;
        }
        // Each check ends the flow through endFlow, so the listener is still called; billing
        // starts only when all of them pass.
        if (!LoginState.needsLogin(activity)) {
            endFlow();
            return;
        }
        if (EpubTextUtils.isNullOrEmpty(productId)) {
            endFlow();
            return;
        }
        if (!BuildVariant.isBwBuild()) {
            endFlow();
            return;
        }
        connectBillingClient();
    }

    /**
     * BillingClient 接続
     */
    private void connectBillingClient() {
        // Tags the collected log with the retry flow's type before any step result is added.
        logData.put("type", "subscription_retry");
        // setListener(this) registers this handler with the client; pending purchases must be
        // enabled for the builder to succeed, here for one-time products.
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
                )
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                String resultName = BillingResponseMapper.toName(billingResult.getResponseCode());
                // Any code other than 0, the OK code in Play Billing, stops the flow with an error
                // dialog showing the mapped name.
                if (billingResult.getResponseCode() != 0) {
                    logData.put("retry_connectionGppCliant", resultName);
                    KReaderLog.warn(String.format("課金サービス接続失敗 : %s", resultName));
                    showErrorDialog(R.string.gpp_purchase_error, "retry_connectionGppCliant", resultName);
                    return;
                }

                logData.put("retry_connectionGppCliant", "ok");
                KReaderLog.warn(String.format("課金サービス接続完了 : %s", resultName));
                // 過去の購入情報からリトライ
                ProductParams params = ProductParams.builder()
                        .setProductType("subs")
                        .build();
                // Looks up subscriptions already owned, so the earlier purchase is reused instead
                // of a new one being started.
                billingClient.queryPurchasesAsync(
                        params,
                        new RefreshListener() {
                            // 購入済み情報を取得
                            @Override
                            public void onResult(BillingResult billingResult, List purchases) {
                                // An empty list and a list without the stored id end in the same
                                // RECEIPT_NOT_FOUND dialog.
                                if (purchases.isEmpty()) {
                                    logData.put("retry_findReceipt", productId + "_not_found");
                                    showErrorDialog(R.string.gpp_purchase_error, "retry_findReceipt", "RECEIPT_NOT_FOUND");
                                    return;
                                }
                                // 購入情報取得
                                Purchase purchase = null;
                                for (Object item : purchases) {
                                    Purchase p = (Purchase) item;
                                    KReaderLog.warn(p.getProducts().get(0) + AppStrings.PURCHASE_SEPARATOR + p.getOriginalJson());
                                    // Only the first product of each Purchase is compared; the
                                    // first match wins and its JSON and signature are kept for the
                                    // entry request.
                                    if (productId.equals(p.getProducts().get(0))) {
                                        purchase = p;
                                        receipt = p.getOriginalJson();
                                        receiptSignature = p.getSignature();
                                        logData.put("retry_findReceipt", "ok");
                                        KReaderLog.warn(productId + ".getOriginalJson()(購入済み) : " + receipt);
                                        KReaderLog.warn(productId + ".getSignature()(購入済み) : " + receiptSignature);
                                        break;
                                    }
                                }
                                if (purchase == null) {
                                    logData.put("retry_findReceipt", productId + "_not_found");
                                    showErrorDialog(R.string.gpp_purchase_error, "retry_findReceipt", "RECEIPT_NOT_FOUND");
                                    return;
                                }

                                // 購入情報確定
                                if (purchase.isAcknowledged()) {
                                    KReaderLog.warn("購入処理完了(承認済み)");
                                    startSubscriptionEntry();
                                } else {
                                    ConsumeParams consumeParams = ConsumeParams.builder()
                                            .setPurchaseToken((purchase.getPurchaseToken()))
                                            .build();
                                    billingClient.acknowledgePurchase((consumeParams), SubscriptionRetryHandler.this);
                                }
                            }
                        });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is not followed by a reconnect; it ends with an error dialog.
                logData.put("retry_connectionGppCliant", "disconnected");
                showErrorDialog(R.string.gpp_purchase_error, "retry_connectionGppCliant", "disconnected");
            }
        });
    }

    @Override
    public void onProductDetailsListResult(BillingResult billingResult, List productDetailsList) {
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult) {
        int resultCode = billingResult.getResponseCode();
        String resultName = BillingResponseMapper.toName(resultCode);
        // Retry trace: the first failure sees count 0 and re-queries (count 1); failures at 1 and
        // 2 re-query again; the fourth failure sees 3 and shows the error dialog, so at most three
        // retries follow the first acknowledge.
        if (resultCode != 0) {
            logData.put("retry_acknowledgeCallback", resultName);
            KReaderLog.warn(String.format("購入承認時エラー : %s", resultName));

            if (acknowledgeRetryCount < 3) {
                acknowledgePurchase();
            } else {
                showErrorDialog(R.string.gpp_purchase_error, "retry_acknowledgeCallback", resultName);
            }
        } else {
            logData.put("retry_acknowledgeCallback", "ok");
            KReaderLog.warn("onAcknowledgePurchaseResponse : " + resultName);
            // Success on any attempt moves to the entry step with the receipt captured during the
            // lookup.
            startSubscriptionEntry();
        }
    }

    /**
     * リトライフロー 終了
     */
    private void endFlow() {
        // With no stored id nothing was started, so only the listener is called.
        if (!EpubTextUtils.isNullOrEmpty(productId)) {
            AppPreferences.clearGppSubscriptionProcess(activity);

            // The log is sent and the billing connection closed only when needsLogin is true;
            // endConnection is skipped if the client was never built or is not ready.
            if (LoginState.needsLogin(activity)) {
                new SubscriptionLogTask(activity, productId, logData).executeSerially(new Void[0]);
                
				if (billingClient != null) {
                    if (billingClient.isReady()) {
                        billingClient.endConnection();
                        KReaderLog.warn("The BillingClient is disconnected.");
                    }
                }
            }
        }

        listener.onComplete();
    }

    /**
     * 購入エントリーフェイズ開始
     */
    private void startSubscriptionEntry() {
        // The task runs serially with the captured receipt and signature; its result picks the
        // dialog, and that dialog's OK button ends the flow.
        new SubscriptionEntryTask(activity, receipt, receiptSignature, new SubscriptionEntryTask.EntryCallback() {
            @Override
            public void onResult(ApiResultCode result) {
                logData.put("retry_entry", result.name());
                switch (result) {
                    case SUCCESS:
                        // Sets the shared StoreLauncher.authPending flag before the success
                        // message is shown.
                        StoreLauncher.authPending = true;
                        showErrorDialog(R.string.gpp_purchase_success, "retry_entry", result.name());
                        break;
                    case SERVER_MAINTENANCE:
                    case UNEXPECTED_ERROR:
                    case E08021_INVALID_PARAMETER:
                    case E16011_ALREADY_REGISTERED_PAYMENT_ID:
                    case E00108_INVALID_RECEIPT:
                    case E16014_SUBSCRIPTION_ID_NOT_FOUND:
                    case E99004_GOOGLE_PLAY_CONNECT_TIMEOUT:
                        // 　エラー
                        showErrorDialog(R.string.gpp_purchase_error, "retry_entry", result.name());
                        break;
                    // An already-registered member counts as success and gets the same flag and
                    // message as SUCCESS.
                    case E16004_ALREADY_REGISTERED_MEMBER_ID:
                        // すでに登録済みの場合は正常とする
                        StoreLauncher.authPending = true;
                        showErrorDialog(R.string.gpp_purchase_success, "retry_entry", result.name());
                        break;
                }
            }
        }).executeSerially(new Void[0]);
    }

    //------------------------------------------------------------------------------------------
    // <summary> 購入情報 承認 </summary>
    //------------------------------------------------------------------------------------------
    private void acknowledgePurchase() {
        // Incremented before the query, so the limit in onProductDetailsResponse includes this
        // attempt.
        acknowledgeRetryCount++;
        ProductParams params = ProductParams.builder()
                .setProductType("subs")
                .build();
        billingClient.queryPurchasesAsync(
                params,
                new RefreshListener() {
                    @Override
                    public void onResult(BillingResult billingResult, List purchases) {
                        // Stays PURCHASES_NOT_FOUND when the list is empty; otherwise it ends as
                        // the state of the last entry that was not purchased.
                        String cancelCode = "PURCHASES_NOT_FOUND"; // 見つからなかった系

                        for (Object item : purchases) {
                            Purchase p = (Purchase) item;
                            int purchaseState = p.getPurchaseState();
                            // Play Billing purchase states are 0 unspecified, 1 purchased and 2
                            // pending. The first purchased entry, of any product, returns at once,
                            // going either to entry or to another acknowledge.
                            switch (purchaseState) {
                                case 0:
                                    cancelCode = "UNSPECIFIED_STATE";
                                    break;
                                case 1:
                                    logData.put("retryAcknowledgePurchase", "ok");
                                    if (p.isAcknowledged()) {
                                        KReaderLog.warn("購入処理完了(承認済み)");
                                        startSubscriptionEntry();
                                        return;
                                    } else {
                                        ConsumeParams acknowledgePurchaseParams = ConsumeParams.builder()
                                                .setPurchaseToken(p.getPurchaseToken())
                                                .build();
                                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, SubscriptionRetryHandler.this);
                                        return;
                                    }
                                case 2:
                                    cancelCode = "PENDING";
                                    break;
                                default:
                                    cancelCode = "UNEXPECTED_ERROR";
                                    break;
                            }
                        }

                        // Reached only when no entry in the list was in the purchased state.
                        logData.put("retryAcknowledgePurchase", cancelCode);
                        KReaderLog.warn(String.format("購入処理失敗 : %s", cancelCode));
                        showErrorDialog(R.string.gpp_purchase_error, "retryAcknowledgePurchase", cancelCode);
                    }
                });
    }

    /**
     * メッセージダイアログ表示
     * 
     * @param messageId メッセージ
     * @param code 表示コード
     * @param info 詳細コードなど
     */
    private void showErrorDialog(int messageId, String code, String info) {
        // Only one dialog stays on screen; dismissing the previous one does not run its OK
        // handler.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // This query refreshes the receipt and signature for the log asynchronously, so those
        // entries reach logData only when its callback runs; the dialog below is built without
        // waiting for it.
        if (billingClient != null) {
            // 購入済み情報を取得
            ProductParams params = ProductParams.builder()
                    .setProductType("subs")
                    .build();
            billingClient.queryPurchasesAsync(
                    params,
                    new RefreshListener() {
                        // 購入済み情報を取得
                        @Override
                        public void onResult(BillingResult billingResult, List purchases) {
                            // 購入済み情報取得
                            for (Object item : purchases) {
                                Purchase p = (Purchase) item;
                                if (p.getProducts().get(0).equals(productId)) {
                                    receipt = p.getOriginalJson();
                                    receiptSignature = p.getSignature();
                                    break;
                                }
                            }

                            // Encoded URL-safe with no line breaks or padding; NO_RECEIPT and
                            // NO_SIGNATURE mark values that are still empty.
                            String encodedReceipt = !EpubTextUtils.isNullOrEmpty(receipt) ?
                                    Base64.encodeToString(receipt.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) : "NO_RECEIPT";
                            String encodedSignature = !EpubTextUtils.isNullOrEmpty(receiptSignature) ?
                                    Base64.encodeToString(receiptSignature.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) : "NO_SIGNATURE";

                            // ログ
                            logData.put("receipt", encodedReceipt);
                            logData.put("signature", encodedSignature);
                        }
                    });
        }

        String message = activity.getString(messageId);
        // Code and info are appended only when both are non-empty, for example
        // retry_findReceipt::RECEIPT_NOT_FOUND between the detail markers.
        if (!EpubTextUtils.isNullOrEmpty(code) && !EpubTextUtils.isNullOrEmpty(info)) {
            message += AppStrings.DETAIL_OPEN + code + "::" + info + AppStrings.DETAIL_CLOSE;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        // Not cancelable, so the OK button is the only way to dismiss it and reach endFlow.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.gpp_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                endFlow();
            }
        });
        dialog = builder.create();
        // A dialog is not shown on an activity that is already finishing.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }
}
