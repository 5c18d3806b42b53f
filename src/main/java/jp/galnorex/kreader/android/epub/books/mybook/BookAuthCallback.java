/*
 * Shows a blocking notice dialog for a download request and passes the JSON response to the book.
 * It differs from BookDownloadCallback in two ways: the dialog is built on the owner's host
 * activity, and null is passed where that class passes the data URI. An ApiException is printed
 * and not rethrown.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import org.json.JSONObject;

import download.DownloadResponse;
import errors.ApiException;
import worker.DownloadRequest;

class BookAuthCallback implements DownloadRequest.DialogListener {
    final model.Book book;
    final MyBookListActivity owner;

    BookAuthCallback(MyBookListActivity activity, model.Book book) {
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

    @Override // worker.DownloadRequest.DialogListener
    public void showDialog() {
        Dialog dialog = new AlertDialog.Builder(this.owner.hostActivity).setMessage(this.owner.hostActivity.getString(2131756205)).setPositiveButton(2131756185, new RetryClickListener()).setOnCancelListener(new RetryCancelListener()).create();
        // Non-cancelable, so back presses and outside taps leave the dialog up until its positive
        // button is pressed.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override // worker.DownloadRequest.DialogListener
    public void onResponse(JSONObject response, DownloadResponse dlResponse) {
        try {
            this.book.handleResponse(null, response, this.owner.hostActivity, dlResponse);
        } catch (ApiException e) {
            e.printStackTrace();
        }
    }
}
