/*
 * Click listener that keeps the reservation download settings activity and passes it, with the
 * clicked view, to ReservationDownloadSettingsActivity.onCheckClickStatic.
 */
package app.book.storage;

import android.view.View;

import jp.galnorex.kreader.android.epub.books.ReservationDownloadSettingsActivity;

public final class ReservationSettingsClickListener implements View.OnClickListener {
    public final ReservationDownloadSettingsActivity activity;

    public ReservationSettingsClickListener(ReservationDownloadSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The handler is static, so the activity captured at construction is passed in explicitly
        // with the view.
        ReservationDownloadSettingsActivity.onCheckClickStatic(this.activity, v);
    }
}
