/*
 * Receives the outcome of the background ResultTask started for an empty password entry. Success
 * does what a correct password does: it clears the stored password, turns the mode off, unchecks
 * the switch and closes both dialogs. Failure only shows an error dialog and leaves the prompt
 * open.
 */
package jp.galnorex.kreader.android.epub.widget;

import app.sync.ResultTask;

import android.view.View;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;

class SyncCallback implements ResultTask.ResultListener {

	/**
	 * Supplies the activity and prompt dialog used by both outcomes.
	 */
	final SafeSearchPasswordListener listener;

	SyncCallback(SafeSearchPasswordListener listener) {
		this.listener = listener;
	}

	@Override
	public void onSuccess() {
		// Mark the book list for refresh
		MyBookListActivity.markRefreshNeeded();

		AppPreferences.clearSafeSearchPassword(listener.activity);
		AppPreferences.setSafeSearchModeState(false, listener.activity);
		listener.activity.safeSearchSwitch.setChecked(false);
		listener.activity.dismissActiveDialog();
		listener.dialog.dismiss();
	}

	@Override
	public void onFailure() {
		new InputDialog.Builder(listener.activity).setTitleVisible(true).setTitle(R.string.display_safe_search_clear_fail_title)
				.setMessage(R.string.display_safe_search_password_click_forget).setPositiveVisible(false)
				.setNegativeButton(R.string.CMN_005, new SafeSearchDetailListener()).create().show();
	}

	static void ignoreClick(View unused) {
	}
}
