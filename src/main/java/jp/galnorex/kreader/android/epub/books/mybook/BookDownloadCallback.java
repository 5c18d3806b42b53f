/*
 * Serves a download request in two ways: it shows a blocking notice dialog, and it hands the
 * server's JSON response to the book using the owner's data URI and host activity. An ApiException
 * from that handling is printed and not rethrown, so the request sees no failure.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import org.json.JSONObject;

import download.DownloadResponse;
import errors.ApiException;
import worker.DownloadRequest;

class BookDownloadCallback implements DownloadRequest.DialogListener {
    final Context context;
    final model.Book book;
    final MyBookListActivity owner;

    BookDownloadCallback(MyBookListActivity activity, model.Book book, Context ctx) {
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

    @Override // worker.DownloadRequest.DialogListener
    public void showDialog() {
        Dialog dialog = new AlertDialog.Builder(this.context).setMessage(this.context.getString(2131756205)).setPositiveButton(2131756185, new ConfirmClickListener()).setOnCancelListener(new CancelListener()).create();
        // Made non-cancelable after create, so back presses and outside taps leave the dialog open
        // until its positive button is pressed.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override // worker.DownloadRequest.DialogListener
    public void onResponse(JSONObject response, DownloadResponse dlResponse) {
        try {
            // The dialog uses the context given to the constructor, while the response uses the
            // owner's host activity.
            this.book.handleResponse(this.owner.dataUri, response, this.owner.hostActivity, dlResponse);
        } catch (ApiException e) {
            e.printStackTrace();
        }
    }
}
