/*
 * Forwards each click to ReadingSettingsActivity.onCloseClicked with the activity supplied at
 * construction and the clicked view.
 */
package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.ReadingSettingsActivity;

public final class ReadingSettingsClickListener implements View.OnClickListener {

    public final ReadingSettingsActivity activity;

    public ReadingSettingsClickListener(ReadingSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        ReadingSettingsActivity.onCloseClicked(activity, v);
    }
}
