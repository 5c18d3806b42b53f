/*
 * Relays checked-state changes to UnReadingFinishIconVisibleActivity.onShowSwitchChanged, passing
 * the activity from construction, the button that changed and its new checked state.
 */
package app.bookshelf.ui;

import android.widget.CompoundButton;

import jp.galnorex.kreader.android.epub.bookshelf.UnReadingFinishIconVisibleActivity;

public final class UnreadFinishIconCheckListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Set once by the constructor and never reassigned.
     */
    public final UnReadingFinishIconVisibleActivity activity;

    public UnreadFinishIconCheckListener(UnReadingFinishIconVisibleActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(
        CompoundButton buttonView,
        boolean isChecked
    ) {
        UnReadingFinishIconVisibleActivity.onShowSwitchChanged(activity, buttonView, isChecked);
    }
}
