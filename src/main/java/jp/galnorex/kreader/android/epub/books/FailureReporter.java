/*
 * Runs on the main looper after a reservation request fails. It logs the result code, hides the
 * progress dialog, shows the network error dialog unless the code is SUCCESS, and then reloads the
 * status.
 */
package jp.galnorex.kreader.android.epub.books;

import app.sync.ApiResultCode;

import jp.galnorex.kreader.android.epub.support.DeviceRegistrar;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

class FailureReporter implements Runnable {
	final ReservationDownloadSettingsActivity owner;
	final ApiResultCode result;

	FailureReporter(final ReservationDownloadSettingsActivity owner, final ApiResultCode result) {
		this.owner = owner;
		this.result = result;
	}

	@Override
	public void run() {
		KReaderLog.warn("OnReservationFailedProcessListener.onFailed : " + result);
		DeviceRegistrar.dismissProgress();
		owner.showErrorDialog(result);
		owner.loadSettings();
	}
}
