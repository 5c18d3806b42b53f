/*
 * Registers this device's push token as a document in a Firestore collection and keeps that
 * document's member id, auto-download flag, terminal UUID and timestamps in line with the
 * server-side reservation tasks. Most paths look up documents whose "deviceToken" field equals the
 * stored FCM token, keep the last match, and patch it through updateDocument. When there is no
 * match, syncDeviceSettings adds a new document instead. registerWithCallbacks and
 * updateWithCallbacks store the instance callbacks first, and the later async steps report through
 * those fields. The progress dialog and its enable flag are static, so every instance shares them.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;

import app.dialog.LayoutModes;
import app.dialog.WaitDialogFragment;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import util001.framework.init.AppStrings;

/**
 * デバイス登録処理を行うクラス
 */
public class DeviceRegistrar {
	/** Context. */
	private Context	context;

	/** 通知の自動ダウンロード設定. */
	private boolean	autoDownload;

	/** リスナー. */
	Listener pendingListener;

	/**
	 * コールバック
	 *
	 */
	public interface OnCompleteCallback {
		/** 完了した際に呼び出されます. */
		void onComplete();
	}

	/**
	 * エラーコールバック
	 *
	 */
	public interface ErrorCallback {
		/**
		 * エラー時に呼び出されます.
		 * @param error : どのようなエラーが発生したか
		 */
		void onError(app.sync.ApiResultCode error);
	}

	/**
	 * 登録処理に渡すリスナー
	 *
	 */
	public interface Listener {
	}

	/** 完了時のコールバック. */
	private OnCompleteCallback	completionCallback;

	/** エラー時のコールバック. */
	private ErrorCallback	errorCallback;

	/** ローダー. */
	private static WaitDialogFragment progressDialog;

	/** memberIdを保持します. */
	private int	memberId;

	/** プログレス表示する場合はtrueとする. */
	private static boolean showProgress;

	/**
	 * コンストラクター. プログレス表示を行います.
	 * @param targetContext Context
	 */
	public DeviceRegistrar(Context targetContext) {
		// showProgress is static, so this also re-enables dismissProgress for dialogs opened by
		// any other instance.
		this.context = targetContext;
		this.completionCallback = null;
		this.errorCallback = null;
		showProgress = true;
	}

	/**
	 * コンストラクター.
	 * @param targetContext : Context
	 * @param isProgress : プログレス表示するか否かを指定します
	 */
		public DeviceRegistrar(Context targetContext, boolean isProgress) {
		this.context = targetContext;
		this.completionCallback = null;
		this.errorCallback = null;
		// Progress stays enabled while a dialog is already open, so a quiet instance can still
		// close it. For example, isProgress false with progressDialog non-null sets showProgress
		// to true.
		showProgress = isProgress || progressDialog != null;
	}

	/**
	 * Firestore デバイスドキュメントを更新します.
	 * @param documentId 更新対象のドキュメントID
	 * @param updateMap 更新するフィールドと値
	 */
	private void updateDocument(String documentId, HashMap<String, Object> updateMap) {
		// Firestore update only patches an existing document and fails if documentId no longer
		// exists. Fields not in updateMap are left unchanged.
		FirebaseFirestore db = FirebaseFirestore.getInstance();
		db.collection(BookAdapter.deviceCollection)
				.document(documentId)
				.update(updateMap)
				.addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void aVoid) {
						KReaderLog.debug("DocumentSnapshot successfully updated!");
						// Success reports only to completionCallback. The progress dialog is
						// closed here only if that callback closes it.
						if (completionCallback != null) {
							completionCallback.onComplete();
						}
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						KReaderLog.error("Error updating document", e);
						// On failure, all reservations are deleted and that result is ignored.
						// Neither completionCallback nor errorCallback runs on this path.
						app.sync.ReservationDeleteTask.startAll(context, new app.sync.ReservationDeleteTask.ReservationDeleteListener() {
							@Override
							public void onDeleteError(app.sync.ApiResultCode resultCode) {
							}

							@Override
							public void onComplete() {
							}
						});
					}
				});
	}

	/**
	 * 登録済みデバイスドキュメントの memberId を更新します.
	 */
	private void refreshDeviceRegistration() {
		// The reservation check flag is cleared before the lookup, even if the lookup later fails.
		AppPreferences.setReservationCheck(context, false);

		FirebaseFirestore db = FirebaseFirestore.getInstance();
		final String deviceToken = AppPreferences.getFcmToken(context);
		// With no stored token there is no document to find, so completion is reported at once. If
		// no callback is set, the dialog is closed instead.
		if (EpubTextUtils.isNullOrEmpty(deviceToken)) {
			if (completionCallback == null) {
				dismissProgress();
				return;
			}
			completionCallback.onComplete();
			return;
		}

		// All documents for this token are fetched, not a single one.
		db.collection(BookAdapter.deviceCollection)
				.whereEqualTo("deviceToken", deviceToken)
				.get()
				.addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
					@Override
					public void onComplete(Task<QuerySnapshot> task) {
						if (!task.isSuccessful()) {
							if (errorCallback == null) {
								dismissProgress();
								return;
							}
							errorCallback.onError(app.sync.ApiResultCode.UNEXPECTED_ERROR);
							dismissProgress();
							return;
						}

						// 最後に見つかったドキュメントを対象とする
						String documentId = null;
						// The loop keeps overwriting documentId, so with several matches only the
						// last returned document is updated. With no matches it stays null.
						for (QueryDocumentSnapshot document : task.getResult()) {
							KReaderLog.debug(document.getId() + " => " + document.getData());
							documentId = document.getId();
						}

						// A missing document counts as an error here and is not re-created, unlike
						// in syncDeviceSettings.
						if (EpubTextUtils.isNullOrEmpty(documentId)) {
							if (errorCallback == null) {
								dismissProgress();
								return;
							}
							errorCallback.onError(app.sync.ApiResultCode.UNEXPECTED_ERROR);
							dismissProgress();
							return;
						}

						HashMap<String, Object> updateMap = new HashMap<String, Object>();
						// memberId is stored as a decimal string, so 42 becomes "42" and -1
						// becomes "-1".
						updateMap.put("memberId", String.valueOf(memberId));
						// The server fills in this timestamp when the write is applied, not the
						// device clock.
						updateMap.put("updateDate", FieldValue.serverTimestamp());
						updateDocument(documentId, updateMap);
					}
				});
	}

	/**
	 * Firestore ログ登録を行います.
	 */
	private void syncDeviceSettings() {
		// Updates this device's document if one exists for the stored token, otherwise adds a new
		// one.
		FirebaseFirestore db = FirebaseFirestore.getInstance();
		final String deviceToken = AppPreferences.getFcmToken(context);

		// トークン未取得の場合は取得後にデバイス登録処理に遷移する
		if (EpubTextUtils.isNullOrEmpty(deviceToken)) {
			// No token is stored yet, so one is fetched and a document is added directly, without
			// querying for an existing one.
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
				@Override
				public void onComplete(Task<String> task) {
					// When the token cannot be fetched, nothing is registered and the error is
					// reported.
					if (!task.isSuccessful()) {
						// FIXME ダイアログ出して、リトライ促すか?
						KReaderLog.info("isFailed?");
						if (errorCallback != null) {
							errorCallback.onError(app.sync.ApiResultCode.UNEXPECTED_ERROR);
						}
						dismissProgress();
						return;
					}
					// Get new FCM registration token
					String token = task.getResult();

					KReaderLog.info("### FCM token : " + token);
					// The token must be saved before addDeviceDocument, because that method reads
					// it back from preferences.
					AppPreferences.setFcmToken(context, token);

					// FCMトークン取得後、デバイス登録を行う
					addDeviceDocument();
				}
			});
			return;
		}

		// 過去に登録済みの場合はログ更新
		db.collection(BookAdapter.deviceCollection)
				.whereEqualTo("deviceToken", deviceToken)
				.get()
				.addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
					@Override
					public void onComplete(Task<QuerySnapshot> task) {
						if (!task.isSuccessful()) {
							KReaderLog.warn("Error getting documents: ", task.getException());
							// A failed query is handled like no match, so a new document is added
							// rather than an error being reported.
							addDeviceDocument();
							return;
						}

						String documentId = null;
						for (QueryDocumentSnapshot document : task.getResult()) {
							KReaderLog.debug(document.getId() + " => " + document.getData());
							documentId = document.getId();
						}

						if (EpubTextUtils.isNullOrEmpty(documentId)) {
							addDeviceDocument();
							return;
						}

						HashMap<String, Object> updateMap = new HashMap<String, Object>();
						String downloadFlag;
						// The auto-download choice made by the caller is written as the shared
						// FLAG_ON/FLAG_OFF strings.
						if (autoDownload) {
							downloadFlag = AppStrings.FLAG_ON;
						} else {
							downloadFlag = AppStrings.FLAG_OFF;
						}
						updateMap.put("isAutoDownload", downloadFlag);
						updateMap.put("memberId", String.valueOf(memberId));
						// terminalUuid and memberId are rewritten on every sync, so the document
						// follows the current member.
						updateMap.put("terminalUuid", AppInitializer.getDeviceUuid(context));
						updateMap.put("updateDate", FieldValue.serverTimestamp());
						updateDocument(documentId, updateMap);
					}
				});
	}

	/**
	 * 予約ダウンロードを削除してからデバイス情報を同期します.
	 */
	private void clearReservationAndSync() {
		// Deletes all reservations for this device, then syncs Firestore. Errors from the delete
		// stop the chain and go to errorCallback when one is set.
		app.sync.ReservationDeleteTask.startAll(context,
				new app.sync.ReservationDeleteTask.ReservationDeleteListener() {
			@Override
			public void onDeleteError(app.sync.ApiResultCode resultCode) {
				KReaderLog.info("error on AsyncDeleteReservationDownloadServise.deleteReservationDownloadServise.");
				if (errorCallback == null) {
					return;
				}
				errorCallback.onError(resultCode);
			}

			@Override
			public void onComplete() {
				// After a delete, the reservation check is false. downloadDeviceRegistration sets
				// it to true instead.
				AppPreferences.setReservationCheck(context, false);

				// Incompatible devices skip Firestore and finish at once. completionCallback is
				// called without a null check, so this path needs one to be set.
				if (!isCompatibleDevice()) {
					completionCallback.onComplete();
					return;
				}
				syncDeviceSettings();
			}
		});
	}

	/**
	 * 無条件に登録処理を行います. プログレス表示を行いません.
	 * @param context : Context
	 */
	public static void startRegistration(Context context) {
		// Registers without auto-download and without opening a dialog. The callbacks only close a
		// dialog some other instance left open.
		AppPreferences.setReservationCheck(context, false);

		// With the flag false, showProgressDialog and dismissProgress both return at once, so
		// these callbacks close a dialog only when one was already open.
		new DeviceRegistrar(context, false).registerWithCallbacks(false, new OnCompleteCallback() {
			@Override
			public void onComplete(){
				// プログレスダイアログを閉じる
				dismissProgress();
			}
		}, new ErrorCallback() {
			@Override
			public void onError(app.sync.ApiResultCode error) {
				// プログレスダイアログを閉じる
				dismissProgress();
			}
		});
	}

	/**
	 * ダイアログを閉じます.
	 */
	public static void dismissProgress() {
		// showProgress holds whatever the last constructor set, because it is shared across
		// instances.
		if(!showProgress){
			return;
		}

		if (progressDialog == null) {
			return;
		}
		// dismissAllowingStateLoss lets the dialog close even after the activity's state has been
		// saved. Clearing the field lets the next showProgressDialog create a new dialog.
		progressDialog.dismissAllowingStateLoss();
		progressDialog = null;
	}

	/**
	 * デバイス登録サービスを呼び出してからデバイス情報を同期します.
	 */
	private void downloadDeviceRegistration() {
		// The book-info register task runs first, and only its success leads on to the Firestore
		// sync.
		app.sync.BookInfoRegistTask.start(context, new app.sync.BookInfoRegistTask.ResultCallback() {
			@Override
			public void onError(app.sync.ApiResultCode resultCode) {
				KReaderLog.info("error on AsyncDownloadDeviceRegistService.downloadDeviceRegisterService.");
				if (errorCallback == null) {
					return;
				}
				errorCallback.onError(resultCode);
			}

			@Override
			public void onComplete() {
				// A successful registration sets the reservation check to true.
				// registerWithListener and Firestore refreshes later read this flag.
				AppPreferences.setReservationCheck(context, true);

				if (!isCompatibleDevice()) {
					completionCallback.onComplete();
					return;
				}
				syncDeviceSettings();
			}
		});
	}

	/**
	 * アプリが実行中の環境が対応しているかどうかを返します.
	 * @return boolean : 対応している場合にはtrue, そうでない場合にはfalse
	 */
	public static boolean isCompatibleDevice() {

		// A device is treated as supported only if AndroidDeviceInfo.isCompatible is true and it
		// is not a Kindle Fire.
		if(!AndroidDeviceInfo.isCompatible()){
			return false;
		}

		if(AndroidDeviceInfo.isKindleFire()){
			return false;
		}

		return true;
	}

	/**
	 * Firestore にデバイスドキュメントを新規登録します.
	 */
	private void addDeviceDocument() {
		// Adds a full device document. Firestore assigns the id, which is then kept in
		// preferences.
		FirebaseFirestore db = FirebaseFirestore.getInstance();

		HashMap<String, Object> deviceMap = new HashMap<String, Object>();
		// 設定値格納
		deviceMap.put("deviceToken", AppPreferences.getFcmToken(context));
		deviceMap.put("deviceType", "Android");
		deviceMap.put("appVersion", ThemeUtils.getVersionName(context));
		String isPushNotificationAllowing = AppStrings.FLAG_OFF;
		// The push-permission flag follows the app's receive-info-message preference.
		boolean receiveOK = AppPreferences.isReceiveInfoMessageState(context);
		if (receiveOK) {
			isPushNotificationAllowing = AppStrings.FLAG_ON;
		}
		deviceMap.put("isPushNotificationAllowing", isPushNotificationAllowing);

		String isAutoDownloadFromServer = AppStrings.FLAG_OFF;
		if (autoDownload) {
			isAutoDownloadFromServer = AppStrings.FLAG_ON;
		}
		deviceMap.put("isAutoDownload", isAutoDownloadFromServer);
		deviceMap.put("memberId", String.valueOf(memberId));
		deviceMap.put("terminalUuid", AppInitializer.getDeviceUuid(context));
		// createDate and updateDate both get the server time of this write.
		deviceMap.put("createDate", FieldValue.serverTimestamp());
		deviceMap.put("updateDate", FieldValue.serverTimestamp());

		db.collection(BookAdapter.deviceCollection)
				.add(deviceMap)
				.addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
					@Override
					public void onSuccess(DocumentReference documentReference) {
						KReaderLog.debug("DocumentSnapshot added with ID: " + documentReference.getId());
						// The generated document id is stored with setMbaasDeviceToken.
						AppPreferences.setMbaasDeviceToken(context, documentReference.getId());
						// completionCallback is called without a null check, so this path needs a
						// callback to be set.
						completionCallback.onComplete();
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						KReaderLog.error("Error adding document", e);
						// On failure, all reservations are deleted with the result ignored, and
						// the error is then reported.
						app.sync.ReservationDeleteTask.startAll(context, new app.sync.ReservationDeleteTask.ReservationDeleteListener() {
							@Override
							public void onDeleteError(app.sync.ApiResultCode resultCode) {
							}

							@Override
							public void onComplete() {
							}
						});

						if (errorCallback == null) {
							return;
						}
						errorCallback.onError(app.sync.ApiResultCode.UNEXPECTED_ERROR);
					}
				});
	}

	/**
	 * ダイアログを開始します.
	 * @param context : Context
	 */
	public static void showProgressDialog(Context context) {
		// Nothing happens while progress is disabled or a dialog is already showing. A second call
		// before dismissProgress does not stack dialogs.
		if(!showProgress){
			return;
		}

		if (progressDialog != null) {
			return;
		}
		progressDialog = new WaitDialogFragment();
		// The context must be a FragmentActivity, or this cast throws ClassCastException.
		progressDialog.showWait((FragmentActivity) context);
	}

	/**
	 * デバイス登録状態をチェックします.
	 */
	public void checkRegistrationStatus() {
		// Every path through this method, including the async ones, ends by clearing the
		// reservation member from preferences.
		FirebaseFirestore db = FirebaseFirestore.getInstance();
		final String deviceToken = AppPreferences.getFcmToken(context);
		// With no token, completion is reported or the dialog is closed, and the stored
		// reservation member is cleared.
		if (EpubTextUtils.isNullOrEmpty(deviceToken)) {
			if (completionCallback == null) {
				dismissProgress();
				AppPreferences.clearReservationMember(context);
				return;
			}
			completionCallback.onComplete();
			AppPreferences.clearReservationMember(context);
			return;
		}

		// 過去に登録済みの場合はログ更新
		db.collection(BookAdapter.deviceCollection)
				.whereEqualTo("deviceToken", deviceToken)
				.get()
				.addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
					@Override
					public void onComplete(Task<QuerySnapshot> task) {
						if (!task.isSuccessful()) {
							AppPreferences.clearReservationMember(context);
							if (errorCallback == null) {
								dismissProgress();
								return;
							}
							errorCallback.onError(app.sync.ApiResultCode.UNEXPECTED_ERROR);
							dismissProgress();
							return;
						}

						String documentId = null;
						for (QueryDocumentSnapshot document : task.getResult()) {
							KReaderLog.debug(document.getId() + " => " + document.getData());
							documentId = document.getId();
						}

						if (EpubTextUtils.isNullOrEmpty(documentId)) {
							AppPreferences.clearReservationMember(context);
							if (errorCallback == null) {
								dismissProgress();
								return;
							}
							errorCallback.onError(app.sync.ApiResultCode.UNEXPECTED_ERROR);
							dismissProgress();
							return;
						}

						HashMap<String, Object> updateMap = new HashMap<String, Object>();
						// Only the auto-download flag and timestamp change. memberId and
						// terminalUuid stay as stored.
						updateMap.put("isAutoDownload", AppStrings.FLAG_OFF);
						updateMap.put("updateDate", FieldValue.serverTimestamp());
						// The Firestore update and the reservation delete start together. The
						// delete does not wait for the update to succeed.
						updateDocument(documentId, updateMap);
						// The delete targets the member saved in preferences, which is cleared
						// whether the delete succeeds or fails.
						app.sync.ReservationDeleteTask.startWithId(context,
								AppPreferences.getReservationMember(context),
								new app.sync.ReservationDeleteTask.ReservationDeleteListener() {
									@Override
									public void onDeleteError(app.sync.ApiResultCode resultCode) {
										AppPreferences.clearReservationMember(context);
									}

									@Override
									public void onComplete() {
										AppPreferences.clearReservationMember(context);
									}
								});
					}
				});
	}

	/**
	 * リスナーを指定して登録処理のみを行います.
	 *
	 * <p>
	 * 主な用途は新しく端末を登録する
	 * </p>
	 * @param reservationMemberId 先に登録された端末のメンバーID。登録をしてない時は-1を指定してください。
	 * @param listener Listener
	 */
	public void registerWithListener(int reservationMemberId, Listener listener) {
		// errorCallback is set only by registerWithCallbacks or updateWithCallbacks. On a new
		// instance this check passes, and pendingListener is stored.
		if (listener != null) {
			if (errorCallback != null) {
				errorCallback.onError(app.sync.ApiResultCode.UNEXPECTED_ERROR);
				return;
			}
		}
		this.pendingListener = listener;
		// memberId is read through LayoutModes.getLayoutMode, as in the other entry points.
		memberId = LayoutModes.getLayoutMode(context);

		// With the reservation check off, only the member id is refreshed, and only if receiving
		// info messages is allowed. Otherwise nothing happens.
		boolean isCheck = AppPreferences.isReservationCheck(context);
		if (!isCheck) {
			boolean receiveOK = AppPreferences.isReceiveInfoMessageState(context);
			if (!receiveOK) {
				return;
			}
			refreshDeviceRegistration();
			return;
		}

		// 既に登録済みの場合は、登録解除してから再登録
		if (-1 == reservationMemberId) {
			// 新規登録時は登録解除なし
			app.sync.BookInfoRegistTask.start(context, new app.sync.BookInfoRegistTask.ResultCallback() {
				// With reservationMemberId -1 there is nothing to delete. Whether the register
				// task succeeds or fails, refreshDeviceRegistration runs.
				@Override
				public void onError(app.sync.ApiResultCode resultCode) {
					refreshDeviceRegistration();
				}

				@Override
				public void onComplete() {
					refreshDeviceRegistration();
				}
			});
			return;
		}

		// For an existing member, that member's reservation is deleted first, then the register
		// task runs. Every outcome ends in refreshDeviceRegistration.
		new app.sync.ReservationDeleteTask(context, reservationMemberId, new app.sync.ReservationDeleteTask.ReservationDeleteListener() {
			@Override
			public void onDeleteError(app.sync.ApiResultCode resultCode) {
				refreshDeviceRegistration();
			}

			@Override
			public void onComplete() {
				app.sync.BookInfoRegistTask.start(context, new app.sync.BookInfoRegistTask.ResultCallback() {
					@Override
					public void onError(app.sync.ApiResultCode resultCode) {
						refreshDeviceRegistration();
					}

					@Override
					public void onComplete() {
						refreshDeviceRegistration();
					}
				});
			}
		}).executeOnThreadPool(new Void[0]);
	}

	/**
	 * コールバックを指定して登録処理を行います.
	 *
	 * 主な用途は新しく端末を登録する
	 * @param autoDL 自動でダウンロードを行う場合はtrue、しない場合はfalse.
	 * @param callback コールバック.
	 * @param error エラーコールバック.
	 */
	public void registerWithCallbacks(boolean autoDL, OnCompleteCallback callback, ErrorCallback error) {
		// In builds other than the BW variant this returns without calling either callback, so
		// callers waiting on one get no answer.
		if(!BuildVariant.isBwBuild()){
			return;
		}
		this.autoDownload = autoDL;
		this.completionCallback = callback;
		this.errorCallback = error;

		// The dialog opens before the async chain starts. Each later success or error is reported
		// through the callbacks stored above.
		showProgressDialog(context);

		// memberID取得を最初に行うようにする
		fetchMemberId();
	}

	/**
	 * コールバックを指定して更新処理を行います.
	 * @param autoDL 自動でダウンロードを行う場合はtrue、しない場合はfalse.
	 * @param callback コールバック
	 * @param error エラーコールバック
	 */
	public void updateWithCallbacks(boolean autoDL, OnCompleteCallback callback, ErrorCallback error) {
		// Like registerWithCallbacks, this returns silently outside the BW variant.
		if(!BuildVariant.isBwBuild()){
			return;
		}
		this.autoDownload = autoDL;
		this.completionCallback = callback;
		this.errorCallback = error;
		// Unlike fetchMemberId, a negative id is used as read, with no background sync to get it.
		memberId = LayoutModes.getLayoutMode(context);

		// This always takes the reservation-delete path. autoDL only affects the isAutoDownload
		// value written by syncDeviceSettings.
		clearReservationAndSync();
	}

	/**
	 * memberIDを取得して端末登録を行います.
	 */
	public void fetchMemberId() {
		// A negative id means it is not yet known. For example, -1 starts a background sync and
		// the id is read again afterwards.
		memberId = LayoutModes.getLayoutMode(context);
		if (memberId < 0) {
			app.sync.BackgroundSyncTask.startWithCompletion(context, new app.sync.BackgroundSyncTask.CompletionCallback() {

				@Override
				public void onError() {
					KReaderLog.info("error on getMemberId.");

					// errorCallback is called without a null check, so this path needs one to be
					// set.
					errorCallback.onError(app.sync.ApiResultCode.UNEXPECTED_ERROR);
				}

				@Override
				public void onComplete() {
					// The id read after the sync is used as is, even if it is still negative.
					memberId = LayoutModes.getLayoutMode(context);
					// Auto-download registers with the server and sets the reservation check to
					// true. Otherwise reservations are deleted and the check is set to false.
					if (autoDownload) {
						downloadDeviceRegistration();
					} else {
						clearReservationAndSync();
					}
				}
			});
			return;
		}
		if (autoDownload) {
			downloadDeviceRegistration();
		} else {
			clearReservationAndSync();
		}
	}

	/** サーバー側の端末登録状態に合わせて自動ダウンロード設定を同期します. */
	public void syncTerminalRegistration() {
		// The token is read once, before the server check, and the async callbacks below use that
		// value.
		final String deviceToken = AppPreferences.getFcmToken(context);
		app.sync.ReservationCheckTask.start(context, new app.sync.ReservationCheckTask.Callback() {
			@Override
			public void onError(app.sync.ApiResultCode resultCode) {
				dismissProgress();
			}

			@Override
			public void onComplete() {
				final FirebaseFirestore db = FirebaseFirestore.getInstance();
				// The server's answer is read from a static map on ReservationStatusTask, not from
				// this callback's arguments.
				HashMap<String, String> resultMap = app.sync.ReservationStatusTask.resultMap;
				String terminalDevice = resultMap.get("terminalDevice");
				// Boolean.valueOf is true only for "true", ignoring case. A missing key gives
				// null, which counts as not registered.
				boolean isRegistered = Boolean.valueOf(resultMap.get("isRegistered"));
				// When the server says there is no registration, this device's documents that have
				// auto-download on are found and switched off.
				if (!isRegistered) {
					if (EpubTextUtils.isNullOrEmpty(deviceToken)) {
						return;
					}

					AppPreferences.setReservationCheck(context, false);
					db.collection(BookAdapter.deviceCollection)
							.whereEqualTo("deviceToken", deviceToken)
							.whereEqualTo("isAutoDownload", AppStrings.FLAG_ON)
							.get()
							.addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
								@Override
								public void onComplete(Task<QuerySnapshot> task) {
									if (!task.isSuccessful()) {
										dismissProgress();
										return;
									}

									String documentId = null;
									for (QueryDocumentSnapshot document : task.getResult()) {
										KReaderLog.debug(document.getId() + " => " + document.getData());
										documentId = document.getId();
									}

									if (EpubTextUtils.isNullOrEmpty(documentId)) {
										dismissProgress();
										return;
									}

									HashMap<String, Object> updateMap = new HashMap<String, Object>();
									updateMap.put("isAutoDownload", AppStrings.FLAG_OFF);
									updateMap.put("updateDate", FieldValue.serverTimestamp());
									updateDocument(documentId, updateMap);
								}
							});
					return;
				}

				// A registration with an empty terminal, or the literal string "null", leads to a
				// full registration without auto-download.
				if (EpubTextUtils.isNullOrEmpty(terminalDevice)) {
					startRegistration(context);
					return;
				} else if (terminalDevice.equals("null")) {
					startRegistration(context);
					return;
				}

				if (EpubTextUtils.isNullOrEmpty(deviceToken)) {
					return;
				}

				// With a terminal registered, this device's documents that have auto-download off
				// are found and switched on, and the reservation check is set to true.
				AppPreferences.setReservationCheck(context, true);
				db.collection(BookAdapter.deviceCollection)
						.whereEqualTo("deviceToken", deviceToken)
						.whereEqualTo("isAutoDownload", AppStrings.FLAG_OFF)
						.get()
						.addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
							@Override
							public void onComplete(Task<QuerySnapshot> task) {
								if (!task.isSuccessful()) {
									dismissProgress();
									return;
								}

								String documentId = null;
								for (QueryDocumentSnapshot document : task.getResult()) {
									KReaderLog.debug(document.getId() + " => " + document.getData());
									documentId = document.getId();
								}

								if (EpubTextUtils.isNullOrEmpty(documentId)) {
									dismissProgress();
									return;
								}

								HashMap<String, Object> updateMap = new HashMap<String, Object>();
								updateMap.put("isAutoDownload", AppStrings.FLAG_ON);
								updateMap.put("updateDate", FieldValue.serverTimestamp());
								updateDocument(documentId, updateMap);
							}
						});
			}
		});
	}
}
