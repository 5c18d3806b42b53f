/*
 * Forwards a click to ChooseThemeSettingsActivity.onLightModeClick, passing the activity captured
 * at construction and the clicked view; the listener does nothing else.
 */
package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.ChooseThemeSettingsActivity;

public final class ThemeResetClickListener implements View.OnClickListener {

	public final ChooseThemeSettingsActivity activity;

	public ThemeResetClickListener(ChooseThemeSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View viewProxy) {
		ChooseThemeSettingsActivity.onLightModeClick(activity, viewProxy);
	}
}
