/*
 * Registers or refreshes this device's push-notification record in a Firestore collection.
 * register stores the permission flag and callback and checks the network. prepareRegistration
 * then makes sure memberId is known before syncDeviceToken runs. syncDeviceToken either fetches a
 * new FCM token and adds a document, or looks up the saved token and updates the match or adds a
 * new one. The progress dialog and its enable flag are static, so all instances share them.
 */
package jp.galnorex.kreader.android.epub.support;

import jp.galnorex.kreader.android.epub.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;

import app.dialog.LayoutModes;
import app.dialog.WaitDialog;
import app.sync.ApiResultCode;
import app.sync.BackgroundSyncTask;
import app.sync.ReservationDeleteTask;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;

import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import util001.framework.init.AppStrings;

/**
 * プッシュ通知を利用するデバイス情報を登録するクラスです。<p>
 *
 *     The class to register device information using push notification.
 */
public class DeviceTokenRegistrar {
	/**
	 * Told the outcome of register: onComplete after a successful add or update. onError gets
	 * NETWORK_ERROR when offline and UNEXPECTED_ERROR for the other failures shown.
	 */
	public interface RegistrationCallback {
		void onComplete();

		void onError(ApiResultCode code);
	}

	private RegistrationCallback callback;

	/**
	 * Static so that showProgress and dismissProgress on different instances see the same dialog;
	 * it is reset to null once dismissed.
	 */
	private static WaitDialog progressDialog;

	private boolean notificationAllowed;

	/**
	 * Read from LayoutModes.getLayoutMode, and written into documents as a string; a negative
	 * value makes prepareRegistration run a background sync first.
	 */
	private int memberId;

	private Activity activity;

	private Context context;

	/**
	 * Static and set to true by every constructor, so it stays true once any instance exists.
	 */
	private static boolean progressEnabled;

	/**
	 * The activity is kept for dialogs, sync tasks and storing the document id. Its application
	 * context is kept for preferences and lookups.
	 */
	public DeviceTokenRegistrar(Activity activity) {
		this.activity = activity;
		this.context = activity.getApplicationContext();
		callback = null;
		progressEnabled = true;
	}

	private void syncDeviceToken() {
		final FirebaseFirestore db = FirebaseFirestore.getInstance();
		//mobileBackendTokenを取得
		String token = AppPreferences.getFcmToken(context);
		boolean isEmpty = EpubTextUtils.isNullOrEmpty(token);
		if (isEmpty) {
			// With no saved token, FCM is asked for one and it is stored. A new document is then
			// always created, without searching for an existing one.
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
					new OnCompleteListener<String>() {
						@Override
						public void onComplete(Task<String> task) {
							// A failed token fetch reports UNEXPECTED_ERROR and writes nothing.
							if (!task.isSuccessful()) {
								if (callback != null) {
									callback.onError(ApiResultCode.UNEXPECTED_ERROR);
								}
								return;
							}

							// Get new FCM registration token
							String token = task.getResult();
							KReaderLog.warn("### FCM token received");
							AppPreferences.setFcmToken(context, token);

							addDeviceDocument();
						}
					}
			);
		} else {
			db.collection(BookAdapter.deviceCollection)
					.whereEqualTo("deviceToken", token)
					.get()
					.addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
						@Override
						public void onComplete(Task<QuerySnapshot> task) {
							if (task.isSuccessful()) {
								//デバイストークンがあれば更新
								String objectId = null;
								// When several documents share the token, the loop keeps the last
								// id, so only that document is updated. For example, matches A
								// then B update B.
								for (QueryDocumentSnapshot document : task.getResult()) {
									KReaderLog.debug(document.getId());
									objectId = document.getId();
								}
								boolean objectIdEmpty = EpubTextUtils.isNullOrEmpty(objectId);
								if (objectIdEmpty) {
									//デバイストークンがなければ新規作成
									addDeviceDocument();
								} else {
									//更新
									HashMap<String, Object> values = new HashMap<>();
									// The update rewrites only the app version, notification flag,
									// member id, device UUID and updateDate. deviceToken,
									// deviceType, isAutoDownload and createDate keep their stored
									// values.
									String notification;
									if (notificationAllowed) {
										notification = AppStrings.FLAG_ON;
									} else {
										notification = AppStrings.FLAG_OFF;
									}
									values.put(
											"appVersion",
											ThemeUtils.getVersionName(context)
									);
									values.put("isPushNotificationAllowing", notification);
									values.put("memberId", String.valueOf(memberId));
									values.put(
											"terminalUuid",
											AppInitializer.getDeviceUuid(context)
									);
									values.put("updateDate", FieldValue.serverTimestamp());
									updateDeviceDocument(objectId, values);
								}
							} else {
								KReaderLog.debug(
										"Error getting documents: ",
										task.getException()
								);
								// A failed lookup falls back to adding a new document.
								addDeviceDocument();
							}
						}
					});
		}
	}

	private void prepareRegistration() {
		memberId = LayoutModes.getLayoutMode(context);
		// A negative value means the id is not known yet. After the background sync completes, the
		// value is read again before the token is synced; a sync error ends the flow with
		// UNEXPECTED_ERROR.
		if (memberId < 0) {
			BackgroundSyncTask.startWithCompletion(
					activity,
					new BackgroundSyncTask.CompletionCallback() {
						@Override
						public void onComplete() {
							DeviceTokenRegistrar.this.memberId = LayoutModes.getLayoutMode(context);
							syncDeviceToken();
						}

						@Override
						public void onError() {
							if (callback != null) {
								callback.onError(ApiResultCode.UNEXPECTED_ERROR);
							}
						}
					}
			);
		} else {
			syncDeviceToken();
		}
	}

	/**
	 * プッシュ通知回りの利用条件を判定します。
	 *
	 *     Determine the terms of use around push notifications.
	 * @return 利用可能な場合はtrue<br>
	 *         true if available.
	 */
	public static boolean isAvailable() {
		// Both checks must pass: an incompatible device or a Kindle Fire gets false.
		boolean isCompatible = AndroidDeviceInfo.isCompatible();
		if (!isCompatible) {
			return false;
		}
		boolean isKindleFire = AndroidDeviceInfo.isKindleFire();
		return !isKindleFire;
	}

	private void addDeviceDocument() {
		final FirebaseFirestore db = FirebaseFirestore.getInstance();

		// デバイストークンがなければ新規作成 : Creating a device token if it does not exist.

		// Add a new document with a generated ID
		HashMap<String, Object> item = new HashMap<>();
		// The token is read from preferences here. On the fetch path, setFcmToken saves it just
		// before this method is called.
		item.put("deviceToken", AppPreferences.getFcmToken(context));
		item.put("deviceType", "Android");
		item.put("appVersion", ThemeUtils.getVersionName(context));
		String notification;
		if (notificationAllowed) {
			notification = AppStrings.FLAG_ON;
		} else {
			notification = AppStrings.FLAG_OFF;
		}
		item.put("isPushNotificationAllowing", notification);
		// isAutoDownload mirrors the reservation-check preference, using the same on and off flags
		// as the notification field.
		boolean reservation = AppPreferences.isReservationCheck(context);
		String autoDownload;
		if (reservation) {
			autoDownload = AppStrings.FLAG_ON;
		} else {
			autoDownload = AppStrings.FLAG_OFF;
		}
		item.put("isAutoDownload", autoDownload);
		item.put("memberId", String.valueOf(memberId));
		item.put("terminalUuid", AppInitializer.getDeviceUuid(context));
		// Both timestamps are filled in by the Firestore server at write time, not by the device
		// clock.
		item.put("createDate", FieldValue.serverTimestamp());
		item.put("updateDate", FieldValue.serverTimestamp());
		Task<DocumentReference> addTask = db.collection(BookAdapter.deviceCollection)
		                                    .add(item);
		addTask.addOnSuccessListener(
				new com.google.android.gms.tasks.OnSuccessListener<DocumentReference>() {
					@Override
					public void onSuccess(DocumentReference documentReference) {
						KReaderLog.debug(
								"DocumentSnapshot added with ID: " + documentReference.getId()
						);
						// Only the add path saves the new document id in preferences; the update
						// path leaves the stored id as it was.
						AppPreferences.setReceiveInfoMbaasObjectId(
								activity,
								documentReference.getId()
						);
						if (callback != null) {
							callback.onComplete();
						}
					}
				}
		)
		       .addOnFailureListener(
				       new OnFailureListener() {
					       @Override
					       public void onFailure(Exception e) {
						       KReaderLog.error("Error adding document", e);
						       // On failure, ReservationDeleteTask.startAll is launched with a
						       // listener that ignores its outcome, and then UNEXPECTED_ERROR is
						       // reported.
						       ReservationDeleteTask.startAll(
								       context,
								       new ReservationDeleteTask.ReservationDeleteListener() {
									       @Override
									       public void onComplete() {
									       }

									       @Override
									       public void onDeleteError(ApiResultCode code) {
									       }
								       }
						       );
						       if (callback != null) {
							       callback.onError(ApiResultCode.UNEXPECTED_ERROR);
						       }
					       }
				       }
		       );
	}

	private void updateDeviceDocument(String documentId, HashMap<String, Object> values) {
		final FirebaseFirestore db = FirebaseFirestore.getInstance();
		// Update
		db.collection(BookAdapter.deviceCollection)
		  .document(documentId)
		  .update(values)
		  .addOnSuccessListener(
				  new com.google.android.gms.tasks.OnSuccessListener<Void>() {
					  @Override
					  public void onSuccess(Void aVoid) {
						  KReaderLog.debug("DocumentSnapshot successfully updated!");
						  if (callback != null) {
							  callback.onComplete();
						  }
					  }
				  }
		  )
		  .addOnFailureListener(
				  new OnFailureListener() {
					  @Override
					  public void onFailure(Exception e) {
						  KReaderLog.error("Error updating document", e);
						  // Same failure handling as the add path, so a failed update also starts
						  // ReservationDeleteTask.startAll before reporting the error.
						  ReservationDeleteTask.startAll(
								  context,
								  new ReservationDeleteTask.ReservationDeleteListener() {
									  @Override
									  public void onComplete() {
									  }

									  @Override
									  public void onDeleteError(ApiResultCode code) {
									  }
								  }
						  );
						  if (callback != null) {
							  callback.onError(ApiResultCode.UNEXPECTED_ERROR);
						  }
					  }
				  }
		  );
	}

	/**
	 * プログレスダイアログを表示します。
	 *     Show progress dialog.
	 */
	public void showProgress() {
		// Shows at most one dialog across all instances, so a call while one is showing does
		// nothing.
		boolean enabled = progressEnabled;
		if (enabled) {
			WaitDialog dialog = progressDialog;
			if (dialog == null) {
				progressDialog = new WaitDialog(activity);
				progressDialog.show();
			}
		}
	}

	/**
	 * プログレスダイアログを終了します。
	 *     Quit progress dialog.
	 */
	public void dismissProgress() {
		// Dismisses the shared dialog whichever instance created it. It then clears the reference
		// so the next showProgress can create a new dialog.
		boolean enabled = progressEnabled;
		if (enabled) {
			WaitDialog dialog = progressDialog;
			if (dialog != null) {
				dialog.dismiss();
				progressDialog = null;
			}
		}
	}

	/**
	 * デバイス情報の登録を行います。<p>
	 *
	 *     Register device information.
	 * @param notificationAllowed プッシュ通知許可の状態<br>
	 *                            Push notifications state.
	 * @param callback 登録ステータスコールバック<br>
	 *                 Registration status callback.
	 */
	public void register(
			boolean notificationAllowed,
			RegistrationCallback callback
	) {
		// Both values are kept in fields because the asynchronous FCM and Firestore listeners read
		// them later. A second register call before the first finishes replaces them.
		this.notificationAllowed = notificationAllowed;
		this.callback = callback;

		// When offline, nothing is contacted and the callback gets NETWORK_ERROR.
		boolean available = NetworkUtils.isNetworkAvailable(context);
		if (available) {
			prepareRegistration();

			return;
		}

		if (callback != null) {
			callback.onError(ApiResultCode.NETWORK_ERROR);
		}
	}

	/**
	 * プッシュ通知が許可されているかどうかを確認します。<p>
	 *
	 *     Check whether push notifications are allowed or not.
	 * @return プッシュ通知が許可されている場合はtrue<br>
	 *         true when push notifications are allowed.
	 */
	public boolean isNotificationEnabled() {
		NotificationManager manager
				= (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reports the app-level notification setting held by the system NotificationManager.
		return manager.areNotificationsEnabled();
	}

	/**
	 * プッシュ通知の許可を促すダイアログを表示します。<p>
	 *     Show a notification urging you to allow or deny push notifications.
	 */
	public void showPermissionDialog() {
		// The dialog cannot be cancelled, and its only button is OK; with a null listener, that
		// button just closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setMessage(R.string.system_setting);
		builder.setPositiveButton(R.string.dialog_ok, null);
		builder.show();
	}
}
