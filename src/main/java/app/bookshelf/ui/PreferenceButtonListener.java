/*
 * Forwards every click to ApplicationPreferenceActivity.invokeEmptyUpdate with the clicked view;
 * the listener keeps no state.
 */
package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.ApplicationPreferenceActivity;

public final class PreferenceButtonListener implements View.OnClickListener {

	@Override
	public final void onClick(View buttonProxy) {
		ApplicationPreferenceActivity.invokeEmptyUpdate(buttonProxy);
	}
}
