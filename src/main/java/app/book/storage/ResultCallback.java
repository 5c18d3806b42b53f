/*
 * Relays a device registration error to the settings activity. The registrar's result code goes,
 * with the activity given at construction, to the activity's static failure handler.
 */
package app.book.storage;

import app.sync.ApiResultCode;

import jp.galnorex.kreader.android.epub.books.ReservationDownloadSettingsActivity;
import jp.galnorex.kreader.android.epub.support.DeviceRegistrar;

public final class ResultCallback implements DeviceRegistrar.ErrorCallback {
    public final ReservationDownloadSettingsActivity activity;

    public ResultCallback(ReservationDownloadSettingsActivity reservationDownloadSettingsActivity) {
        this.activity = reservationDownloadSettingsActivity;
    }

    @Override
    public final void onError(ApiResultCode apiResultCode) {
        ReservationDownloadSettingsActivity.postFailureStatic(this.activity, apiResultCode);
    }
}
