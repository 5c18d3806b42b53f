/*
 * Bridges the device registrar's completion signal to the settings activity. On completion, the
 * activity's static post-apply routine runs for the activity given at construction.
 */
package app.book.storage;

import jp.galnorex.kreader.android.epub.books.ReservationDownloadSettingsActivity;
import jp.galnorex.kreader.android.epub.support.DeviceRegistrar;

public final class CompleteCallback implements DeviceRegistrar.OnCompleteCallback {
    public final ReservationDownloadSettingsActivity activity;

    public CompleteCallback(ReservationDownloadSettingsActivity reservationDownloadSettingsActivity) {
        this.activity = reservationDownloadSettingsActivity;
    }

    @Override
    public final void onComplete() {
        ReservationDownloadSettingsActivity.postApplyStatic(this.activity);
    }
}
