/*
 * Runs one coin purchase through Google Play Billing, from the server request to the final dialog.
 * onCreate reads the coin id and redirect extras, builds the result intent and calls
 * startCoinPurchase, which checks the network and gets a server token through ProductPurchaseTask.
 * With that token it connects a BillingClient, queries the product and launches the billing flow.
 * The returned purchase then passes through handlePurchases, verifyPurchase and consumePurchase,
 * the last two with up to three retries. Every step records its outcome in the shared statusLog,
 * which finish() sends through SubscriptionLogTask, and the errorOccurred flag makes later
 * callbacks stop through abortIfInvalid.
 */
package jp.galnorex.kreader.android.epub.store.payment;

import android.content.Context;
import app.billing.ProductParams;
import app.billing.ListListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import app.billing.RefreshListener;
import com.android.billingclient.api.BillingClientStateListener;
import jp.galnorex.kreader.android.epub.R;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.billing.AcknowledgeParams;
import app.billing.ProductDetailsListCallback;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

import util001.framework.init.AppStrings;

/**
 * Google Payment からコイン決済を行うAndroidアプリケーションで利用するActivity
 *
 */
public class GooglePlayCoinPaymentActivity extends AppCompatActivity implements
        ProductDetailsListCallback {

    /**
     * Listens for the in-app GPP disconnect broadcast; it is registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver activityReceiver;

    /** 課金ヘルパ **/
    private BillingClient billingClient;

    /** 購入処理で使用するパラメータ **/
    private String coinId;
    /**
     * Token from ProductPurchaseTask; it is saved with coinId before the billing flow opens and
     * later sent to CoinPurchaseTask.
     */
    private String serverToken;
    /**
     * The receipt and signature are copied from the purchased entry in handlePurchases, and error
     * dialogs store them Base64 encoded in statusLog.
     */
    private String receipt;
    private String signature;
    /**
     * Built in onCreate with coinId and both redirect extras; it is returned to the caller with
     * either result, and the contact button adds isOpenContact.
     */
    private Intent resultIntent;

    /**
     * Insertion-ordered step log keyed by step name; retried steps add the attempt count to the
     * key, e.g. "checkCoinPurchase0", "checkCoinPurchase1".
     */
    private Map statusLog;
    /**
     * Both counters start at 0 and are never reset, so each allows a first attempt plus three
     * retries per activity.
     */
    private int checkRetryCount = 0;
    private int consumeRetryCount = 0;

    /**
     * Sends receipt, signature and serverToken to CoinPurchaseTask; success leads to consumption
     * with SUCCESS, and failure may retry, remap, stop without consuming, or consume and then
     * report the error.
     */
    private void verifyPurchase(final Purchase purchase) {

        if (abortIfInvalid("checkCoinPurchase")) {
            return;
        }

        new CoinPurchaseTask(this, serverToken, receipt, signature, checkRetryCount, new CoinPurchaseTask.VerifyCallback() {

            @Override
            public void onSuccess() {
                statusLog.put("checkCoinPurchase", "ok");
                consumePurchase(purchase, PurchaseResult.SUCCESS);
            }

            @Override
            public void onFailure(PurchaseResult result) {
                // リトライ可能なエラーの場合、3回までリトライを行う
                statusLog.put("checkCoinPurchase" + checkRetryCount, result.toString());
                KReaderLog.warn(String.format("購入承認時エラー : %s", result) );
                // A retryable result retries while the count is below 3: attempts run at counts 0,
                // 1, 2 and 3, and after the fourth failure the code falls through to the
                // remapping.
                if(result.shouldRetry() && (checkRetryCount < 3)){
                    checkRetryCount++;
                    verifyPurchase(purchase);
                    return;
                }
                // エラーコードの読み替え
                switch(result) {
                    // Only E99004 and E17002 are swapped for their R variants before the
                    // consumable check; every other result passes through unchanged.
                    case E99004:
                        result = PurchaseResult.E99004R;
                        break;
                    case E17002:
                        result = PurchaseResult.E17002R;
                        break;
                }

                // A non-consumable result leaves the purchase unconsumed and ends with an error
                // dialog that offers the contact button.
                if( !result.isConsumable() ){
                    // 消費不可能としたエラーの場合
                    showResultDialog(getResultMessage(result), false, "checkCoinPurchase", result.toString(), true);
                    return;
                }

                // A consumable failure is consumed first; because result is not SUCCESS,
                // consumePurchase then shows the error dialog.
                consumePurchase(purchase, result);
            }
        }).executeOnThreadPool(new Void[0]);
    }

    /**
     * アイテムの消費を行う。
     */
    private void consumePurchase(final Purchase purchase, final PurchaseResult result) {
        if (abortIfInvalid("ConsumeResponseCallback")) {
            return;
        }

        // Built from the purchase token on every call, so each retry consumes the same purchase.
        final AcknowledgeParams consumeParams = AcknowledgeParams.builder().setPurchaseToken(purchase.getPurchaseToken()).build();
        ListListener listener = new ListListener() {
            @Override
            public void onResponse(BillingResult billingResult, String purchaseToken) {

                int responseCode = billingResult.getResponseCode();
                String message=BillingResponseMapper.toName(responseCode);
                //エラーの場合リトライを行う
                if(responseCode != BillingClient.BillingResponseCode.OK){
                    // Each failed attempt is logged under its own key, e.g.
                    // "ConsumeResponseCallback2" for the third attempt.
                    statusLog.put("ConsumeResponseCallback" + consumeRetryCount, message);
                    KReaderLog.warn(String.format("アイテム消費時エラー : %s", message));
                    // リトライ上限に達した場合はエラー表示
                    if (consumeRetryCount >= 3) {
                        // Reached when the fourth attempt (count 3) fails; the screen shows the
                        // recovery message with the contact button and stops retrying.
                        showMessage(R.string.coin_purchase_recover_needed, false, "ConsumeResponseCallback", message, true);
                        return;
                    }
                    consumeRetryCount++;
                    // The verification result is passed on unchanged, so the final dialog reflects
                    // the server check and not the consume retries.
                    consumePurchase(purchase, result);
                    return;

                }

                statusLog.put("ConsumeResponseCallback", "ok");
                KReaderLog.warn("ConsumeResponse : " + message);

                // Only SUCCESS gives a success dialog, which returns RESULT_OK and clears the
                // saved coin process; any other result shows an error even though the item was
                // consumed.
                switch(result) {
                    case SUCCESS:
                        // 正常終了
                        showResultDialog(getResultMessage(result), true, "ConsumeResponseCallback", result.toString(), false);
                        break;
                    default:
                        // 消費後にエラー表示
                        showResultDialog(getResultMessage(result), false, "ConsumeResponseCallback", result.toString(), true);
                        break;
                }
            }
        };

        // The consume result arrives later in the listener, which drives the retries and the final
        // dialog.
        billingClient.consumeAsync(consumeParams, listener);

    }

    private String getResultMessage(PurchaseResult result) {
        // The message text comes from the PurchaseResult itself, resolved with this activity as
        // the Context.
        return result.getMessage(this);
    }

    /**
     * 外部で変更される可能性がある値のチェックと、プロセスきられたかのチェックを行う
     */
    private boolean abortIfInvalid(String fromInfo){
        // If the activity is already destroyed, the step is marked and the log is sent from here;
        // the method then returns true.
        if (isDestroyed()) {
            statusLog.put(fromInfo, "invalid::outOfProcess");
            new SubscriptionLogTask(this, coinId, statusLog).executeSerially(new Void[0]);
        } else if (errorOccurred && !isDestroyed()) {
            // エラー発生後に呼ばれた場合は画面を閉じる
            statusLog.put(fromInfo, "invalid::disconnected");
            // After an earlier error on a live screen, the step is marked and the screen closes;
            // finish() also sends the log.
            finish();
        }

        // True when an error occurred or the activity is destroyed; e.g. after
        // onBillingServiceDisconnected, a late queryItemDetail call closes the screen and returns
        // without querying.
        if (errorOccurred) {
            return true;
        }

        return isDestroyed();
    }

    /**
     * Set by the failure paths in handlePurchases, queryItemDetail, the disconnect callback and
     * onProductDetailsListResult, and never cleared.
     */
    private boolean errorOccurred = false;

    /**
     * 購入済みの購入情報があれば購入承認を行い、なければエラー表示する
     */
    private void handlePurchases(List purchases) {
        // Stays "PURCHASES_NOT_FOUND" for an empty list; otherwise it holds the state of the last
        // non-purchased entry, e.g. [PENDING, UNSPECIFIED_STATE] reports "UNSPECIFIED_STATE".
        String failureMessage="PURCHASES_NOT_FOUND";
        for(Iterator iterator = purchases.iterator(); iterator.hasNext(); ) {
            Purchase purchase = (Purchase) iterator.next();
            // The first PURCHASED entry ends the loop and is verified; in [PENDING, PURCHASED] the
            // second entry is used.
            switch (purchase.getPurchaseState()) {
                case Purchase.PurchaseState.PURCHASED:
                    statusLog.put("purchaseCallback - purchaseCheck", "ok");
                    //購入承認を送る
                    receipt = purchase.getOriginalJson();
                    KReaderLog.warn("purchasesResult.mReceipt : " + receipt);
                    signature = purchase.getSignature();
                    KReaderLog.warn("purchasesResult.mSignature : " + signature);
                    verifyPurchase(purchase);
                    return;
                case Purchase.PurchaseState.PENDING:
                    failureMessage = "PENDING";
                    break;
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                    failureMessage = "UNSPECIFIED_STATE";
                    break;
                default:
                    failureMessage = "UNEXPECTED_ERROR";
            }
        }

        // Reached only when no entry was in the PURCHASED state.
        statusLog.put("purchaseCallback - purchaseCheck", failureMessage);
        KReaderLog.warn(String.format("購入処理失敗 : %s", failureMessage) );
        showMessage(R.string.coin_purchase_error, false, "purchaseCallback - purchaseCheck", failureMessage, false);
        errorOccurred = true;
    }

    /**
     * Resolves the string resource and passes everything else on to showResultDialog unchanged.
     */
    private void showMessage(int errorRes, boolean isConsumed, String infoFrom, String infoBody, boolean showContact) {
        showResultDialog(getString(errorRes), isConsumed, infoFrom, infoBody, showContact);
    }

    /**
     * The dialog currently shown; showResultDialog replaces it and onDestroy dismisses it.
     */
    private AlertDialog dialog;

    private void showResultDialog(String dialogMessage, final boolean isSuccess, String infoFrom, String infoBody, boolean showContact){

        // 表示中のダイアログがあれば閉じる
        if(dialog!=null && dialog.isShowing()) {
            // Closes a dialog that is still on screen before a new one is built.
            dialog.dismiss();
        }

        // エラーの場合のみ、レシート・署名と発生箇所を記録する
        if(!isSuccess) {
            // レシートが存在する場合のみ、BASE64変換して保存
            String encodedReceipt = EpubTextUtils.isNullOrEmpty(receipt) ? "NO_RECEIPT" : Base64.encodeToString(receipt.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            String encodedSignature = EpubTextUtils.isNullOrEmpty(signature) ? "NO_SIGNATURE" : Base64.encodeToString(signature.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

            statusLog.put("receipt", encodedReceipt);
            statusLog.put("signature", encodedSignature);

            // エラーメッセージに発生箇所と詳細を付加する
            if(!EpubTextUtils.isNullOrEmpty(infoFrom) &&
                    !EpubTextUtils.isNullOrEmpty(infoBody)) {

                // For example, infoFrom "getItemDetail" and infoBody "coin1_not_found" append
                // "getItemDetail::coin1_not_found" between the prefix and suffix; the user-cancel
                // path passes nulls, so nothing is appended.
                dialogMessage += AppStrings.INFO_PREFIX + infoFrom + "::" + infoBody + AppStrings.INFO_SUFFIX;
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(dialogMessage);
        // The dialog cannot be cancelled and its close button has no handler, so only a button
        // closes it, and closing always runs the dismiss listener below.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.close, null);

        //閉じた場合は強制的に元画面に戻す
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                // An error returns RESULT_CANCELED and leaves the saved coin process in
                // AppPreferences as it is.
                if(!isSuccess) { //決済にエラーがあった場合
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                    finish();
                    return;
                }

                // On success the saved coin process is cleared before the screen closes.
                setResult(Activity.RESULT_OK, resultIntent);
                AppPreferences.resetGppCoinProcess(GooglePlayCoinPaymentActivity.this);
                finish();
            }
        });

        if (showContact) {
            // The contact button is offered only when showContact is set; it asks the caller to
            // open the contact screen and clears the saved coin process.
            builder.setNegativeButton(R.string.coin_purchase_about, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resultIntent.putExtra("isOpenContact", true);
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                    AppPreferences.resetGppCoinProcess(GooglePlayCoinPaymentActivity.this);
                    finish();
                }
            });
        }

        // Billing and task callbacks may arrive off the UI thread, so the dialog is created on it,
        // and it is not shown while the activity is finishing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = builder.create();
                if (!isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    /**
     * ネットワークのチェックを行ったのち、購入開始を要求し、GooglePlayに接続して、コインを購入する
     */
    private void startCoinPurchase(String productId){
        statusLog.put("type", "coin");
        // The step key includes the product id, e.g. "purchaseCheckAPI:coin1".
        String errorFromInfo = "purchaseCheckAPI:" + productId;

        // When offline, the flow stops before any server or billing call, and billingClient stays
        // null.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            statusLog.put(errorFromInfo, "offline");
            showMessage(R.string.store_error_offline, false, errorFromInfo, "offline", false);
            return;
        }

        statusLog.put(errorFromInfo, "ok");

        // Runs serially; on success the token is stored before connecting, because queryItemDetail
        // saves it and verifyPurchase sends it.
        new ProductPurchaseTask(this, productId, new ProductPurchaseTask.PurchaseCallback() {
            @Override
            public void onSuccess(String serverToken) {
                GooglePlayCoinPaymentActivity.this.serverToken = serverToken;
                startBillingConnection(productId);
            }

            @Override
            public void onFailure(PurchaseResult result) {
                statusLog.put(errorFromInfo, result.name());
                showMessage(R.string.coin_purchase_cannot_start_error, false, errorFromInfo, result.name(), false);
            }
        }).executeSerially(new Void[0]);

        // Runs as soon as the task is queued, without waiting for its result.
        AppPreferences.clearGppCoinChecked(this);
    }

    /**
     * GPPに接続開始
     */
    private void startBillingConnection(final String productId) {

        // One-time products may complete as pending purchases, and this activity is registered as
        // the client's listener.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {

            /**
             * 接続処理完了時。レスポンスがOKの場合のみアイテム情報を取得する
             */
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                String msg = BillingResponseMapper.toName(billingResult.getResponseCode());

                // Once an error has been flagged, a late setup result is ignored.
                if (errorOccurred) {
                    return;
                }

                int errCode = billingResult.getResponseCode();

                // A failed setup shows an error but does not set errorOccurred.
                if ( errCode != BillingClient.BillingResponseCode.OK ) {
                    statusLog.put("connectionGppCliant", msg);
                    KReaderLog.warn(String.format("課金サービス接続失敗 : %s", msg) );
                    showMessage(R.string.coin_purchase_cannot_connect_error, false, "connectionGppCliant", msg, false);
                    return;
                }

                statusLog.put("connectionGppCliant", "ok");
                KReaderLog.warn(String.format("課金サービス接続完了 : %s", msg) );
                queryItemDetail(productId);
            }

            /**
             * 課金サービスから切断された場合
             */
            @Override
            public void onBillingServiceDisconnected() {
                // Flags the error so pending callbacks stop in abortIfInvalid; the screen closes
                // when the dialog is dismissed.
                errorOccurred = true;
                statusLog.put("connectionGppCliant", "disconnected");
                showMessage(R.string.coin_purchase_cannot_connect_error, false, "connectionGppCliant", "disconnected", false);
            }
        });
    }

    private void queryItemDetail(final String productId) {

        if (abortIfInvalid("getItemDetail")) {
            return;
        }
        QueryProductDetailsParams.Product iPar;

        // Requests details for exactly one INAPP product, the one whose purchase started.
        iPar = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        QueryProductDetailsParams builtPar = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(iPar))
                .build();

        billingClient.queryProductDetailsAsync(builtPar, new ProductDetailsResponseListener() {

            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List skuDetailsList) {
                int errCode = billingResult.getResponseCode();
                if ( errCode != BillingClient.BillingResponseCode.OK ) {
                    String msg = BillingResponseMapper.toName(errCode);
                    statusLog.put("getItemDetail", msg);
                    KReaderLog.warn(String.format("コイン購入アイテム取得失敗 : %s", msg) );
                    showMessage(R.string.coin_purchase_item_error, false, "getItemDetail", msg, false);
                    // The error flag stops the purchase callback path from continuing.
                    errorOccurred = true;

                    return;
                }

                boolean foundSku = false;

                if (!skuDetailsList.isEmpty()) {
                    for (Iterator i = skuDetailsList.iterator(); i.hasNext();) {
                        ProductDetails skuDetails = (ProductDetails)i.next();

                        // Only the first entry whose id equals the requested productId launches
                        // the flow; other entries are ignored.
                        if (productId.equals(skuDetails.getProductId())) {
                            foundSku = true;
                            statusLog.put("getItemDetail", "ok");

                            // 購入処理中のコインIDとトークンを保存する
                            AppPreferences.setGppCoinProcess(GooglePlayCoinPaymentActivity.this, coinId, serverToken);

                            BillingFlowParams.ProductDetailsParams iparForBuilding = BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(skuDetails)
                                    .build();

                            BillingFlowParams ipar = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(Collections.singletonList(iparForBuilding))
                                    .build();

                            // The launch result is only logged; the purchase outcome arrives later
                            // through the billing listener.
                            BillingResult billingResultFromLaunch = billingClient.launchBillingFlow(GooglePlayCoinPaymentActivity.this, ipar);

                            KReaderLog.warn("startPurchase " + skuDetails.toString()
                                    + AppStrings.LOG_SEPARATOR + BillingResponseMapper.toName(billingResultFromLaunch.getResponseCode()) );
                            statusLog.put("purchase", BillingResponseMapper.toName(billingResultFromLaunch.getResponseCode()));

                            break;
                        }
                    }
                }

                // Covers both an empty list and a list without the requested id.
                if (!foundSku) {
                    statusLog.put("getItemDetail", productId + " not found");
                    KReaderLog.warn(String.format("コイン購入アイテム未検出 : %s", productId) );
                    showMessage(R.string.coin_purchase_item_error, false, "getItemDetail", productId + "_not_found", false);
                    errorOccurred = true;
                }
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Closes without a transition animation.
        overridePendingTransition(0, 0);

        // Sends the step log on every call to finish.
        new SubscriptionLogTask(this, coinId, statusLog).executeSerially(new Void[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The coin id also serves as the Play product id in startCoinPurchase.
        coinId = getIntent().getStringExtra("coinId");
        activityReceiver = new DownloadActionReceiver(new DownloadActionReceiver.GppDisconnectListener() {
            @Override
            public void onGppDisconnect() {
                // Before the billing connection exists there is nothing to interrupt, so the
                // broadcast is ignored.
                if (billingClient == null) {
                    return;
                }
                boolean isConnected = billingClient.isReady();
                // Only with a ready client does it log the interruption, send the log and open the
                // login and subscription screen; this screen is not finished here.
                if (isConnected) {
                    statusLog.put("error", "interrupted_activity");
                    new SubscriptionLogTask(GooglePlayCoinPaymentActivity.this, coinId, statusLog).executeSerially(new Void[0]);
                    StoreLauncher.loginAndOpenSubscription(GooglePlayCoinPaymentActivity.this);
                }
            }
        });

        final IntentFilter activityFilter = new IntentFilter(DownloadActionReceiver.ACTION_GPP_DISCONNECT);
        // アプリ内からのブロードキャストのみ受け取る
        this.registerReceiver(activityReceiver, activityFilter, Context.RECEIVER_NOT_EXPORTED);

        String coinRedirectUrl = getIntent().getStringExtra("coinRedirect");
        String redirectUrlOfCoinCancel = getIntent().getStringExtra("coinCancel");

        // Must exist before startCoinPurchase, which writes to it immediately.
        statusLog = new LinkedHashMap();

        resultIntent = new Intent();
        resultIntent.putExtra("coinId", coinId);
        resultIntent.putExtra("coinRedirect", coinRedirectUrl);
        resultIntent.putExtra("coinCancel", redirectUrlOfCoinCancel);

        // The purchase starts directly from onCreate; there is no separate start action.
        startCoinPurchase(coinId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the flag that onStart sets while this screen is visible.
        KreaderBaseActivity.sSkipPaymentCheck = false;
        unregisterReceiver(activityReceiver);

        if (dialog!= null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Null when the flow stopped before connecting, e.g. when offline or when the server
        // request failed.
        if (billingClient == null) {
            return;
        }

        // endConnection is called only while the client reports ready.
        if (billingClient.isReady()) {
            billingClient.endConnection();
            KReaderLog.warn("The BillingClient is disconnected.");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 戻るボタンは無効化する。
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is consumed, so the screen closes only through its dialog buttons.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
        KreaderBaseActivity.sSkipPaymentCheck = true;
    }

    /**
     * 決済完了時のコールバック（及び中断時等）
     */
    @Override
    public void onProductDetailsListResult(BillingResult billingResult, List purchases) {

        // Ignores purchase callbacks after an error or once the activity is destroyed.
        if (abortIfInvalid("purchaseCallback")) {
            return;
        }

        String msg;
        int responseCode = billingResult.getResponseCode();
        msg = "onPurchasesUpdated : " + BillingResponseMapper.toName(responseCode);
        KReaderLog.warn(msg);

        // OK and ITEM_ALREADY_OWNED take the same path, so an owned item that was never consumed
        // is verified and consumed too.
        if ( (responseCode == BillingClient.BillingResponseCode.OK) || (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)) {

            if(purchases != null) {
                handlePurchases(purchases);
            } else {
                // 購入情報が渡されなかった場合は購入履歴を問い合わせる
                ProductParams params = ProductParams.builder().setProductType(BillingClient.ProductType.INAPP).build();
                billingClient.queryPurchasesAsync(params, new RefreshListener() {
                    @Override
                    public void onResult(BillingResult billingResult, List purchases) {
                        handlePurchases(purchases);
                    }
                });
            }

        } else if(responseCode == BillingClient.BillingResponseCode.USER_CANCELED){
            // A user cancel shows no location details and clears the saved coin process.
            statusLog.put("purchaseCallback", BillingResponseMapper.toName(responseCode));
            KReaderLog.warn(String.format("ユーザキャンセル : %s", BillingResponseMapper.toName(responseCode)));
            showMessage(R.string.coin_purchase_cancel, false, null, null, false);
            AppPreferences.resetGppCoinProcess(GooglePlayCoinPaymentActivity.this);
            errorOccurred = true;
        } else{
            // 購入処理中にエラーが発生
            msg = BillingResponseMapper.toName(responseCode);
            statusLog.put("purchaseCallback", msg);
            KReaderLog.warn(String.format("購入処理時エラー : %s", msg) );
            showMessage(R.string.coin_purchase_error, false, "purchaseCallback", msg, false);
            errorOccurred = true;
        }
    }
}
