/*
 * Handles taps on rows of DownloadStatusActivity's list by showing the row's download error
 * dialog. It reads the entry through the activity's adapter and keeps the dialog in the activity's
 * currentDialog field, which also blocks repeat taps. The send-report button it adds hands off to
 * DownloadConfirmListener, which starts the report.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import app.sync.BookEntry;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.DownloadError;
import jp.galnorex.kreader.android.epub.support.LoginState;

/**
 * Opens the error dialog for a tapped row and, when a report is pending for that book, adds a
 * send-report button.
 * Built with an adapter and a row position instead, it holds those given at bind time, and a click
 * forwards that stored position, not the view's current one.
 */
class ItemClickListener implements AdapterView.OnItemClickListener, View.OnClickListener {
    final DownloadStatusActivity activity;
    /**
     * Null in activity mode; onClick needs the adapter constructor, and onItemClick needs the
     * activity one.
     */
    public final FollowAuthorDialog.ItemAdapter owner;
    public final int position;

    ItemClickListener(DownloadStatusActivity activity) {
        this.activity = activity;
        this.owner = null;
        this.position = 0;
    }

    public ItemClickListener(FollowAuthorDialog.ItemAdapter owner, int position) {
        this.activity = null;
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        FollowAuthorDialog.ItemAdapter.dispatchItemClick(owner, position, view);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A tap while the previous error dialog is still showing is ignored.
        if (this.activity.currentDialog == null) {
            
        } else if (this.activity.currentDialog != null) {
            if (this.activity.currentDialog.isShowing()) {
                return;
            }
        }
        
        BookEntry bookDownload = this.activity.adapter.getDownloadItem(position);
        DownloadError error = bookDownload.getFileFormat();
        // Rows without a download error open nothing.
        if (error == null) {
            return;
        } else if (error != null) {
            this.activity.currentDialog = error.createDialog(bookDownload.getFilePath(), this.activity);
            String versionId = bookDownload.getProductId();
            // An auth failure while login is needed replaces the standard dialog with a login
            // prompt titled with the error's code.
            if (error == DownloadError.AUTH_FAILED) {
                if (LoginState.needsLogin(this.activity)) {
                    this.activity.currentDialog = new AlertDialog.Builder(this.activity)
                            .setTitle(this.activity.getString(R.string.download_error_4, error.getCode()))
                            .setMessage(R.string.main_jwfailed)
                            .setPositiveButton(R.string.alert_dialog_ok, null)
                            .create();
                }
            }
            
            // Offers to send an error report when one is pending for this book
            boolean isAllowContinue = AppPreferences.hasDownloadError(this.activity, bookDownload.getProductId(), bookDownload.getProductType());
            // With no pending report, the dialog is shown as built.
            if (!isAllowContinue) {
                this.activity.currentDialog.show();
                return;
            } else if (isAllowContinue) {
                // The negative button becomes "send report" and carries this listener, the book id
                // and the entry, so DownloadConfirmListener can start the report and its result
                // can reach the activity.
                this.activity.currentDialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.activity.getString(R.string.download_sendrpt),  new DownloadConfirmListener(this, versionId, bookDownload));
                
                this.activity.currentDialog.show();
                // The message is read after show() and re-set with the report prompt appended, so
                // the dialog keeps the error text and adds the prompt.
                TextView msg = (TextView) this.activity.currentDialog.findViewById(android.R.id.message);
                this.activity.currentDialog.setMessage(msg.getText().toString() + this.activity.getText(R.string.errreport_confirm_msg));
                return;
            }
        }
    }
}
