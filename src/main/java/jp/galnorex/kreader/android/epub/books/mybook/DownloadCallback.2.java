package jp.galnorex.kreader.android.epub.books.mybook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import org.json.JSONObject;

import app.sync.DownloadBookTask;
import app.bookshelf.ui.BookInfoSource;
import jp.galnorex.kreader.android.epub.R;
import app.license.EpubContent;
import app.net.EpubException;

/**
 * Download result for a book opened from the activity's intent URI; failures use the given context
 * rather than the host activity.
 */
class DownloadCallback implements DownloadBookTask.DownloadListener {
    final MyBookListActivity activity;
    final BookInfoSource book;
    final Context context;

    DownloadCallback(MyBookListActivity activity, BookInfoSource book, Context context) {
        this.activity = activity;
        this.book = book;
        this.context = context;
    }

    @Override
    public void onSuccess(JSONObject json, EpubContent epubContent) {
        try {
            // A parse error is only logged, so the user sees no message when details fail.
            book.fetchDetails(activity.intentUri, json, activity.hostActivity, epubContent);
        } catch (EpubException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure() {
        Dialog dialog = new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.ErrorMessage_InvalidUrl))
                .setPositiveButton(R.string.Ok, (dialogInterface, which) -> {
                })
                .setOnCancelListener(dialogInterface -> {
                })
                .create();
        // Back and outside touches cannot close it, so the cancel listener does not run for them
        // and only OK closes the dialog.
        dialog.setCancelable(false);
        dialog.show();
    }
}
