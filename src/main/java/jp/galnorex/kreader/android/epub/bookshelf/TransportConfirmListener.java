/*
 * Handles the confirmation step before a sync transport as a SyncPromptCallback, either reporting
 * that the shared file is missing or unreadable or showing a confirm dialog that cannot be
 * cancelled. Each of these paths sets the activity's promptFinished flag, either directly or
 * through a dialog button. Only the OK path also starts a SyncService and calls startTransport
 * with values[2] and the sync target's name. The static onDialog methods let the dialog's listener
 * objects route button clicks back into this instance.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import WorkerCommand.SyncDialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.Date;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.SyncService;
import jp.galnorex.kreader.android.epub.widget.InputDialog;

import records.SyncRecord;

class TransportConfirmListener implements SyncDialogs.SyncPromptCallback {

    /**
     * Handed unchanged to ConfirmDialogListener; confirmTransport reads element 2, so the array
     * needs at least three entries.
     */
    final String[] values;

    final BookshelfSetTransportActivity activity;

    TransportConfirmListener(BookshelfSetTransportActivity activity, String[] values) {
        this.activity = activity;
        this.values = values;
    }

    @Override
    public void showUnavailableMessage() {
        AlertDialog alertDialog = new AlertDialog.Builder(
                activity).setMessage(R.string.error_share_file_necessary)
                .setPositiveButton(R.string.detail_ok, null).create();
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(activity.getResources().getColor(R.color.app_main_color));
        // promptFinished is set as soon as the message appears, because the OK button has no
        // listener to set it later.
        activity.promptFinished = true;
    }

    @Override
    public void showFailureMessage() {
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.error_share_file_can_not_read)
                .setPositiveButton(R.string.detail_ok, null).create();
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(activity.getResources().getColor(R.color.app_main_color));
        activity.promptFinished = true;
    }

    @Override
    public void showConfirmDialog(final SyncRecord record) {
        String message = activity.getString(R.string.sync_dialog_warning_read);

        // The read warning is the default and stays when there is no last sync date. For example,
        // a record dated after the last local sync whose path equals the current sync target's
        // path gets the write warning, while an older or equal date, or a different path, keeps
        // the read warning.
        final Date localDate = activity.syncHistory.getLastSyncDate();
        if (localDate != null) {
            // a newer record for the same target gets the write warning
            if (record.getSyncDate().compareTo(localDate) > 0) {
                if (record.getPath().equals(BookshelfSetTransportActivity.setupStore.getSyncTarget().getPath())) {
                    message = activity.getString(R.string.sync_dialog_warning_write);
                }
            }
        }
        Dialog dialog = new InputDialog.Builder(activity)
                .setTitleVisible(true).setTitle(R.string.sync_dialog_title)
                .setMessage(message).setNegativeVisible(true).setNegativeButton(R.string.detail_cancel, new ActionTracker(this))
                .setPositiveButton(R.string.detail_ok, new ConfirmDialogListener(this, values)).create();
        // The user must pick OK or Cancel, so promptFinished is always set through one of the two
        // button handlers.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void markDismissed(View v) {
        activity.promptFinished = true;
    }

    /**
     * The SyncService is started and promptFinished set before startTransport begins the transfer
     * named after the sync target.
     */
    private void confirmTransport(String[] values, View v) {
        SyncService syncTask = new SyncService(activity.getApplicationContext());
        syncTask.start();
        activity.promptFinished = true;
        activity.startTransport(values[2], BookshelfSetTransportActivity.setupStore.getSyncTarget().getName());
    }

    /**
     * The view argument is passed through but not used.
     */
    public static void onDialogButtonClick(TransportConfirmListener e1, String[] fields, View view) {
        e1.confirmTransport(fields, view);
    }

    public static void onDialogCancelClick(TransportConfirmListener e1, View view) {
        e1.markDismissed(view);
    }

}
