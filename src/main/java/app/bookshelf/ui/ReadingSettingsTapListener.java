/*
 * Forwards each click to ReadingSettingsActivity.onComicSettingsClicked with the activity supplied
 * at construction and the clicked view.
 */
package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.ReadingSettingsActivity;

public final class ReadingSettingsTapListener implements View.OnClickListener {

    public final ReadingSettingsActivity activity;

    public ReadingSettingsTapListener(ReadingSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        ReadingSettingsActivity.onComicSettingsClicked(activity, v);
    }
}
