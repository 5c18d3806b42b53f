/*
 * Runs one Google Play subscription purchase from start to finish and reports the outcome to the
 * calling screen. onCreate first asks the server to check the requested course through
 * SubscriptionCheckTask. On success it connects a BillingClient, looks up the product details and
 * launches the billing flow. The purchase result is acknowledged, retrying when it fails, and then
 * the receipt and signature are registered with the server through SubscriptionEntryTask. Each
 * step writes its outcome into the shared resultLog map, every outcome ends in a dialog that
 * finishes the activity, and finish() sends that log with SubscriptionLogTask.
 */
package jp.galnorex.kreader.android.epub.store.payment;

import android.content.Context;
import app.billing.ConsumeParams;

import com.android.billingclient.api.ProductDetailsResponseListener;
import app.billing.RefreshListener;
import com.android.billingclient.api.BillingClientStateListener;
import jp.galnorex.kreader.android.epub.R;

import app.sync.ApiResultCode;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.billing.ProductDetailsCallback;
import app.billing.ProductDetailsListCallback;
import app.billing.ProductParams;

import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LocaleUtils;

import util001.framework.init.AppStrings;

/**
 * Implements both billing callback interfaces, so this activity is itself the listener passed to
 * the client in connectBilling and to acknowledgePurchase.
 */
public class GooglePlaySubscPaymentActivity extends AppCompatActivity implements ProductDetailsListCallback, ProductDetailsCallback {

	/**
	 * Stays null until connectBilling runs, which happens only after the server check succeeds;
	 * the receiver, showResultDialog and onDestroy all check for null first.
	 */
	private BillingClient billingClient;

	/**
	 * Set from the server check result and used to pick the matching purchase in queryPurchases
	 * and in the failure-log query of showResultDialog.
	 */
	private String subscriptionId;
	/**
	 * Receipt JSON and signature of the matching purchase; they stay null until a purchase query
	 * finds a product equal to subscriptionId, and verifyPurchase sends whatever values they hold.
	 */
	private String receipt;
	private String signature;
	/**
	 * Counts retry dialogs shown for registration failures; it starts at the int default of 0 and
	 * is also used as the suffix of the "entry" log key.
	 */
	private int retryCount;
	/**
	 * Counts acknowledge retries; it is incremented before each requery, so three failed retries
	 * are allowed before the failure dialog.
	 */
	private int acknowledgeRetryCount = 0;
	/**
	 * Holds the dialog shown most recently, so that a new dialog or onDestroy can dismiss the one
	 * still open.
	 */
	private AlertDialog dialog;
	/**
	 * LinkedHashMap keeps insertion order, so the sent log lists the steps in the order they ran;
	 * re-putting an existing key keeps its first position but replaces the value.
	 */
	private Map resultLog;
	/**
	 * Carries the course and redirect extras back to the caller with every result, plus
	 * "isOpenContact" when the user chooses to contact support.
	 */
	private Intent resultIntent;

	/**
	 * Created in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver interruptReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// GPAコネクション弾け検知
		interruptReceiver = new DownloadActionReceiver(new DownloadActionReceiver.GppDisconnectListener() {
			@Override
			public void onGppDisconnect() {
				// Ignores the broadcast unless a connected client exists, that is, until billing
				// is actually in progress.
				if (billingClient == null) {
					return;
				} else if(!billingClient.isReady()) {
					return;
				}
				// Sends the log at once under an "error" entry and reopens the subscription screen
				// through StoreLauncher, without closing this activity here.
				resultLog.put("error", "interrupted_activity");
				new SubscriptionLogTask(GooglePlaySubscPaymentActivity.this, subscriptionId, resultLog).executeSerially(new Void[0]);
				StoreLauncher.loginAndOpenSubscription(GooglePlaySubscPaymentActivity.this);
			}
		});

		// GPAコネクションの切断を通知
		IntentFilter filter = new IntentFilter(DownloadActionReceiver.ACTION_GPP_DISCONNECT);
		// RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from inside this app.
		this.registerReceiver(interruptReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

		Intent intent = this.getIntent();
		String subscriptionCourse = intent.getStringExtra("subscCourse");
		String subscriptionRedirect = intent.getStringExtra("subscRedirect");

		// ログ情報を保持
		resultLog = new LinkedHashMap();
		// 結果のintent情報を保持
		resultIntent = new Intent();
		// The same two extras go back to the caller whatever the outcome, so it can resume the
		// course or the redirect.
		resultIntent.putExtra("subscCourse", subscriptionCourse);
		resultIntent.putExtra("subscRedirect", subscriptionRedirect);
		// Starts the chain: server check, then billing connection, then product lookup, then
		// purchase flow.
		checkSubscription(subscriptionCourse);
	}

	/**
	 * Purchase outcome handler; it either starts an acknowledgement, moves straight to
	 * registration, or ends with a failure dialog.
	 */
	@Override
	public void onProductDetailsListResult(BillingResult billingResult, List purchases) {
		final int responseCode = billingResult.getResponseCode();
		KReaderLog.warn("onPurchasesUpdated : " + BillingResponseMapper.toName(responseCode));

		// ユーザキャンセルチェック
		switch (responseCode) {
			// ITEM_ALREADY_OWNED is treated like OK, so a subscription the user already holds
			// still goes on to acknowledgement and server registration.
			case BillingClient.BillingResponseCode.OK:
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
				break;
			// Only user cancellation clears the saved in-progress subscription marker; the other
			// error codes below keep it.
			case BillingClient.BillingResponseCode.USER_CANCELED:
				resultLog.put("purchaseCallback", BillingResponseMapper.toName(responseCode));
				KReaderLog.warn(String.format("ユーザキャンセル : %s", BillingResponseMapper.toName(responseCode)));
				showResultDialog(R.string.gpp_purchase_failed_user_cancelled, false, null, null);
				AppPreferences.clearGppSubscriptionProcess(GooglePlaySubscPaymentActivity.this);
				return;
			// Any other code, for example a service error, is shown in the dialog detail as
			// "purchaseCallback::<code name>".
			default:
				String gppResponseMessage = BillingResponseMapper.toName(responseCode);
				resultLog.put("purchaseCallback", gppResponseMessage);
				KReaderLog.warn(String.format("購入処理時エラー : %s", gppResponseMessage));
				showResultDialog(R.string.gpp_purchase_failed_response, false, "purchaseCallback", gppResponseMessage);
				return;
		}

		// A null list returns with no dialog, leaving the activity open and waiting for the next
		// callback.
		if (purchases == null) {
			return;
		}

		// 購入処理中の状態で成功と確定済みをチェック
		String gppResponseTemp = "PURCHASES_NOT_FOUND";
		// The first PURCHASED entry ends the method; otherwise gppResponseTemp keeps the state of
		// the last non-purchased entry. For example, a list holding one PENDING purchase yields
		// "PENDING", and an empty list keeps "PURCHASES_NOT_FOUND".
		for (Object purchaseItem : purchases) {
			Purchase purchase = (Purchase) purchaseItem;
			switch (purchase.getPurchaseState()) {
				case Purchase.PurchaseState.PURCHASED:
					break;
				case Purchase.PurchaseState.UNSPECIFIED_STATE:
					gppResponseTemp = "UNSPECIFIED_STATE";
					break;
				case Purchase.PurchaseState.PENDING:
					gppResponseTemp = "PENDING";
					break;
				default:
					gppResponseTemp = "UNEXPECTED_ERROR";
					break;
			}

			// Any purchased entry is handled here, whichever product it is for.
			if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

				resultLog.put("purchaseCallback", "ok");
				// 処理の承認を送る
				boolean acknowledged = purchase.isAcknowledged();
				// An already acknowledged purchase skips the acknowledgement and goes straight to
				// fetching the receipt for registration.
				if (acknowledged) {
					KReaderLog.warn("購入処理完了(承認済み)");
					queryPurchases();
					return;
				} else {
					// 承認を送る
					ConsumeParams acknowledgeParams =
							ConsumeParams.builder()
									.setPurchaseToken(purchase.getPurchaseToken())
									.build();
					// The reply comes back to this activity, where onProductDetailsResponse either
					// moves on to registration or retries.
					billingClient.acknowledgePurchase(acknowledgeParams, this);
					return;
				}
			}
		}
		// 購入処理にたどり着けない
		resultLog.put("purchaseCallback", gppResponseTemp);
		// Reached only when no entry was in the PURCHASED state.
		KReaderLog.warn(String.format("購入処理失敗 : %s", gppResponseTemp));
		showResultDialog(R.string.gpp_purchase_failed_response, false, "purchaseCallback", gppResponseTemp);
	}

	@Override
	public void onProductDetailsResponse(BillingResult billingResult) {
		// 購入処理の確定実行
		final int responseCode = billingResult.getResponseCode();
		final String gppResponseMessage = BillingResponseMapper.toName(responseCode);

		// Each failure is logged under its own key: the first under "acknowledgeCallback0", and
		// retries under "acknowledgeCallback1" and so on, because the counter rises before each
		// retry.
		if (responseCode != BillingClient.BillingResponseCode.OK) {
			resultLog.put("acknowledgeCallback" + acknowledgeRetryCount, gppResponseMessage);
			KReaderLog.warn(String.format("購入承認時エラー : %s", gppResponseMessage));
			// The counter is 0, 1 and 2 on the first three failures, which each retry; the fourth
			// failure, with the counter at 3, shows the failure dialog instead.
			if (acknowledgeRetryCount >= 3) {
				showResultDialog(R.string.gpp_purchase_failed_acknowledge, false, "acknowledgeCallback", gppResponseMessage);
			} else {
				// 失敗した場合は承認を再実行する
				retryAcknowledge();
			}
		} else {
			// A successful acknowledgement leads to queryPurchases, which fetches the receipt and
			// signature that registration needs.
			resultLog.put("acknowledgeCallback", "ok");
			KReaderLog.warn("onAcknowledgePurchaseResponse : " + gppResponseMessage);
			queryPurchases();
		}
	}

	/**
	 * 購入情報を取得してサーバ側の確定を行う。
	 */
	private void queryPurchases() {
		// 購入情報を取得
		ProductParams productParams =
				ProductParams.builder()
						.setProductType(BillingClient.ProductType.SUBS)
						.build();

		// Assumes the purchases list is not null.
		billingClient.queryPurchasesAsync(productParams, new RefreshListener() {
			@Override
			public void onResult(BillingResult billingResult, List purchases) {
				for (Object purchaseItem : purchases) {
					Purchase purchase = (Purchase) purchaseItem;
					// Matches on the first product ID of each purchase only; if nothing matches,
					// receipt and signature keep their earlier values.
					if (purchase.getProducts().get(0).equals(subscriptionId)) {
						// サーバーサイドの購入処理のために必要
						receipt = purchase.getOriginalJson();
						KReaderLog.warn("purchasesResult.mReceipt : " + (EpubTextUtils.isNullOrEmpty(receipt) ? "NO_RECEIPT" : "received"));
						signature = purchase.getSignature();
						KReaderLog.warn("purchasesResult.mSignature : " + signature);
						break;
					}
				}

				// Called whether or not a matching purchase was found.
				verifyPurchase();
			}
		});
	}

	/**
	 * 購入情報をサーバに登録する。
	 */
	private void verifyPurchase() {
		// The key is fixed before the async task runs, so each attempt logs separately: the first
		// under "entry0", and the attempt after the first retry dialog under "entry1".
		final String logKey = "entry" + retryCount;
		new SubscriptionEntryTask(this, receipt, signature, new SubscriptionEntryTask.EntryCallback() {
			@Override
			public void onResult(ApiResultCode apiResult) {
				resultLog.put(logKey, apiResult.name());
				switch (apiResult) {
					case SERVER_MAINTENANCE:
						showErrorDialog(R.string.gpp_subscription_server_maintenance, logKey, apiResult.name());
						break;
					// authPending stays true only until the dialog is dismissed, because every
					// dismiss handler sets it back to false.
					case SUCCESS:
						StoreLauncher.authPending = true;
						showResultDialog(R.string.gpp_subscription_completed, true, null, null);
						break;
					// Receipt and parameter errors offer a retry, which calls queryPurchases again
					// to refetch the receipt before registering.
					case E08021_INVALID_PARAMETER:
					case E00108_INVALID_RECEIPT:
					case E16014_SUBSCRIPTION_ID_NOT_FOUND:
						showRetryDialog(R.string.gpp_subscription_register_failed, logKey, apiResult.name());
						break;
					case E16004_ALREADY_REGISTERED_MEMBER_ID:
						showErrorDialog(R.string.gpp_subscription_registered_member, logKey, apiResult.name());
						break;
					case E16011_ALREADY_REGISTERED_PAYMENT_ID:
						showResultDialog(R.string.gpp_subscription_registered_payment, false, logKey, apiResult.name());
						break;
					// A timeout and any unlisted result code also get the retry dialog.
					case E99004_GOOGLE_PLAY_CONNECT_TIMEOUT:
					default:
						showRetryDialog(R.string.gpp_subscription_register_failed, logKey, apiResult.name());
						break;
				}
			}
		}).executeOnThreadPool(new Void[0]);
	}

	/**
	 * 再び購入承認処理を試みる。
	 */
	private void retryAcknowledge() {
		// Instead of resending the old token, the purchases are queried again, so a purchase
		// already acknowledged by the failed attempt is noticed and not acknowledged twice.
		acknowledgeRetryCount += 1;
		// 購入情報を取得
		ProductParams productParams =
				ProductParams.builder()
						.setProductType(BillingClient.ProductType.SUBS)
						.build();

		billingClient.queryPurchasesAsync(productParams, new RefreshListener() {
			@Override
			public void onResult(BillingResult billingResult, List purchases) {
				String gppResponseTemp = "PURCHASES_NOT_FOUND";
				// Uses the same state scan as onProductDetailsListResult: the first PURCHASED
				// entry decides, and otherwise the last state seen is reported.
				for (Object purchaseItem : purchases) {
					Purchase purchase = (Purchase) purchaseItem;
					switch (purchase.getPurchaseState()) {
						case Purchase.PurchaseState.PURCHASED:
							break;
						case Purchase.PurchaseState.UNSPECIFIED_STATE:
							gppResponseTemp = "UNSPECIFIED_STATE";
							break;
						case Purchase.PurchaseState.PENDING:
							gppResponseTemp = "PENDING";
							break;
						default:
							gppResponseTemp = "UNEXPECTED_ERROR";
							break;
					}

					if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
						// 処理を承認済みの場合あり
						resultLog.put("retryAcknowledgePurchase", "ok");
						boolean acknowledged = purchase.isAcknowledged();
						if (acknowledged) {
							KReaderLog.warn("購入処理完了(承認済み)");
							queryPurchases();
						} else {
							// 承認を送る
							ConsumeParams acknowledgeParams =
									ConsumeParams.builder()
											.setPurchaseToken(purchase.getPurchaseToken())
											.build();
							billingClient.acknowledgePurchase(acknowledgeParams, GooglePlaySubscPaymentActivity.this);
						}
						// Returns after the first purchased entry, whether it was acknowledged or
						// not.
						return;
					}
				}

				// With no purchased entry left, the acknowledgement chain ends with a failure
				// dialog instead of retrying.
				resultLog.put("retryAcknowledgePurchase", gppResponseTemp);
				KReaderLog.warn(String.format("購入処理失敗 : %s", gppResponseTemp));
				showResultDialog(R.string.gpp_purchase_failed_response, false, "retryAcknowledgePurchase", gppResponseTemp);
			}
		});
	}

	/**
	 * 結果ダイアログを表示
	 * @param resId リソースID
	 * @param isSuccessful 成功かどうか
	 * @param gppLabel Google Play APIのラベル
	 * @param gppErrorMessage Google Play APIのエラーメッセージ
	 */
	private void showResultDialog(int resId, boolean isSuccessful, String gppLabel, String gppErrorMessage) {
		// Only one dialog is kept open at a time; an earlier one is dismissed first, which also
		// runs its own dismiss listener.
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		// Failures also add the receipt and signature to the log; the query is asynchronous and
		// the dialog below is built without waiting for it.
		if (!isSuccessful) {
			// 失敗時はログ記録のため購入情報を取得
			if (billingClient != null) {
				// 購入情報を取得
				ProductParams productParams =
						ProductParams.builder()
								.setProductType(BillingClient.ProductType.SUBS)
								.build();

				// Assumes the purchases list is not null.
				billingClient.queryPurchasesAsync(productParams, new RefreshListener() {
					@Override
					public void onResult(BillingResult billingResult, List purchases) {
						for (Object purchaseItem : purchases) {
							Purchase purchase = (Purchase) purchaseItem;
							if (purchase.getProducts().get(0).equals(subscriptionId)) {
								// サーバーサイドの購入処理のために必要
								receipt = purchase.getOriginalJson();
								signature = purchase.getSignature();
								break;
							}
						}

						String receiptInfo;
						// ログ記録のため
						if (!EpubTextUtils.isNullOrEmpty(receipt)) {
							// URL_SAFE uses "-" and "_" in place of "+" and "/", NO_WRAP leaves
							// out line breaks and NO_PADDING drops trailing "=", giving a
							// single-line value for the log. getBytes uses the platform's default
							// charset.
							receiptInfo = Base64.encodeToString(receipt.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
						} else {
							receiptInfo = "NO_RECEIPT";
						}
						String signatureInfo;
						if (!EpubTextUtils.isNullOrEmpty(signature)) {
							signatureInfo = Base64.encodeToString(signature.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
						} else {
							signatureInfo = "NO_SIGNATURE";
						}
						resultLog.put("receipt", receiptInfo);
						resultLog.put("signature", signatureInfo);
					}
				});
			}
		}
		// The detail suffix is added only when both the label and the message are non-empty, so
		// calls that pass null show the plain resource text.
		String message = getString(resId);
		if (!isSuccessful) {
			if (!EpubTextUtils.isNullOrEmpty(gppLabel) && !EpubTextUtils.isNullOrEmpty(gppErrorMessage)) {
				message += AppStrings.DETAIL_OPEN + gppLabel + "::" + gppErrorMessage + AppStrings.DETAIL_CLOSE;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(false);
		// A null click listener still closes the dialog, and the dismiss listener below then sets
		// the result.
		builder.setPositiveButton(R.string.dialog_ok, null);

		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				StoreLauncher.authPending = false;
				// Failures return RESULT_CANCELED and keep the saved in-progress marker; only
				// success clears it.
				if (!isSuccessful) {
					setResult(Activity.RESULT_CANCELED, resultIntent);
					finish();
					return;
				}
				setResult(Activity.RESULT_OK, resultIntent);
				AppPreferences.clearGppSubscriptionProcess(GooglePlaySubscPaymentActivity.this);
				finish();
			}
		});

		dialog = builder.create();
		// The dialog is created but not shown once the activity is finishing, since its window is
		// going away.
		if (isFinishing()) {
			return;
		}
		dialog.show();
	}

	/**
	 * エラダイアログを表示
	 * @param resId リソースID
	 * @param gppLabel Google Play APIのラベル
	 * @param gppErrorMessage Google Play APIのエラーメッセージ
	 */
	private void showErrorDialog(int resId, String gppLabel, String gppErrorMessage) {
		// Outside the Japanese locale, a result dialog is shown first; the code then goes on to
		// build this dialog, which dismisses that one on its way.
		if (!LocaleUtils.isJapanese()) {
			// 日本語以外は結果ダイアログがエラー表示で対応
			showResultDialog(resId, false, gppLabel, gppErrorMessage);
		}
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		String message = getString(resId);
		if (!EpubTextUtils.isNullOrEmpty(gppLabel) && !EpubTextUtils.isNullOrEmpty(gppErrorMessage)) {
			message += AppStrings.DETAIL_OPEN + gppLabel + "::" + gppErrorMessage + AppStrings.DETAIL_CLOSE;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(false);

		// The OK button returns with isOpenContact set and clears the in-progress marker; because
		// a button click also dismisses the dialog, the dismiss listener runs next with the same
		// intent.
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				StoreLauncher.authPending = false;
				resultIntent.putExtra("isOpenContact", true);
				setResult(Activity.RESULT_CANCELED, resultIntent);
				AppPreferences.clearGppSubscriptionProcess(GooglePlaySubscPaymentActivity.this);
				finish();
			}
		});

		// Any dismissal returns RESULT_CANCELED.
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				StoreLauncher.authPending = false;
				setResult(Activity.RESULT_CANCELED, resultIntent);
				finish();
			}
		});
		dialog = builder.create();
		if (isFinishing()) {
			return;
		}
		dialog.show();
	}

	/**
	 * リトライダイアログを表示
	 * @param resId リソースID
	 * @param gppLabel Google Play APIのラベル
	 * @param gppErrorMessage Google Play APIのエラーメッセージ
	 */
	private void showRetryDialog(int resId, String gppLabel, String gppErrorMessage) {
		if (!LocaleUtils.isJapanese()) {
			// 日本語以外は結果ダイアログがエラー表示で対応
			showResultDialog(resId, false, gppLabel, gppErrorMessage);
		}
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String message = getString(resId);
		if (!EpubTextUtils.isNullOrEmpty(gppLabel) && !EpubTextUtils.isNullOrEmpty(gppErrorMessage)) {
			message += AppStrings.DETAIL_OPEN + gppLabel + "::" + gppErrorMessage + AppStrings.DETAIL_CLOSE;
		}

		// The counter rises on each retry dialog; for example, the fourth one, at count 4, passes
		// the check below and adds the contact button and the extra message.
		retryCount++;
		if (3 < retryCount) {
			message += getString(R.string.duplication_subscription_error);
			builder.setNegativeButton(R.string.contact_open, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					StoreLauncher.authPending = false;
					resultIntent.putExtra("isOpenContact", true);
					setResult(Activity.RESULT_CANCELED, resultIntent);
					AppPreferences.clearGppSubscriptionProcess(GooglePlaySubscPaymentActivity.this);
					finish();
				}
			});
		}

		builder.setMessage(message);
		builder.setCancelable(false);
		// Retry goes back to queryPurchases, which refetches the receipt and calls verifyPurchase
		// again with a new log key.
		builder.setPositiveButton(R.string.retry_subscription, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				queryPurchases();
			}
		});

		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				StoreLauncher.authPending = false;
				setResult(Activity.RESULT_CANCELED, resultIntent);
				finish();
			}
		});

		dialog = builder.create();
		if (isFinishing()) {
			return;
		}
		dialog.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(interruptReceiver);
		// ダイアログが残っている場合　明示的に削除
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		// リソース開放
		if (billingClient == null) {
			// The connection is ended only for a client that was created and is still ready.
			return;
		} else if (!billingClient.isReady()) {
			return;
		}
		billingClient.endConnection();
		KReaderLog.warn("The BillingClient is disconnected.");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the user cannot leave while payment is in
		// progress.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// お支払い中に戻るボタンを押しても、前の画面に戻らない
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		super.finish();
		// Zero animation resources turn off the closing transition.
		overridePendingTransition(0, 0);
		// ログ送信処理
		new SubscriptionLogTask(this, subscriptionId, resultLog).executeSerially(new Void[0]);
	}

	/**
	 * mPlanIndex is the position in the product's offer list; checkSubscription always passes 0.
	 */
	private void connectBilling(final String mProductId, final int mPlanIndex) {
		// enablePendingPurchases enables pending purchases for one-time products, and
		// setListener(this) makes this activity the client's listener.
		billingClient = BillingClient.newBuilder(this)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts()
						.build()
				)
				.setListener(this)
				.build();

		// GooglePlay Billingとのコネクション確立
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// Failure ends with a connection dialog; success records "ok" and moves to the
				// product lookup.
				String gppResponseMessage = BillingResponseMapper.toName(billingResult.getResponseCode());
				// Serviceへの接続確立
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					resultLog.put("connectionGppCliant", gppResponseMessage);
					KReaderLog.warn(String.format("課金サービス接続失敗 : %s", gppResponseMessage));
					showResultDialog(R.string.gpp_purchase_failed_connection, false, "connectionGppCliant", gppResponseMessage);
					return;
				}
				resultLog.put("connectionGppCliant", "ok");
				KReaderLog.warn(String.format("課金サービス接続完了 : %s", gppResponseMessage));

				// アイテム取得と、購入フローの実行
				queryItemAndPurchase(mProductId, mPlanIndex);
			}

			// A lost connection at any later point also ends the flow with a connection failure
			// dialog.
			@Override
			public void onBillingServiceDisconnected() {
				// サービスとの接続を失った場合
				resultLog.put("connectionGppCliant", "disconnected");
				showResultDialog(R.string.gpp_purchase_failed_connection, false, "connectionGppCliant", "disconnected");
			}
		});
	}
	/**
	 * サブスクリプションチェック。
	 * @param subscriptionCourse 定期購入コース
	 */
	private void checkSubscription(final String subscriptionCourse) {
		// Recorded first, so with insertion order kept it leads the sent log.
		resultLog.put("type", "subscription");
		new SubscriptionCheckTask(this, subscriptionCourse, new SubscriptionCheckTask.CheckCallback() {
			@Override
			public void onSuccess(String mProductId) {
				// subscriptionId is stored before connecting, because the purchase callbacks need
				// it to pick the right purchase.
				resultLog.put("gppCheckAPI", "ok");
				// 途中でつかうため保持
				subscriptionId = mProductId;
				// GooglePlay Billingとの接続
				connectBilling(mProductId, 0);
			}

			@Override
			public void onError(ApiResultCode apiResult) {
				resultLog.put("gppCheckAPI", apiResult.name());
				// エラーハンドリング
				switch (apiResult) {
					// Each server error maps to its own message; PRODUCT_NOT_FOUND and unlisted
					// codes share the general billing error.
					case PRODUCT_NOT_FOUND:
						showResultDialog(R.string.bill_general_error, false, "gppCheckAPI", apiResult.name());
						break;
					case SERVER_MAINTENANCE:
						showResultDialog(R.string.server_maintenance_error, false, "gppCheckAPI", apiResult.name());
						break;
					case ALREADY_REGISTERED:
						showResultDialog(R.string.gpp_subscription_already_registered, false, "gppCheckAPI", apiResult.name());
						break;
					case E16001_KSUBSCRIPTION_NOT_ENTRY_ERROR:
						showResultDialog(R.string.gpp_subscription_not_entry, false, "gppCheckAPI", apiResult.name());
						break;
					case E16008_CANNOT_CHANGE_SUBSCRIPTION_PAYMENT:
						showResultDialog(R.string.gpp_subscription_cannot_change_payment, false, "gppCheckAPI", apiResult.name());
						break;
					default:
						showResultDialog(R.string.bill_general_error, false, "gppCheckAPI", apiResult.name());
				}
			}
		}).executeSerially(new Void[0]);

	}

	/**
	 * アイテム情報を取得して購入フローを開始する。
	 * @param subscriptionId 定期購入アイテムID
	 * @param plan 購入するプランの位置
	 */
	private void queryItemAndPurchase(final String subscriptionId, final int plan) {
		// アイテム情報を取得
		QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
				.setProductId(subscriptionId)
				.setProductType(BillingClient.ProductType.SUBS)
				.build();

		QueryProductDetailsParams queryProductDetailsParams =
				QueryProductDetailsParams.newBuilder()
						.setProductList(Collections.singletonList(product))
						.build();
		// The parameter subscriptionId hides the field of the same name, and both hold the value
		// passed from checkSubscription.
		billingClient.queryProductDetailsAsync(queryProductDetailsParams,
				new ProductDetailsResponseListener() {
					@Override
					public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
						int responseCode = billingResult.getResponseCode();
						// A failing response code ends the flow before the list is read.
						if (responseCode != BillingClient.BillingResponseCode.OK) {
							// エラー
							String gppResult = BillingResponseMapper.toName(responseCode);
							resultLog.put("getItemDetail", gppResult);
							KReaderLog.warn(String.format("定期購入アイテム取得失敗 : %s", gppResult));
							showResultDialog(R.string.gpp_purchase_failed_item_detail, false, "getItemDetail", gppResult);
							return;
						}

						// A null or empty product list counts as "not found".
						if (productDetailsList == null || productDetailsList.isEmpty()) {
							// 見つからない場合
							resultLog.put("getItemDetail", subscriptionId + " not found");
							KReaderLog.warn(String.format("定期購入アイテム未検出 : %s", subscriptionId));
							showResultDialog(R.string.gpp_purchase_failed_item_detail, false, "getItemDetail", subscriptionId + "_not_found");
							return;
						}

						// Only the product whose ID matches is bought; if it has no offers, the
						// loop continues and ends in the "not found" dialog below.
						for (ProductDetails productDetails:productDetailsList) {
							if (subscriptionId.equals(productDetails.getProductId())) {
								resultLog.put("getItemDetail", "ok");
								// Saves the in-progress marker before the purchase starts; the
								// success dismissal, user cancellation or the contact button clear
								// it.
								AppPreferences.setGppSubscriptionProcess(GooglePlaySubscPaymentActivity.this, GooglePlaySubscPaymentActivity.this.subscriptionId);
								// 選択したプランを購入
								List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
								if (offerDetailsList == null || offerDetailsList.isEmpty()) {
									// プラン情報がない場合は次のアイテムへ
									continue;
								}
								int currentPlan = plan;
								// plan must be a valid index into the offer list; with plan 0, the
								// first offer's token is used.
								String offerToken = offerDetailsList.get(currentPlan).getOfferToken();
								// 購入フロー起動
								BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
										.setProductDetails(productDetails)
										.setOfferToken(offerToken)
										.build();
								BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
										.setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
										.build();
								// Only the launch result is logged here; the purchase outcome
								// arrives later through the client listener.
								BillingResult result = billingClient.launchBillingFlow(GooglePlaySubscPaymentActivity.this, billingFlowParams);
								KReaderLog.warn("startPurchase " + productDetails.toString() + AppStrings.LOG_SEPARATOR + BillingResponseMapper.toName(result.getResponseCode()));
								resultLog.put("purchase", BillingResponseMapper.toName(result.getResponseCode()));
								return;
							}
						}
						// Reached when no returned product matches or the matching one has no
						// offers.
						resultLog.put("getItemDetail", subscriptionId + " not found");
						KReaderLog.warn(String.format("定期購入アイテム未検出 : %s", subscriptionId));
						showResultDialog(R.string.gpp_purchase_failed_item_detail, false, "getItemDetail", subscriptionId + "_not_found");
					}
				});
	}
}
