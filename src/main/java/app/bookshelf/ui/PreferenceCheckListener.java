/*
 * Forwards a compound button's checked-state change to
 * ApplicationPreferenceActivity.invokeAutoDownloadToggle, with the activity given at construction,
 * the button and its new state.
 */
package app.bookshelf.ui;

import android.widget.CompoundButton;

import jp.galnorex.kreader.android.epub.bookshelf.ApplicationPreferenceActivity;

public final class PreferenceCheckListener implements CompoundButton.OnCheckedChangeListener {

	public final ApplicationPreferenceActivity activity;

	public PreferenceCheckListener(ApplicationPreferenceActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonProxy, boolean isChecked) {
		ApplicationPreferenceActivity.invokeAutoDownloadToggle(activity, buttonProxy, isChecked);
	}
}
