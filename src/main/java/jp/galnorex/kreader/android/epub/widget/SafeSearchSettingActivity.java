/*
 * Screen with one switch for safe search mode, kept in step with AppPreferences. Turning it on
 * opens a confirm dialog held in the static activeDialog. From there a password can be entered in
 * a TwoInputDialog and checked by validateAndSave, or the mode can be enabled with no password.
 * Turning it off asks for the stored password through a PromptDialog, or switches off at once when
 * none is stored. Every path that changes the mode also marks the book list for refresh.
 */
package jp.galnorex.kreader.android.epub.widget;

import app.dialog.SafeSearchClickListener;
import app.dialog.SafeSearchViewClick;
import app.dialog.SafeSearchEnableClick;
import app.dialog.SafeSearchConfirmClick;
import app.dialog.SafeSearchListener;
import app.dialog.SafeSearchCloseClick;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;

import app.db.BookshelfStore2;
import app.dialog.DialogUtils;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

public class SafeSearchSettingActivity extends KreaderBaseActivity {

	/**
	 * Static, so it is shared by every instance of this screen; it holds the enable confirm dialog
	 * so it can be dismissed or resized later.
	 */
	private static Dialog activeDialog;
	/**
	 * Package visible so the password listener and its sync callback can set it directly.
	 */
	Switch safeSearchSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//set the contentview
		setContentView(R.layout.activity_safesearch_setting);
		((ImageView) findViewById(R.id.header_arrow)).setOnClickListener(new SafeSearchCloseClick(this));
		safeSearchSwitch = findViewById(R.id.switch_safeSearch);
		Button tabEditButton = ((FooterView) findViewById(R.id.footer)).findViewById(R.id.edit_button);
		tabEditButton.setSelected(true);


	}

	/**
	 * Reloads the switch state each time the screen starts, so a change made while it was hidden
	 * shows up.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		//sets the switch off or on status
		safeSearchSwitch.setChecked(AppPreferences.isSafeSearchModeState(SafeSearchSettingActivity.this));
	}

	/**
	 * Click event for safeSearch toggle switch
	 *
	 * @param v the view triggered from
	 */
	public void onClickSafeSearchToggle(View v) {

		// check there are any downloads
		if (BookDownloadManager.hasUnfinishedBooks()) {
			// While any book download is unfinished, the mode is left as it is and only a notice
			// dialog is shown.
			DialogUtils.showSimple(SafeSearchSettingActivity.this);
		} else {
			// Passes the opposite of the switch's current state: an unchecked switch leads to the
			// enable path, a checked one to the disable path.
			setSafeSearch( ! safeSearchSwitch.isChecked());
		}
	}

	/**
	 * Turn safe search mode on or off
	 * @param isEnable true to turn it on
	 */
	private void setSafeSearch(boolean isEnable) {
		if (isEnable) {
			showEnableConfirmDialog();
		} else {
			disableSafeSearch();
		}
	}

	/**
	 * Show dialog for entering a new password
	 */
	private void showSafeSearchDialog() {
		// This dialog is not kept in activeDialog, so validateAndSave receives it as a parameter
		// in order to dismiss it.
		TwoInputDialog dialog = new TwoInputDialog(SafeSearchSettingActivity.this);
		dialog.setTitle(R.string.display_safe_search_pass_title);
		dialog.setMessage(R.string.display_safe_search_pass_message);
		dialog.setFirstHint(R.string.display_safe_search_pass_input);
		dialog.setSecondHint(R.string.display_safe_search_pass_input_again);
		dialog.setListener(new SafeSearchListener(this, dialog));
		dialog.show();
	}

	private void showEnableConfirmDialog() {
		// Stored in activeDialog so that a later successful save or unlock can dismiss it and a
		// configuration change can resize it.
		activeDialog = new CustomAlertDialog.Builder(SafeSearchSettingActivity.this)
				.setTitleText(true, R.string.display_safe_search_pass_title)
				.setMessage(R.string.display_safe_search_pass_confirm)
				.setPositiveButton(true, R.string.display_safe_search_pass_setting, new SafeSearchConfirmClick(this))
				.setNegativeButton(true, R.string.pinlock_pin_forgot, new SafeSearchEnableClick(this))
				.setNeutralButton(true, R.string.CMN_001, new SafeSearchViewClick())
				.create();
		activeDialog.show();
	}

	/**
	 * Turn safe search mode off.
	 * If a password is set for safe search mode,
	 * ask for it first
	 */
	private void disableSafeSearch() {

		// Check for existing password
		if (!EpubTextUtils.isNullOrEmpty(AppPreferences.getSafeSearchPassword(SafeSearchSettingActivity.this))) {
			// Turning off is left to SafeSearchPasswordListener, which clears the password and the
			// mode on a correct entry.
			PromptDialog dialog = new PromptDialog(SafeSearchSettingActivity.this);
			dialog.setTitle(R.string.display_safe_search_pass_input);
			dialog.setMessage(R.string.display_safe_search_password_unlock);
			dialog.setInputHint(R.string.display_safe_search_pass_input);
			dialog.setPasswordMode();
			dialog.setButtonTexts(R.string.CMN_001, R.string.CMN_005);
			dialog.setListener(new SafeSearchPasswordListener(SafeSearchSettingActivity.this, dialog));
			dialog.show();
		} else {
			// No password set for safe search mode, set it off.
			MyBookListActivity.markRefreshNeeded();
			AppPreferences.setSafeSearchModeState(false, this);
			safeSearchSwitch.setChecked(false);
		}
	}

	/**
	 * Validate the entered password and save it to preferences
	 * @param pass1 the password
	 * @param pass2 the retyped password
	 */
	private void validateAndSave(TwoInputDialog dialog, String pass1, String pass2) {

		// Validate fields first
		String errorMessage;

		// Checks run in order and the first failure wins. A pass1 of 33 characters is rejected and
		// one of 32 passes. For example, pass1 "abc" with an empty pass2 gives the not-match
		// message, and "abc" with "abd" gives it at the last check.
		if (EpubTextUtils.isNullOrEmpty(pass1)) {// Password must not be empty
			errorMessage = getResources().getString(R.string.display_safe_search_password_check_empty_message);
		} else if(pass1.length()>32){ // Password must not be longer than 32 characters
			errorMessage = getResources().getString(R.string.display_safe_search_password_check_empty_message);
		} else if (EpubTextUtils.isNullOrEmpty(pass2)) { // secondary password must not be empty
			errorMessage = getResources().getString(R.string.display_safe_search_password_not_match);
		}
		else if (!pass1.equals(pass2)){		// check the passwords match here
			errorMessage = getResources().getString(R.string.display_safe_search_password_not_match);
		} else {
			// An empty message marks success for the check below.
			errorMessage = "";
		}

		// On success, store the password, turn the mode on, update the switch to match, and close
		// both the confirm dialog and the password dialog. On failure, both stay open and the
		// error dialog is shown over them.
		if (EpubTextUtils.isNullOrEmpty(errorMessage)) {
			MyBookListActivity.markRefreshNeeded();
			AppPreferences.setSafeSearchPassword(SafeSearchSettingActivity.this, pass1);
			AppPreferences.setSafeSearchModeState(true, SafeSearchSettingActivity.this);

			safeSearchSwitch.setChecked(true);

			dismissActiveDialog();
			dialog.dismiss();

			// A short notice is shown, and DismissTimerThread closes it about one second later.
			CustomDialog progress = new CustomDialog.Builder(SafeSearchSettingActivity.this).setMessage(R.string.CMN_030_001).build();
			progress.show();

			new DismissTimerThread(SafeSearchSettingActivity.this, progress).start();
		} else {
			// Show dialog with error message
			new InputDialog.Builder(SafeSearchSettingActivity.this).setTitleVisible(true).setTitle(errorMessage)
					.setMessage(getResources().getString(R.string.display_safe_search_password_check)).setPositiveVisible(false)
					.setNegativeButton(R.string.CMN_005, new SafeSearchClickListener()).create().show();
		}
	}

	/**
	 * Closes the stored confirm dialog if it is showing and then drops the reference; a dialog
	 * that exists but is hidden is left in place.
	 */
	final void dismissActiveDialog() {
		if (activeDialog == null) {
			return;
		}

		if (!activeDialog.isShowing()) {
			return;
		}

		activeDialog.dismiss();
		activeDialog = null;
	}

	/**
	 * Resizes the stored confirm dialog to the new window width after a configuration change, but
	 * only while it is showing.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (activeDialog == null) {
			return;
		}

		if (!activeDialog.isShowing()) {
			return;
		}

		resizeDialog(newConfig);
	}

	private void resizeDialog(final Configuration newConfig) {
		final WindowManager.LayoutParams attr = activeDialog.getWindow().getAttributes();
		// The default width is 80 percent of the current display width in pixels; the two branches
		// below replace it.
		int intWidth = (int) ((this.getResources().getDisplayMetrics().widthPixels) * 0.8);

		if (newConfig == null) {
			// Without a configuration, the full display size is used as the base width.
			Display display = getWindowManager().getDefaultDisplay();
			final Point size = new Point(0, 0);
			display.getSize(size);
			intWidth = size.x;
		} else if (isInMultiWindow()) {
			final float density = getResources().getDisplayMetrics().density;
			intWidth = (int) (newConfig.screenWidthDp * density + 0.5f);
		}
		attr.width = (int) (intWidth * 0.8);
		// The height follows the dialog's content.
		attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
		activeDialog.getWindow().setAttributes(attr);
	}

	private boolean isInMultiWindow() {
		return isInMultiWindowMode();
	}


	@Override
	protected void onDataReady() {

	}

	@Override
	protected BookshelfStore2 createMenuModel() {
		return null;
	}

	@Override
	protected void onStartupComplete() {

	}

	public static void handleViewClick(View unused) {
		// Nothing to do.
	}

	/**
	 * Called through onConfirmClickStatic; opens the dialog for entering a new password.
	 */
	private void onConfirmClick(View unused) {
		showSafeSearchDialog();
	}

	public static void ignoreViewClickStatic(View unused) {
	}

	private void closeActivity(View unused) {
		finish();
	}

	/**
	 * Turns the mode on with no password: any stored password is cleared first, so turning it off
	 * later needs no prompt.
	 */
	private void onEnableClick(View unused) {
		// Mark the book list for refresh
		MyBookListActivity.markRefreshNeeded();

		AppPreferences.clearSafeSearchPassword(SafeSearchSettingActivity.this);
		AppPreferences.setSafeSearchModeState(true, SafeSearchSettingActivity.this);
		safeSearchSwitch.setChecked(true);
	}

	/**
	 * These static wrappers expose the private handlers to code outside this class.
	 */
	public static void closeActivityStatic(SafeSearchSettingActivity activity, View view) {
		activity.closeActivity(view);
	}

	public static void onConfirmClickStatic(SafeSearchSettingActivity activity, View view) {
		activity.onConfirmClick(view);
	}

	public static void onEnableClickStatic(SafeSearchSettingActivity activity, View view) {
		activity.onEnableClick(view);
	}

	public static void validateAndSaveStatic(SafeSearchSettingActivity activity, TwoInputDialog dialog, String pass1, String pass2) {
		activity.validateAndSave(dialog, pass1, pass2);
	}
}
