/*
 * Forwards a click to ChooseThemeSettingsActivity.onCloseClick, passing the activity captured at
 * construction and the clicked view; the listener does nothing else.
 */
package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.ChooseThemeSettingsActivity;

public final class ThemeCancelClickListener implements View.OnClickListener {

	public final ChooseThemeSettingsActivity activity;

	public ThemeCancelClickListener(ChooseThemeSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View viewProxy) {
		ChooseThemeSettingsActivity.onCloseClick(activity, viewProxy);
	}
}
