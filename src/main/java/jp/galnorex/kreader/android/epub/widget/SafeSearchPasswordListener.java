/*
 * Handles the password prompt shown while safe search is being turned off. A matching entry clears
 * the stored password, turns the mode off and closes both dialogs. An empty entry hands the
 * outcome to a background ResultTask, whose SyncCallback does the same on success. Any other entry
 * shows a failure dialog and leaves the prompt open.
 */
package jp.galnorex.kreader.android.epub.widget;

import app.sync.ResultTask;

import android.view.View;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

class SafeSearchPasswordListener implements PromptDialog.PromptCallback {

	final SafeSearchSettingActivity activity;
	final PromptDialog dialog;

	SafeSearchPasswordListener(SafeSearchSettingActivity activity, PromptDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onConfirm(String password) {
		// get the stored password
		String pin = AppPreferences.getSafeSearchPassword(activity);

		if (EpubTextUtils.isNullOrEmpty(password)) {
			// SyncCallback reads activity and dialog from this listener, so both fields must stay
			// set.
			new ResultTask(activity, new SyncCallback(this)).executeOnThreadPool(new Void[0]);
		}
		else if (password.equals(pin)) {
			// Mark the book list for refresh
			MyBookListActivity.markRefreshNeeded();

			AppPreferences.clearSafeSearchPassword(activity);
			AppPreferences.setSafeSearchModeState(false, activity);
			activity.safeSearchSwitch.setChecked(false);
			activity.dismissActiveDialog();
			dialog.dismiss();
		}else {
			new InputDialog.Builder(activity).setTitleVisible(true).setTitle(R.string.display_safe_search_clear_fail_title)
					.setMessage(R.string.display_safe_search_password_click_forget).setPositiveVisible(false)
					.setNegativeButton(R.string.CMN_005, new SafeSearchToggleListener()).create().show();
		}
	}

	/**
	 * The mode is still on after a cancel, so the switch is set back to checked.
	 */
	@Override
	public void onCancel() {
		activity.safeSearchSwitch.setChecked(true);
		dialog.dismiss();
	}

	static void ignoreClick(View unused) {
	}
}
