/*
 * Forwards a click to ChooseThemeSettingsActivity.onDarkModeClick, passing the activity captured
 * at construction and the clicked view; the listener does nothing else.
 */
package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.ChooseThemeSettingsActivity;

public final class ThemeApplyClickListener implements View.OnClickListener {

	public final ChooseThemeSettingsActivity activity;

	public ThemeApplyClickListener(ChooseThemeSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View viewProxy) {
		ChooseThemeSettingsActivity.onDarkModeClick(activity, viewProxy);
	}
}
