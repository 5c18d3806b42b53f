/*
 * Runs on the main looper when a reservation change is applied. It hides the progress dialog. When
 * reservation is on, it stores the push-download storage type, shows a dialog if OS notifications
 * are off, and logs a warning when Wi-Fi is unavailable. It then saves the chosen switch state and
 * reloads the status.
 */
package jp.galnorex.kreader.android.epub.books;

import app.sync.ApiResultCode;

import android.view.View;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.DeviceRegistrar;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.PushNotificationDownloadService;
import jp.galnorex.kreader.android.epub.widget.InputDialog;

class ApplyReservationTask implements Runnable {
	final ReservationDownloadSettingsActivity owner;

	ApplyReservationTask(final ReservationDownloadSettingsActivity owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		DeviceRegistrar.dismissProgress();
		if (owner.reservationEnabled) {
			AppPreferences.setPushNotificationStorage(owner, owner.getStorageType());
			// The dialog only informs the user; the steps below run whether or not it is shown.
			if (!owner.notificationsEnabled()) {
				final View.OnClickListener okListener = new DialogOkListener(this);
				final InputDialog dialog = new InputDialog.Builder(owner).setTitleVisible(true).setTitle(R.string.dialog_title_01)
						.setMessage(R.string.dialog_message_03).setPositiveVisible(false)
						.setNegativeButton(R.string.button_ok, okListener).create();
				dialog.show();
			}
			if (PushNotificationDownloadService.isWifiAvailable(owner)) {
				// do nothing.
			} else {
				if (KReaderLog.enabled) {
					KReaderLog.warn("wi-fi is disabled.");
				}
			}
		}
		// Passing SUCCESS makes showErrorDialog return without showing anything.
		owner.showErrorDialog(ApiResultCode.SUCCESS);
		// This is stored before loadSettings so that loadSettings' onError fallback reads the
		// newly chosen state.
		AppPreferences.setReservationCheck(owner.getApplicationContext(), owner.reservationEnabled);
		owner.loadSettings();
	}
}
