/*
 * Receives the result of a book download and uses the JSON and content to fill in the book's
 * details. A failed download and an EpubException while filling them in both end in the same
 * invalid-URL error dialog.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.app.AlertDialog;
import android.app.Dialog;

import org.json.JSONObject;

import app.sync.DownloadBookTask;
import app.bookshelf.ui.BookInfoSource;
import jp.galnorex.kreader.android.epub.R;
import app.license.EpubContent;
import app.net.EpubException;

class FetchErrorCallback implements DownloadBookTask.DownloadListener {
    final MyBookListActivity activity;
    final BookInfoSource book;

    FetchErrorCallback(MyBookListActivity activity, BookInfoSource book) {
        this.activity = activity;
        this.book = book;
    }

    @Override
    public void onDownloaded(JSONObject json, EpubContent epubContent) {
        // No URI is passed, so the details come from the JSON and content only.
        try {
            book.fetchDetails(null, json, activity.hostActivity, epubContent);
        } catch (EpubException e) {
            // Parsing errors are routed to onDownloadFailed, so the user sees the same dialog as
            // for a failed download.
            e.printStackTrace();
            onDownloadFailed();
        }
    }

    @Override
    public void onDownloadFailed() {
        Dialog dialog = new AlertDialog.Builder(activity.hostActivity)
                .setMessage(activity.hostActivity.getString(R.string.ErrorMessage_InvalidUrl))
                .setPositiveButton(R.string.Ok, (dialogInterface, which) -> {
                })
                .setOnCancelListener(dialogInterface -> {
                })
                .create();
        // Not cancelable, so Back and outside taps do not close it. The OK button is the way out,
        // and both listeners are empty.
        dialog.setCancelable(false);
        dialog.show();
    }
}
