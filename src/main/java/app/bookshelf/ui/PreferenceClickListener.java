/*
 * Forwards a click to ApplicationPreferenceActivity.invokeOpenAppSettingsPrompt, passing the
 * activity captured at construction and the clicked view; the listener does nothing else.
 */
package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.ApplicationPreferenceActivity;

public final class PreferenceClickListener implements View.OnClickListener {

	public final ApplicationPreferenceActivity activity;

	public PreferenceClickListener(ApplicationPreferenceActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View buttonProxy) {
		ApplicationPreferenceActivity.invokeOpenAppSettingsPrompt(activity, buttonProxy);
	}
}
