/*
 * Checkbox listener that forwards each checked-state change, with the button and its new state, to
 * ReadingSettingsActivity.onSyncBookmarkPointChanged for the activity it was built with.
 */
package app.bookshelf.ui;

import android.widget.CompoundButton;

import jp.galnorex.kreader.android.epub.bookshelf.ReadingSettingsActivity;

public final class ReadingSettingsCheckedListener2 implements CompoundButton.OnCheckedChangeListener {
    public final ReadingSettingsActivity activity;

    public ReadingSettingsCheckedListener2(final ReadingSettingsActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ReadingSettingsActivity.onSyncBookmarkPointChanged(activity, buttonView, isChecked);
    }
}
