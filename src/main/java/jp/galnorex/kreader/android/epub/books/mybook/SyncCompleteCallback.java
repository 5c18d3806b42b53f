/*
 * Finishes a sync started from a dialog with two buttons. On success it reloads the book list, or
 * runs a version-up task when books cannot be synced. It then clears the safe search password,
 * turns safe search mode off, closes the dialog and re-enables both buttons. On failure it shows a
 * timeout message and re-enables the buttons, but leaves the dialog open.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.Toast;

import app.sync.ResultTask;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.support.AppPreferences;

class SyncCompleteCallback implements ResultTask.ResultListener {
    final MyBookListActivity activity;
    final AlertDialog dialog;
    final Button firstButton;
    final Button secondButton;

    SyncCompleteCallback(MyBookListActivity activity, AlertDialog dialog, Button firstButton, Button secondButton) {
        this.activity = activity;
        this.dialog = dialog;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
    }

    @Override
    public void onSuccess() {
        if (activity.canSyncBooks()) {
            activity.loadBookList();
        } else {
            new BookListVersionUpTask(activity.itemDao, null, activity.hostActivity, toast -> showToastOnce(toast)).executeSerially(new Void[0]);
        }
        AppPreferences.clearSafeSearchPassword(activity.hostActivity);
        AppPreferences.setSafeSearchModeState(false, activity.hostActivity);
        dialog.cancel();
        // The buttons are re-enabled on both outcomes, so another attempt is possible either way.
        firstButton.setEnabled(true);
        secondButton.setEnabled(true);
    }

    @Override
    public void onFailure() {
        new AlertDialog.Builder(activity.hostActivity)
                .setMessage(R.string.ErrorMessage_SyncTimeout)
                .setPositiveButton(R.string.Ok, null)
                .show();
        firstButton.setEnabled(true);
        secondButton.setEnabled(true);
    }

    /**
     * A null toast from the version-up task leaves the activity's current toast untouched.
     */
    void showToastOnce(Toast toast) {
        if (toast != null) {
            activity.setToast(toast);
        }
    }
}
