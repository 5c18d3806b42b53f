/*
 * Serves a download request in two ways: it shows a blocking notice dialog, and it hands the
 * server's JSON response to the book using the owner's data URI and host activity. An ApiException
 * from that handling is printed and not rethrown, and the failure notice dialog is shown.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import org.json.JSONObject;

import app.bookshelf.ui.BookInfoSource;
import app.license.EpubContent;
import app.net.EpubException;
import app.sync.DownloadBookTask;

class BookDownloadCallback implements DownloadBookTask.DownloadListener {
    final Context context;
    final BookInfoSource book;
    final MyBookListActivity owner;

    BookDownloadCallback(MyBookListActivity activity, BookInfoSource book, Context ctx) {
        this.owner = activity;
        this.book = book;
        this.context = ctx;
    }

    private static void ignoreClickStatic(DialogInterface dialog, int which) {
    }

    public static void onDialogClick(DialogInterface dialog, int which) {
        ignoreClickStatic(dialog, which);
    }

    private static void ignoreCancel(DialogInterface dialog) {
    }

    public static void onDialogCancel(DialogInterface dialog) {
        ignoreCancel(dialog);
    }

    @Override // DownloadBookTask.DownloadListener
    public void onDownloadFailed() {
        Dialog dialog = new AlertDialog.Builder(this.context).setMessage(this.context.getString(2131756205)).setPositiveButton(2131756185, BookDownloadCallback::onDialogClick).setOnCancelListener(BookDownloadCallback::onDialogCancel).create();
        // Made non-cancelable after create, so back presses and outside taps leave the dialog open
        // until its positive button is pressed.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override // DownloadBookTask.DownloadListener
    public void onDownloaded(JSONObject response, EpubContent dlResponse) {
        // The dialog uses the context given to the constructor, while the response uses the
        // owner's host activity.
        try {
            this.book.fetchDetails(this.owner.intentUri, response, this.owner.hostActivity, dlResponse);
        } catch (EpubException e) {
            e.printStackTrace();
            onDownloadFailed();
        }
    }
}
