/*
 * Relays every checked-state change of a compound button to
 * ApplicationPreferenceActivity.invokeBookOrderToggle, passing the activity given at construction,
 * the button that changed and its new checked state.
 */
package app.bookshelf.ui;

import android.widget.CompoundButton;

import jp.galnorex.kreader.android.epub.bookshelf.ApplicationPreferenceActivity;

public final class ApplicationPrefCheckListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Set once by the constructor and passed back into the static handler on each change.
     */
    public final ApplicationPreferenceActivity activity;

    public ApplicationPrefCheckListener(ApplicationPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(
        CompoundButton buttonView,
        boolean isChecked
    ) {
        ApplicationPreferenceActivity.invokeBookOrderToggle(
            activity,
            buttonView,
            isChecked
        );
    }
}
