/*
 * Settings screen for switching reservation download on or off for this device. On resume it can
 * run a background sync first; loadSettings then fetches the registration status and sets
 * statusText and registered, which updateView shows. A tap flips the effective state into
 * reservationEnabled, checks Play Services and registers through DeviceRegistrar. postApplyStatic
 * and postFailureStatic hand the outcome to ApplyReservationTask or FailureReporter on the main
 * looper, and both end in loadSettings. The progress dialog is shown before each request and
 * dismissed on every completion path and on pause.
 */
package jp.galnorex.kreader.android.epub.books;

import app.book.storage.ActivityClickListener;
import app.book.storage.CompleteCallback;
import app.book.storage.ReservationSettingsClickListener;
import app.book.storage.ResultCallback;

import app.db.BookshelfStore2;

import app.dialog.LayoutModes;

import app.sync.ApiResultCode;
import app.sync.BackgroundSyncTask;
import app.sync.ReservationCheckTask;
import app.sync.ReservationStatusTask;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.DeviceRegistrar;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.SdCardUtil;
import jp.galnorex.kreader.android.epub.widget.FooterView;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public class ReservationDownloadSettingsActivity extends KreaderBaseActivity {

	/**
	 * The status message for the text view; each loadSettings outcome sets it.
	 */
	private String statusText;
	/**
	 * Whether the server reports this device as registered; it is one of the two conditions for
	 * the switch showing on.
	 */
	private boolean registered;
	private Switch reservationSwitch;
	/**
	 * The target state chosen by the last tap; it is package-visible so ApplyReservationTask can
	 * read it.
	 */
	boolean reservationEnabled;

	/**
	 * Google Play Servicesが使用できるかを判定する
	 */
	private void requestPlayServices() {
		final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		final int resultCode = api.isGooglePlayServicesAvailable(this);
		// For SERVICE_VERSION_UPDATE_REQUIRED the Play Services error dialog is shown and nothing
		// is registered. Any other code goes on to registration.
		if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
			api.showErrorDialogFragment(this, resultCode, 10, null);
			return;
		}

		// ApplyReservationTask and FailureReporter both dismiss this dialog when they run.
		DeviceRegistrar.showProgressDialog(this);
		// The requested target state is passed here, not the current one.
		new DeviceRegistrar(this).registerWithCallbacks(reservationEnabled, new CompleteCallback(ReservationDownloadSettingsActivity.this), new ResultCallback(ReservationDownloadSettingsActivity.this));
	}

	/**
	 * 予約ダウンロードの状態を取得する
	 */
	final void loadSettings() {
		// Progress is not shown while the activity is finishing, so no dialog is attached to a
		// closing screen.
		if (!isFinishing()) {
			DeviceRegistrar.showProgressDialog(this);
		}
		ReservationCheckTask.start(this, new ReservationCheckTask.Callback() {
			@Override
			public void onComplete() {
				// Server values come as strings in a static map on ReservationStatusTask.
				// Boolean.valueOf gives true only for "true" in any case, and false for null or
				// any other text.
				final String terminal = (String) ReservationStatusTask.resultMap.get("terminalDevice");
				final boolean isRegistered = Boolean.valueOf((String) ReservationStatusTask.resultMap.get("isRegistered"));
				// There are three outcomes. An empty or null terminal means no device is known.
				// The literal text "null" gets its own message. Any other name goes into the
				// message, and isRegistered decides the state.
				if (EpubTextUtils.isNullOrEmpty(terminal)) {
					statusText = getString(R.string.message_10);
					registered = false;
					AppPreferences.setReservationCheck(getApplicationContext(), false);
				} else if (!terminal.equals("null")) {
					// This device is registered, so registration is synced and the stored check is
					// set to true.
					if (isRegistered) {
						statusText = getString(R.string.message_09, terminal);
						registered = true;
						final DeviceRegistrar registrar = new DeviceRegistrar(ReservationDownloadSettingsActivity.this, true);
						registrar.syncTerminalRegistration();
						AppPreferences.setReservationCheck(getApplicationContext(), true);
					} else {
						// A terminal is named but isRegistered is false; registration is synced
						// only on a compatible device.
						statusText = getString(R.string.message_08, terminal);
						registered = false;
						if (DeviceRegistrar.isCompatibleDevice()) {
							final DeviceRegistrar registrar = new DeviceRegistrar(ReservationDownloadSettingsActivity.this, true);
							registrar.syncTerminalRegistration();
						}
						AppPreferences.setReservationCheck(getApplicationContext(), false);
					}
				} else {
					// Same stored state as the unregistered case; registration is synced only when
					// isCompatibleDevice allows it.
					statusText = getString(2131756237);
					registered = false;
					AppPreferences.setReservationCheck(getApplicationContext(), false);
					if (DeviceRegistrar.isCompatibleDevice()) {
						final DeviceRegistrar registrar = new DeviceRegistrar(ReservationDownloadSettingsActivity.this, true);
						registrar.syncTerminalRegistration();
					}
				}
				// updateView rebinds the switch from registered and the stored check before
				// progress is dismissed.
				updateView();
				DeviceRegistrar.dismissProgress();
			}

			@Override
			public void onError(final ApiResultCode resultCode) {
				// On error, the stored preference stands in for the server's flag, so the switch
				// keeps its last known state.
				statusText = getString(R.string.message_10);
				registered = AppPreferences.isReservationCheck(getApplicationContext());
				updateView();
				DeviceRegistrar.dismissProgress();
			}
		});
	}

	/**
	 * ストレージの種類を取得する
	 *
	 * @return ストレージの種類
	 */
	final FontStorageType getStorageType() {
		final String path = getApplicationContext().getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getString("filePath", "");
		// Custom storage is chosen only when SdCardUtil accepts the saved filePath; otherwise
		// internal storage is used.
		final boolean isCustomStorageUsable = SdCardUtil.isCustomStorageUsable(path, this);
		if (isCustomStorageUsable) {
			return FontStorageType.CUSTOM_STORAGE;
		} else {
			return FontStorageType.INTERNAL_STORAGE;
		}
	}

	/**
	 * 予約ダウンロード設定の ON / OFF を取得する
	 *
	 * @return ON / OFF
	 */
	private boolean isReservationEnabled() {
		// Both flags must be true. For example, registered=true with a stored check of false gives
		// OFF.
		if (!registered) {
			return false;
		}
		final boolean isReservationCheck = AppPreferences.isReservationCheck(getApplicationContext());
		if (!isReservationCheck) {
			return false;
		}
		return true;
	}

	/**
	 * OS の通知設定状態を取得する
	 *
	 * @return ON / OFF
	 */
	final boolean notificationsEnabled() {
		final NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
		return manager.areNotificationsEnabled();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(ApplicationStatus.appTitle);
		setContentView(R.layout.activity_reservation_download_settings);
		{
			final ImageView imageView = (ImageView) findViewById(R.id.logo);
			imageView.setOnClickListener(new ActivityClickListener(this));
		}
		{
			final FooterView footer = (FooterView) findViewById(R.id.footer);
			final Button button = (Button) footer.findViewById(R.id.reservation_download);
			button.setSelected(true);
		}
	}

	@Override
	protected BookshelfStore2 createMenuModel() {
		return null;
	}

	@Override
	protected void onDataReady() {
		// do nothing.
	}

	@Override
	protected void onStartupComplete() {
		// do nothing.
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A negative layout mode runs a background sync first, and loadSettings follows whether
		// the sync succeeds or fails.
		if (LayoutModes.getLayoutMode(this) < 0) {
			BackgroundSyncTask.startWithCompletion(this, new BackgroundSyncTask.CompletionCallback() {
				@Override
				public void onComplete() {
					loadSettings();
				}

				@Override
				public void onError() {
					loadSettings();
				}
			});
		} else {
			loadSettings();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing here keeps the progress dialog from outliving the visible screen; onResume
		// loads the settings again.
		DeviceRegistrar.dismissProgress();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 「予約ダウンロードのチェック」ボタン
	 *
	 * @param v 対象
	 */
	public void onReservationDownloadCheckButtonClicked(View v) {
		// reservationSwitch is set only in bindSwitch, so a tap before the first updateView is
		// ignored.
		if (reservationSwitch != null) {
			// The toggle works from the effective state, not from the switch's own checked state.
			reservationEnabled = !isReservationEnabled();
			reservationSwitch.setChecked(reservationEnabled);
			requestPlayServices();
		}
	}

	private void onCheckClick(View v) {
		// Same toggle as the button handler, but it leaves the switch untouched; it is reached
		// through onCheckClickStatic.
		reservationEnabled = !isReservationEnabled();
		requestPlayServices();
	}

	private void onCancelClick(View v) {
		finish();
	}

	private void updateView() {
		bindSwitch();
		final TextView textView = (TextView) findViewById(R.id.message);
		textView.setText(statusText);
	}

	private void bindSwitch() {
		reservationSwitch = (Switch) findViewById(R.id.reservation_download_switch);
		// Clearing the checked-change listener means the setChecked call below fires no change
		// callback.
		reservationSwitch.setOnCheckedChangeListener(null);
		reservationSwitch.setChecked(isReservationEnabled());
		reservationSwitch.setOnClickListener(new ReservationSettingsClickListener(this));
	}

	private void postFailure(final ApiResultCode resultCode) {
		// A Handler on the main looper lets callers on any thread hand UI work back to the main
		// thread.
		new Handler(Looper.getMainLooper()).post(new FailureReporter(this, resultCode));
	}

	/**
	 * These static bridges let other classes reach this activity's private methods.
	 */
	public static void postFailureStatic(ReservationDownloadSettingsActivity activity, final ApiResultCode resultCode) {
		activity.postFailure(resultCode);
	}

	private void postApplySettings() {
		new Handler(Looper.getMainLooper()).post(new ApplyReservationTask(this));
	}

	public static void postApplyStatic(ReservationDownloadSettingsActivity activity) {
		activity.postApplySettings();
	}

	public static void onCheckClickStatic(ReservationDownloadSettingsActivity activity, View v) {
		activity.onCheckClick(v);
	}

	public static void onCancelClickStatic(ReservationDownloadSettingsActivity activity, View v) {
		activity.onCancelClick(v);
	}

	final void showErrorDialog(final ApiResultCode resultCode) {
		// Any code other than SUCCESS shows the same network error message, whatever the code is.
		if (ApiResultCode.SUCCESS == resultCode) {
			return;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so only its OK button closes it.
		builder.setCancelable(false);
		builder.setMessage(R.string.error_text_network);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.show();
	}
}
