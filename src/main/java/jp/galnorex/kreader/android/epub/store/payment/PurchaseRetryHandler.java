/*
 * Recovers an in-app coin purchase that an earlier session left unfinished: it reads the pending
 * product and store ids, last-check time and alert count from AppPreferences. It then asks the
 * user whether to retry, and drives the Play Billing client through connect, query, verify and
 * consume. startPurchaseRecovery is the entry point; it either takes the product-specific path
 * (reconnectAndFindReceipt, then checkCoinPurchase, then consumePurchase) or the receipt scan
 * (checkUnconsumedReceipt, then consumePurchase). Each step records a key/value pair in eventLog,
 * and outcomes end in showErrorDialog or finishPurchaseFlow. finishPurchaseFlow sends the log,
 * updates or re-saves the stored purchase state, and notifies the caller.
 */
package jp.galnorex.kreader.android.epub.store.payment;

import app.billing.ListListener;
import app.billing.RefreshListener;
import com.android.billingclient.api.BillingClientStateListener;
import app.sync.BackgroundSyncTask;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import app.billing.AcknowledgeParams;
import app.billing.ProductDetailsListCallback;
import app.billing.ProductParams;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


import app.dialog.WaitDialog;

import jp.galnorex.kreader.android.epub.startup.SplashActivity;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;

import util001.framework.init.AppStrings;

/**
 * Registered as the BillingClient listener through setListener(this) in both connection paths; its
 * product-details callback has an empty body, so all real work happens in the anonymous callbacks.
 */
public class PurchaseRetryHandler implements ProductDetailsListCallback {
    /**
     * Minimum quiet period between two recovery prompts, chosen once per process by build variant
     * in the static block below; if no variant branch matches it keeps the default 0.
     */
    private static int timeoutMillis;

    public interface PaymentFinishListener {
        void onFinished();
    }

    private final Activity activity;
    private final PaymentFinishListener listener;
    private final WaitDialog loadingDialog;
    /**
     * Insertion-ordered so the step results are sent in the order they happened; it is passed
     * whole to SubscriptionLogTask in finishPurchaseFlow and gains receipt and signature entries
     * in showErrorDialog.
     */
    private final Map eventLog;
    /**
     * Holds the currently shown prompt or error dialog so showErrorDialog can dismiss it before
     * showing another one.
     */
    private AlertDialog alertDialog;

    private BillingClient billingClient;

    /**
     * Not final because startPurchaseRecovery clears it when offline; a null or empty value
     * selects the receipt-scan path and a different branch in finishPurchaseFlow.
     */
    private String productId;
    private final String storeId;
    /**
     * Persisted time of the last recovery prompt; startPurchaseRecovery treats 0 as never
     * prompted.
     */
    private final Long startTimeMillis;
    /**
     * Persisted count of recovery prompts already shown; at 3 or more no further prompt appears.
     */
    private int purchaseFailureCount;
    /**
     * Static, so other code can see across instances that a recovery run is active; set at the
     * start of startPurchaseRecovery and cleared as the last step of finishPurchaseFlow.
     */
    public static boolean inProgress;



    /**
     * The purchase to consume when it is not the verified match: the last non-matching purchase in
     * reconnectAndFindReceipt, or the last purchase returned in checkUnconsumedReceipt.
     */
    private Purchase pendingPurchase = null;

    /**
     * Original JSON and signature of the chosen purchase, sent to CoinPurchaseTask for
     * verification and encoded into eventLog by showErrorDialog.
     */
    private String receiptData;
    private String receiptSignature;



    /**
     * When true, finishPurchaseFlow stops re-saving the pending purchase and may open the profile
     * screen instead.
     */
    private boolean purchaseCompleted = false;


    /**
     * Shared by every consume attempt of this instance and never reset, so at most 3 retries
     * follow the first failing consume.
     */
    private int consumeRetryCount = 0;

    /**
     * Also passed to CoinPurchaseTask and used to suffix eventLog keys, so each verification
     * attempt gets its own log entry.
     */
    private int checkRetryCount = 0;




    /**
     * Marks that the consume came from the receipt-scan prompt; a successful consume then counts
     * as success whatever result was passed in.
     */
    private boolean recoveryDialogShown = false;

    static {
        // Example: on the real config the gap is 20 * 60 * 1000 = 1,200,000 ms, so a prompt shown
        // 5 minutes ago (300,000 ms) suppresses a new one.
        if (BuildVariant.isThBuild()) {
            timeoutMillis = 2 * 60 * 1000;// 2分
        } else if (BuildVariant.isStgConfig()) {
            timeoutMillis = 1 * 60 * 1000;
        } else if (BuildVariant.isRealConfig()) {
            timeoutMillis = 20 * 60 * 1000;// 20分
        }
    }

    /**
     * Only reads persisted state and prepares the non-cancelable wait dialog; no billing
     * connection is made until startPurchaseRecovery decides to prompt.
     */
    public PurchaseRetryHandler(Activity activity, PaymentFinishListener listener) {
        this.activity = activity;
        this.listener = listener;
        eventLog = new LinkedHashMap();

        HashMap coinInfo = AppPreferences.getGppCoinProcess(activity);
        productId = (String) coinInfo.get(AppPreferences.gppCoinItemKey);
        storeId = (String) coinInfo.get(AppPreferences.gppCoinSettleKey);
        startTimeMillis = AppPreferences.getGppCoinLastChecked(activity);
        purchaseFailureCount = AppPreferences.getGppCoinAlertCount(activity);

        loadingDialog = new WaitDialog(activity);
        loadingDialog.setCancelable(false);
    }

    
    /**
     * Builds a fresh BillingClient each time it is called, replacing any earlier one in the field,
     * then looks for a purchase whose first product equals the stored productId.
     */
    private void reconnectAndFindReceipt() {
        eventLog.put("type", "coin_retry");
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                String connectbillingResultMessage = BillingResponseMapper.toName(billingResult.getResponseCode());
                // 0 is the Play Billing OK response code; any other code is logged by its mapped
                // name and shown as an error.
                if (billingResult.getResponseCode() == 0) {
                    eventLog.put("retry_connectionGppCliant", "ok");
                    KReaderLog.warn(String.format("課金サービス接続完了 : %s", connectbillingResultMessage));
                    ProductParams params = ProductParams.builder()
                            .setProductType("inapp")
                            .build();
                    billingClient
                            .queryPurchasesAsync(params, new RefreshListener() {
                                @Override
                                public void onResult(BillingResult billingResult, List purchases) {
                                    // An empty purchase list sets purchaseCompleted, so
                                    // finishPurchaseFlow clears the stored process rather than
                                    // saving it again.
                                    if (purchases.isEmpty()) {
                                        eventLog.put("retry_findReceipt", productId + "_not_found");
                                        showErrorDialog(2131755924, "retry_findReceipt", "RECEIPT_NOT_FOUND");
                                        purchaseCompleted = true;
                                        return;
                                    }

                                    Purchase purchase = null;
                                    boolean found = false;
                                    // Stops at the first match, leaving purchase pointing at it;
                                    // non-matching purchases seen before the match are kept in
                                    // pendingPurchase. Example: for [A, B, target] pendingPurchase
                                    // ends as B and purchase is target.
                                    for (Object ret : purchases) {
                                        purchase = (Purchase) ret;
                                        KReaderLog.warn(purchase.getProducts().get(0) + AppStrings.LOG_SEPARATOR + purchase.getOriginalJson());

                                        // Only the first product id of each purchase is compared.
                                        if (productId.equals(purchase.getProducts().get(0))) {
                                            found = true;
                                            break;
                                        }
                                        pendingPurchase = purchase;
                                    }
                                    // No purchase matches the pending product: consume the last other one
                                    if (!found) {
                                        if (pendingPurchase == null) {
                                            eventLog.put("retry_findReceipt", productId + "_not_found");
                                            showErrorDialog(2131755925, "retry_findReceipt", "PURCHASED_RECEIPT_NOT_FOUND");
                                            return;
                                        }
                                        // The consume is labelled UNEXPECTED, so even a successful
                                        // consume ends in the non-success dialog branch of
                                        // consumePurchase.
                                        consumePurchase(pendingPurchase, PurchaseResult.UNEXPECTED);
                                        return;
                                    }
                                    // The receipt fields are filled only for the matched purchase,
                                    // before verification, so an error dialog raised later can
                                    // attach them to the log.
                                    receiptData = purchase.getOriginalJson();
                                    receiptSignature = purchase.getSignature();
                                    eventLog.put("retry_findReceipt", "ok");
                                    KReaderLog.warn(productId + ".getOriginalJson()(購入済み) : " + receiptData);
                                    KReaderLog.warn(productId + ".getSignature()(購入済み) : " + receiptSignature);

                                    checkCoinPurchase(purchase);
                                }
                            });
                } else {
                    eventLog.put("retry_connectionGppCliant", connectbillingResultMessage);
                    KReaderLog.warn(String.format("課金サービス接続失敗 : %s", connectbillingResultMessage));
                    showErrorDialog(2131755925, "retry_connectionGppCliant", connectbillingResultMessage);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                eventLog.put("retry_connectionGppCliant", "disconnected");
                showErrorDialog(2131755925, "retry_connectionGppCliant", "disconnected");
            }
        });
    }




    /**
     * Runs CoinPurchaseTask on the thread pool with the current checkRetryCount; on success it
     * consumes with SUCCESS, and on failure it may call itself again.
     */
    private void checkCoinPurchase(final Purchase purchase) {
        //購入済みデータがあれば整合性チェックに移行する
        new CoinPurchaseTask(activity, storeId, receiptData, receiptSignature, checkRetryCount, new CoinPurchaseTask.VerifyCallback() {
            @Override
            public void onSuccess() {
                eventLog.put("retry_checkCoinPurchase", "ok");
                consumePurchase(purchase, PurchaseResult.SUCCESS);
            }




            @Override
            public void onFailure(PurchaseResult result) {
                eventLog.put("retry_checkCoinPurchase" + checkRetryCount, result.toString());
                KReaderLog.warn(String.format("購入承認時エラー : %s", result));
                // Retries only results that report shouldRetry, up to 3 times. Example: failures
                // at counts 0, 1 and 2 each retry, so a fourth failure at count 3 falls through to
                // the error handling.
                if (result.shouldRetry() && checkRetryCount < 3) {
                    checkRetryCount++;
                    checkCoinPurchase(purchase);
                    return;
                }
                PurchaseResult errorResult = result;
                // E99004 and E17002 are replaced by their R variants before the consumable check,
                // so the decision and the dialog text use the replaced value.
                switch (result) {
                    case E99004 -> errorResult = PurchaseResult.E99004R;
                    case E17002 -> errorResult = PurchaseResult.E17002R;
                }
                // Consumable results still consume the purchase, but the dialog after the consume
                // reports that result as an error.
                if (errorResult.isConsumable()) {
                    consumePurchase(purchase, errorResult);
                } else {
                    showErrorDialog(2131755925, "retry_checkCoinPurchase", errorResult.toString());
                }
            }
        }).executeOnThreadPool(new Void[0]);
    }

    /**
     * Consumes the purchase by its token through the current billingClient, so
     * reconnectAndFindReceipt or checkUnconsumedReceipt must have connected first.
     */
    private void consumePurchase(Purchase purchase, final PurchaseResult checkCoinResult) {
        AcknowledgeParams params = AcknowledgeParams.builder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        ListListener listener = new ListListener() {
            @Override
            public void onResponse(BillingResult billingResult, String purchaseToken) {
                String message = BillingResponseMapper.toName(billingResult.getResponseCode());
                if (billingResult.getResponseCode() == 0) {
                    eventLog.put("retry_consumeResponseCallback", "ok");
                    KReaderLog.warn("ConsumeResponse : " + message);

                    // On the receipt-scan path success is reported even when checkCoinResult is
                    // UNEXPECTED, because no verification ran on that path.
                    if (recoveryDialogShown) {
                        showErrorDialog(2131755924, "retry_consumeResponseCallback", PurchaseResult.SUCCESS.toString());
                        purchaseCompleted = true;
                        return;
                    }

                    // Only SUCCESS sets purchaseCompleted; every other result shows the second
                    // message id and leaves the process stored for a later retry.
                    switch (checkCoinResult) {
                        case SUCCESS -> {
                            showErrorDialog(2131755924, "retry_consumeResponseCallback", checkCoinResult.toString());
                            purchaseCompleted = true;
                        }
                        default -> showErrorDialog(2131755925, "retry_consumeResponseCallback", checkCoinResult.toString());
                    }
                    return;
                }
                eventLog.put("retry_consumeResponseCallback" + checkRetryCount, message);
                KReaderLog.warn(String.format("購入承認時エラー : %s", message));
                // After 3 retries the original verification result, not the billing error, is
                // shown in the dialog.
                if (consumeRetryCount >= 3) {
                    showErrorDialog(2131755925, "retry_consumeResponseCallback", checkCoinResult.toString());
                    return;
                }
                consumeRetryCount++;
                consumePurchase(purchase, checkCoinResult);
            }
        };
        billingClient.consumeAsync(params, listener);
    }

    /**
     * Used when no product id is stored: it scans all unconsumed in-app purchases. Unlike
     * reconnectAndFindReceipt, every connection or query failure ends the flow silently through
     * finishPurchaseFlow with no error dialog.
     */
    private void checkUnconsumedReceipt() {
        eventLog.put("type", "coin_retry");
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                String connectbillingResultMessage = BillingResponseMapper.toName(billingResult.getResponseCode());
                if (billingResult.getResponseCode() == 0) {
                    eventLog.put("retry_checkUncunsumeReceipt", "ok");

                    KReaderLog.warn(String.format("(未消化レシートチェック)課金サービス接続完了 : %s", connectbillingResultMessage));
                    ProductParams params = ProductParams.builder()
                            .setProductType("inapp")
                            .build();

                    billingClient
                            .queryPurchasesAsync(params, new RefreshListener() {
                                @Override
                                public void onResult(BillingResult billingResult, List purchases) {
                                    if (purchases.isEmpty()) {
                                        KReaderLog.warn("receipt not found");
                                        finishPurchaseFlow();
                                        return;
                                    }

                                    // Each iteration overwrites the fields, so the last purchase
                                    // in the list is the one offered for consumption and logged.
                                    for (Object obj : purchases) {
                                        Purchase purchase = (Purchase) obj;
                                        pendingPurchase = purchase;
                                        receiptData = purchase.getOriginalJson();
                                        receiptSignature = purchase.getSignature();
                                        eventLog.put("retry_findReceipt", "ok");
                                        KReaderLog.warn(productId + ".getOriginalJson()(購入済み) : " + receiptData);
                                        KReaderLog.warn(productId + ".getSignature()(購入済み) : " + receiptSignature);
                                    }

                                    if (pendingPurchase == null) {
                                        finishPurchaseFlow();
                                        return;
                                    }
                                    // Set before the prompt is shown, so the consume callback
                                    // reports success on this path.
                                    recoveryDialogShown = true;
                                    // Same prompt layout as in startPurchaseRecovery; on the
                                    // staging config a marker is appended to the message to tell
                                    // the two prompts apart.
                                    AlertDialog.Builder builder =
                                            new AlertDialog.Builder(activity);
                                    if (BuildVariant.isStgConfig()) {
                                        builder.setMessage(activity.getResources().getString(2131755923) + "(レシート)");
                                    } else {
                                        builder.setMessage(2131755923);
                                    }
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(2131755927,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The wait dialog is shown after the consume starts;
                                                    // finishPurchaseFlow, reached from the result
                                                    // dialog's button, dismisses it.
                                                    consumePurchase(pendingPurchase, PurchaseResult.UNEXPECTED);
                                                    if (!loadingDialog.isShowing()) {
                                                        loadingDialog.show();
                                                    }
                                                }
                                            });

                                    builder.setNegativeButton(2131755423,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finishPurchaseFlow();
                                                }
                                            });

                                    // Dialog creation and the counters run on the UI thread
                                    // because this code sits inside a billing query callback.
                                    activity.runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    alertDialog = builder.create();
                                                    // When the activity is finishing, the prompt is not
                                                    // shown and the time and count are not recorded.
                                                    if (activity.isFinishing()) {
                                                        return;
                                                    }
                                                    alertDialog.show();
                                                    // Recording the time and count only after show means
                                                    // suppressed prompts do not use up the 3-prompt
                                                    // limit.
                                                    AppPreferences.setGppCoinLastChecked(activity, System.currentTimeMillis());
                                                    purchaseFailureCount = purchaseFailureCount + 1;
                                                    AppPreferences.setGppCoinAlertCount(activity, purchaseFailureCount);
                                                }
                                            }
                                    );
                                }
                            });
                } else {
                    finishPurchaseFlow();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                finishPurchaseFlow();
            }
        });
    }



    /**
     * Required by ProductDetailsListCallback; product details are never requested here.
     */
    @Override
    public void onProductDetailsListResult(BillingResult billingResult, List productDetails) {
    }

    /**
     * Entry point. Without network it clears productId, so finishPurchaseFlow takes the
     * empty-product branch; with pendingPurchase still null it sends no log and leaves the stored
     * process untouched.
     */
    public void startPurchaseRecovery() {
        inProgress = true;
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            productId = null;
            finishPurchaseFlow();
            return;
        }
        // The decision runs only after the background sync reports completion; a sync error ends
        // the flow without prompting.
        BackgroundSyncTask.startWithCompletion(activity,
                new BackgroundSyncTask.CompletionCallback() {
                    @Override
                    public void onComplete() {
                        // Example on the staging config (60,000 ms): a prompt 30,000 ms ago ends
                        // the flow now, while one 90,000 ms ago allows another.
                        if (startTimeMillis != 0) {
                            long elapsedTime = System.currentTimeMillis() - startTimeMillis;
                            if (elapsedTime <= timeoutMillis) {
                                finishPurchaseFlow();
                                return;
                            }
                        }

                        // Checked after the time gate, so once 3 prompts have been recorded the
                        // flow ends quietly on every later start.
                        if (purchaseFailureCount >= 3) {
                            finishPurchaseFlow();
                            return;
                        }


                        // No stored product means no failure record to retry, so the
                        // unconsumed-receipt scan is tried instead.
                        if (EpubTextUtils.isNullOrEmpty(productId)) {
                            checkUnconsumedReceipt();
                            return;
                        }

                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(activity);

                        if (BuildVariant.isStgConfig()) {
                            builder.setMessage(activity.getResources().getString(2131755923) + "(失敗履歴)");
                        } else {
                            builder.setMessage(2131755923);
                        }
                        builder.setCancelable(false);
                        builder.setPositiveButton(2131755927,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Connecting starts on the button press; the wait dialog
                                        // covers the time until an error or result dialog replaces
                                        // it.
                                        reconnectAndFindReceipt();
                                        if (!loadingDialog.isShowing()) {
                                            loadingDialog.show();
                                        }
                                    }
                                });

                        builder.setNegativeButton(2131755423,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finishPurchaseFlow();
                                    }
                                });

                        // Built and shown directly because this callback is not wrapped in
                        // runOnUiThread, unlike the receipt-scan prompt.
                        alertDialog = builder.create();
                        if (activity.isFinishing()) {
                            return;
                        }
                        alertDialog.show();
                        // The time is stored before the user answers, so the timeout gate counts
                        // from when the prompt appeared.
                        AppPreferences.setGppCoinLastChecked(activity, System.currentTimeMillis());
                        purchaseFailureCount = purchaseFailureCount + 1;
                        AppPreferences.setGppCoinAlertCount(activity, purchaseFailureCount);
                    }

                    @Override
                    public void onError() {
                        finishPurchaseFlow();
                    }
                }
        );
    }

    /**
     * Ends every path. listener.onFinished runs and inProgress clears in all cases. The cleanup and
     * logging run only when LoginState.needsLogin returns true.
     */
    private void finishPurchaseFlow() {
        // Dismissed first so no wait spinner is left behind, whichever path led here.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // Skipped when needsLogin returns false; in that case neither the log nor the stored
        // purchase state changes.
        if (LoginState.needsLogin(activity)) {
            if (billingClient != null && billingClient.isReady()) {
                billingClient.endConnection();
                KReaderLog.warn("The BillingClient is disconnected.");
            }

            // On the receipt-scan path a log is sent only if a receipt was actually found.
            if (EpubTextUtils.isNullOrEmpty(productId)) {
                if (pendingPurchase != null) {
                    new SubscriptionLogTask(activity, productId, eventLog).executeSerially(new Void[0]);
                }
            } else {
                new SubscriptionLogTask(activity, productId, eventLog).executeSerially(new Void[0]);
                // The stored process is always cleared here, then re-saved when the purchase was
                // not completed, so the next startPurchaseRecovery finds the same product again.
                AppPreferences.resetGppCoinProcess(activity);

                if (!purchaseCompleted) {
                    AppPreferences.setGppCoinProcess(activity, productId, storeId);
                } else if (!(activity instanceof SplashActivity)) {
                    StoreLauncher.openMyProfile(activity);
                }
            }
        }
        // The caller is notified last, after all cleanup, and inProgress is cleared only after
        // that call returns.
        listener.onFinished();
        inProgress = false;
    }

    /**
     * Any alert that is still showing is replaced. The receipt and signature, or NO_RECEIPT and
     * NO_SIGNATURE placeholders, go into eventLog only once a billing client exists. The message
     * gets a checkpoint::result detail only when both parts are non-empty.
     */
    private void showErrorDialog(final int errorMassageId, String checkPoint, final String billingResultMessage) {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        if (billingClient != null) {
            String encodedReceipt;
            if (EpubTextUtils.isNullOrEmpty(receiptData)) {
                encodedReceipt = "NO_RECEIPT";
            } else {
                encodedReceipt = Base64.encodeToString(receiptData.getBytes(), 11);
            }

            String encodedSignature;
            if (EpubTextUtils.isNullOrEmpty(receiptSignature)) {
                encodedSignature = "NO_SIGNATURE";
            } else {
                encodedSignature = Base64.encodeToString(receiptSignature.getBytes(), 11);
            }

            eventLog.put("receipt", encodedReceipt);
            eventLog.put("signature", encodedSignature);
        }

        String errorMessage = activity.getString(errorMassageId);

        if (!EpubTextUtils.isNullOrEmpty(checkPoint) && !EpubTextUtils.isNullOrEmpty(billingResultMessage)) {
            errorMessage = errorMessage + AppStrings.DETAIL_PREFIX + checkPoint + "::" + billingResultMessage + AppStrings.DETAIL_SUFFIX;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(errorMessage);
        builder.setCancelable(false);

        // The single button leads to finishPurchaseFlow, so every error ends the run once it is
        // acknowledged.
        builder.setPositiveButton(2131756185, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishPurchaseFlow();
            }
        });

        // Posted to the UI thread because it is called from billing and task callbacks; if the
        // activity is finishing, the dialog is created but not shown.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertDialog = builder.create();
                if (activity.isFinishing()) {
                    return;
                }
                alertDialog.show();
            }
        });
    }
}
