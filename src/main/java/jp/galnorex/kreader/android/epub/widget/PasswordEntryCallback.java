/*
 * Handles the answer to the safe search password prompt shown by SafeSearchSettingActivity. A
 * non-blank entry equal to the stored password marks the book list for refresh, clears the stored
 * password, saves safe search as off, unchecks the switch and closes both the activity's shared
 * dialog and the prompt. A wrong entry changes nothing and shows an error dialog. A blank entry
 * starts a WorkerTask, and its SyncResultCallback reads this object's activity and dialog to
 * finish the same way.
 */
package jp.galnorex.kreader.android.epub.widget;

import WorkerCommand.WorkerTask;

import android.view.View;

import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

/**
 * Password dialog listener that checks the entered password against the
 * stored one before turning safe search off.
 */
class PasswordEntryCallback implements PromptDialog.PromptCallback {

    /**
     * Also read by SyncResultCallback, so both are set here before any WorkerTask can start.
     */
    final SafeSearchSettingActivity activity;
    final PromptDialog dialog;

    PasswordEntryCallback(SafeSearchSettingActivity activity, PromptDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onCancel() {
        // cancel: re-enable the switch
        this.activity.safeSearchSwitch.setChecked(true);
        this.dialog.dismiss();
    }

    @Override
    public void onConfirm(String input) {
        String storedPassword = AppPreferences.getSafeSearchPassword(this.activity);

        // Only non-blank input is compared, so a blank entry never reaches the equality check even
        // if the stored password is blank.
        if (!EpubTextUtils.isBlank(input)) {
            if (input.equals(storedPassword)) {
                // correct password → disable safe search

                MyBookListActivity.markRefreshNeeded();


                AppPreferences.clearSafeSearchPassword(this.activity);
                AppPreferences.setSafeSearchModeState(false, this.activity);

                activity.safeSearchSwitch.setChecked(false);

                this.activity.dismissSharedDialog();
                this.dialog.dismiss();
            } else {
                // wrong password → show error dialog
                InputDialog.Builder builder = new InputDialog.Builder(this.activity)
                        .setTitleVisible(true)
                        .setTitle(2131756269)
                        .setMessage(2131756283)
                        .setCancelable(false)
                        .setPositiveButton(2131756185, PasswordEntryCallback::onErrorDismissed);
                builder.create().show();
            }
        } else {
            // The result arrives later in SyncResultCallback, and the prompt stays open here until
            // that callback dismisses it on success.
            new WorkerTask(this.activity, new SyncResultCallback(this))
                    .executeTask(new Void[0]);
        }
    }

    private static void onErrorDismissed(View v) {
    }
}
