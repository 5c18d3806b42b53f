/*
 * Adapts a View click to the settings activity: each click is passed, with the clicked view, to
 * the activity's static cancel-click handler for the activity held here.
 */
package app.book.storage;

import android.view.View;

import jp.galnorex.kreader.android.epub.books.ReservationDownloadSettingsActivity;

public final class ActivityClickListener implements View.OnClickListener {
    public final ReservationDownloadSettingsActivity activity;

    public ActivityClickListener(ReservationDownloadSettingsActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ReservationDownloadSettingsActivity.onCancelClickStatic(this.activity, view);
    }
}
