/*
 * Reacts to the three outcomes of a bookshelf-set transport for BookshelfSetTransportActivity, and
 * each outcome first dismisses the shared progress indicator and calls setEnabled(false) on the
 * ApplicationStatus application context. On failure or cancel with the activity's finishOnFailure
 * set, it clears the transporting preference and finishes the activity held in the static
 * currentActivity; otherwise a failure shows a blocking alert and a cancel does nothing more. On
 * completion it marks the book list for refresh, then uses a boolean intent extra and the
 * constructor flag to choose between a success dialog, finishing at once, or starting a follow-up
 * TransportTask whose callbacks finish the activity.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import WorkerCommand.LoadState;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;


import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import strings.StringDecoder;

class TransportCompletionCallback implements BookshelfSetTransportActivity.TransportCallback {

    /**
     * Read only in onComplete, where it decides whether the transporting preference is cleared
     * after the success dialog and whether a follow-up TransportTask runs when the extra is set.
     */
    final boolean flag;

    final BookshelfSetTransportActivity activity;

    TransportCompletionCallback(BookshelfSetTransportActivity activity, boolean flag) {
        this.activity = activity;
        this.flag = flag;
    }

    /**
     * Ignores both arguments and finishes whatever activity the static currentActivity holds, not
     * the activity field of any instance.
     */
    public static void onDialogOkClick(DialogInterface dialog, int which) {
        finishCurrentActivity(dialog, which);
    }

    private static void finishCurrentActivity(DialogInterface dialog, int which) {
        ((Activity) BookshelfSetTransportActivity.currentActivity).finish();
    }

    @Override
    public void onError() {
        BookshelfSetTransportActivity.dismissProgress();

        ((ApplicationStatus) activity.getApplicationContext()).setEnabled(false);
        // The transporting preference is cleared before the short notice and finish, so it is not
        // left set once the screen closes.
        if (activity.finishOnFailure) {
            AppPreferences.setTransporting(BookshelfSetTransportActivity.currentActivity, false);
            Toast.makeText(activity, R.string.hold_book_sync_notice,
                    Toast.LENGTH_SHORT).show();
            ((Activity) BookshelfSetTransportActivity.currentActivity).finish();
        } else {
            // Otherwise the screen stays open; the dialog cannot be cancelled and its OK button
            // has no listener, so pressing it only dismisses.
            AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setMessage(R.string.set_book_sync_fail)
                    .setCancelable(false).setPositiveButton(R.string.detail_ok, null)
                    .create();
            alertDialog.show();
            // getButton returns the button only after show(), which is why the colour is set after
            // showing.
            alertDialog
                    .getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(activity.getResources().getColor(R.color.app_main_color));
        }
    }

    @Override
    public void onCancel() {
        BookshelfSetTransportActivity.dismissProgress();

        ((ApplicationStatus) activity.getApplicationContext()).setEnabled(false);
        // Without finishOnFailure a cancel leaves the screen open and shows nothing.
        if (activity.finishOnFailure) {
            AppPreferences.setTransporting(BookshelfSetTransportActivity.currentActivity, false);
            ((Activity) BookshelfSetTransportActivity.currentActivity).finish();
        }
    }

    @Override
    public void onComplete() {
        BookshelfSetTransportActivity.dismissProgress();
        MyBookListActivity.markRefreshNeeded();

        ((ApplicationStatus) activity.getApplicationContext()).setEnabled(false);
        Bundle bundle = activity.getIntent().getExtras();
        // the extra's key is decoded at runtime
        int seed = StringDecoder.seed();
        int check = seed * 5 % seed;
        String key = StringDecoder.decode(6, check != 0 ? StringDecoder.decode(16, "") : "");
        // A missing key reads as false, which leads to the success-dialog branch.
        boolean intentFlag = bundle.getBoolean(key, false);
        // Extra false shows a success dialog handled by OkDialogListener and clears the
        // login-dialog preference; transporting is cleared only when flag is true.
        if (!intentFlag) {
            AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.DialogTheme)
                    .setMessage(R.string.login_forced_success)
                    .setPositiveButton(R.string.detail_ok, new OkDialogListener()).create();
            alertDialog.show();
            alertDialog
                    .getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(activity.getResources().getColor(R.color.app_main_color));
            AppPreferences.setLoginDialog(BookshelfSetTransportActivity.currentActivity, false);
            if (flag) {
                AppPreferences.setTransporting(BookshelfSetTransportActivity.currentActivity, false);
            }
        } else {
            // Extra true and flag false starts a second transport for the current setup id with
            // transporting set to true; it stays true unless onFinished finds the extra set.
            if (!flag) {
                AppPreferences.setTransporting(BookshelfSetTransportActivity.currentActivity, true);
                final WorkerCommand.TransportTask transport2 = new WorkerCommand.TransportTask(activity, BookshelfSetTransportActivity.setupStore.getCurrentId(), new WorkerCommand.TransportTask.TransportTaskCallback() {
                    @Override
                    public void onFinished(LoadState loadState) {
                        // The extra is read again when the task finishes: if set, transporting is
                        // cleared and a notice shown before finishing, and if not, the activity
                        // finishes with transporting left as it is.
                        Bundle bundle = activity.getIntent().getExtras();
                        int seed = StringDecoder.seed();
                        int check = seed * 3 % seed;
                        String key = StringDecoder.decode(6, check != 0 ? StringDecoder.decode(100, "") : "");
                        boolean intentFlag = bundle.getBoolean(key, false);
                        if (intentFlag) {
                            AppPreferences.setTransporting(BookshelfSetTransportActivity.currentActivity, false);
                            Toast.makeText(activity, R.string.hold_book_sync_notice,
                                    Toast.LENGTH_SHORT).show();
                            ((Activity) BookshelfSetTransportActivity.currentActivity).finish();
                        } else {
                            ((Activity) BookshelfSetTransportActivity.currentActivity).finish();
                        }
                    }

                    @Override
                    public void onProfileCreated(Long profileId) {
                        // Logs the new profile id, then stores it as both the profile id and the
                        // sync profile id of the current setup id before finishing.
                        StringBuilder builder = new StringBuilder();
                        int seed = StringDecoder.seed();
                        int check = seed * 5 % seed;
                        String prefix = check != 0 ? StringDecoder.decode(95, "") : "";
                        KReaderLog.debug(builder.append(StringDecoder.decode(52, prefix)).append(profileId).toString());
                        BookshelfSetTransportActivity.setupStore.saveProfileId(BookshelfSetTransportActivity.setupStore.getCurrentId(), profileId);
                        BookshelfSetTransportActivity.setupStore.saveSyncProfileId(BookshelfSetTransportActivity.setupStore.getCurrentId(), profileId);
                        ((Activity) BookshelfSetTransportActivity.currentActivity).finish();
                    }
                });
                // Starts the task with no arguments and returns; finishing the activity is left to
                // the callbacks above.
                transport2.start(new Void[0]);
            } else {
                // Extra true with flag true runs no follow-up transport: transporting is cleared
                // and the screen closes.
                AppPreferences.setTransporting(BookshelfSetTransportActivity.currentActivity, false);
                ((Activity) BookshelfSetTransportActivity.currentActivity).finish();
            }
        }
    }
}
