/*
 * Forwards a click to ChooseThemeSettingsActivity.onDeviceSettingsClick, passing the activity
 * captured at construction and the clicked view; the listener does nothing else.
 */
package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.ChooseThemeSettingsActivity;

public final class ThemeSelectClickListener implements View.OnClickListener {

	public final ChooseThemeSettingsActivity activity;

	public ThemeSelectClickListener(ChooseThemeSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View buttonProxy) {
		ChooseThemeSettingsActivity.onDeviceSettingsClick(activity, buttonProxy);
	}
}
