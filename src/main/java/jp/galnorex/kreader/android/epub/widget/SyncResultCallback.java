/*
 * Finishes a blank-password entry from PasswordEntryCallback once its WorkerTask reports back,
 * using that callback's activity and prompt dialog. Success turns safe search off in the same
 * steps as a correct password, and failure shows the same error dialog as a wrong one.
 */
package jp.galnorex.kreader.android.epub.widget;

import WorkerCommand.WorkerTask;

import android.view.View;

import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;

/**
 * Result callback of the WorkerTask started for a blank password entry.
 */
class SyncResultCallback implements WorkerTask.DialogCallback {

    final PasswordEntryCallback entryCallback;

    SyncResultCallback(PasswordEntryCallback entryCallback) {
        this.entryCallback = entryCallback;
    }

    @Override
    public void onFailure() {
        // show the same error dialog as for a wrong password
        InputDialog.Builder builder = new InputDialog.Builder(this.entryCallback.activity)
                .setTitleVisible(true)
                .setTitle(2131756269)
                .setMessage(2131756283)
                .setCancelable(false)
                .setPositiveButton(2131756185, SyncResultCallback::onErrorDismissed);
        builder.create().show();
    }

    @Override
    public void onSuccess() {
        // turn safe search off

        MyBookListActivity.markRefreshNeeded();

        // Same order as the correct-password path: clear the password, store the mode as off, then
        // uncheck the switch, so both paths leave the same state.
        AppPreferences.clearSafeSearchPassword(this.entryCallback.activity);
        AppPreferences.setSafeSearchModeState(false, this.entryCallback.activity);
        entryCallback.activity.safeSearchSwitch.setChecked(false);
        this.entryCallback.activity.dismissSharedDialog();
        this.entryCallback.dialog.dismiss();

    }

    private static void onErrorDismissed(View v) {
    }
}
