/*
 * Relays checked-state changes to ReadingSettingsActivity.onBookmarkSyncChanged, passing the
 * activity from construction, the button that changed and its new checked state.
 */
package app.bookshelf.ui;

import android.widget.CompoundButton;

import jp.galnorex.kreader.android.epub.bookshelf.ReadingSettingsActivity;

public final class ReadingSettingsToggleListener
    implements CompoundButton.OnCheckedChangeListener {

    /**
     * Set once by the constructor and never reassigned.
     */
    public final ReadingSettingsActivity activity;

    public ReadingSettingsToggleListener(ReadingSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(
        CompoundButton buttonView,
        boolean isChecked
    ) {
        ReadingSettingsActivity.onBookmarkSyncChanged(activity, buttonView, isChecked);
    }
}
