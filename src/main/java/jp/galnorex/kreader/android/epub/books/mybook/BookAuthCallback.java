/*
 * Shows a blocking notice dialog for a download request and passes the JSON response to the book.
 * It differs from BookDownloadCallback in two ways: the dialog is built on the owner's host
 * activity, and null is passed where that class passes the data URI. An ApiException is printed
 * and not rethrown, and the failure notice dialog is shown.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import org.json.JSONObject;

import app.bookshelf.ui.BookInfoSource;
import app.license.EpubContent;
import app.net.EpubException;
import app.sync.DownloadBookTask;

class BookAuthCallback implements DownloadBookTask.DownloadListener {
    final BookInfoSource book;
    final MyBookListActivity owner;

    BookAuthCallback(MyBookListActivity activity, BookInfoSource book) {
        this.owner = activity;
        this.book = book;
    }

    public static void onDialogClick(DialogInterface dialog, int which) {
        ignoreClick(dialog, which);
    }

    public static void onDialogCancel(DialogInterface dialog) {
        ignoreCancel(dialog);
    }

    private static void ignoreClick(DialogInterface dialog, int which) {
    }

    private static void ignoreCancel(DialogInterface dialog) {
    }

    @Override // DownloadBookTask.DownloadListener
    public void onDownloadFailed() {
        Dialog dialog = new AlertDialog.Builder(this.owner.hostActivity).setMessage(this.owner.hostActivity.getString(2131756205)).setPositiveButton(2131756185, BookAuthCallback::onDialogClick).setOnCancelListener(BookAuthCallback::onDialogCancel).create();
        // Non-cancelable, so back presses and outside taps leave the dialog up until its positive
        // button is pressed.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override // DownloadBookTask.DownloadListener
    public void onDownloaded(JSONObject response, EpubContent dlResponse) {
        try {
            this.book.fetchDetails(null, response, this.owner.hostActivity, dlResponse);
        } catch (EpubException e) {
            e.printStackTrace();
            onDownloadFailed();
        }
    }
}
