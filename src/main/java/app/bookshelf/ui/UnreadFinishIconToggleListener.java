/*
 * Relays checked-state changes to UnReadingFinishIconVisibleActivity.onHideSwitchChanged, passing
 * the activity from construction, the button that changed and its new checked state.
 */
package app.bookshelf.ui;

import android.widget.CompoundButton;

import jp.galnorex.kreader.android.epub.bookshelf.UnReadingFinishIconVisibleActivity;

public final class UnreadFinishIconToggleListener
    implements CompoundButton.OnCheckedChangeListener {

    /**
     * Set once by the constructor and passed back into the static handler on each change.
     */
    public final UnReadingFinishIconVisibleActivity activity;

    public UnreadFinishIconToggleListener(UnReadingFinishIconVisibleActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(
        CompoundButton buttonView,
        boolean isChecked
    ) {
        UnReadingFinishIconVisibleActivity.onHideSwitchChanged(
            activity,
            buttonView,
            isChecked
        );
    }
}
