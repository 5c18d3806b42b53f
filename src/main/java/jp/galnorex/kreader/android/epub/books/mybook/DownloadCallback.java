package jp.galnorex.kreader.android.epub.books.mybook;

import app.bookshelf.ui.BookInfoSource;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import org.json.JSONObject;
import app.sync.DownloadBookTask;
import jp.galnorex.kreader.android.epub.R;
import app.license.EpubContent;
import app.net.EpubException;

/**
 * Runs after the user accepts the download confirmation for this entry.
 */
class DownloadCallback implements NetworkUtils.ActionCallback, DownloadBookTask.DownloadListener {
    final DownloadStarter owner;
    final BookInfoSource entry;

    DownloadCallback(DownloadStarter owner, BookInfoSource entry) {
        this.owner = owner;
        this.entry = entry;
    }

    @Override
    public void onAction() {
        DownloadStarter starter = owner;
        boolean startReading = starter.startReading;
        // Single-pass loop: reading right away starts a DownloadAdapter; otherwise the book id is
        // only passed to addBookUuids.
        do {
            if (startReading) {
                starter.listActivity.adapter2 = starter.listActivity.new DownloadAdapter(entry, startReading);
                owner.listActivity.adapter2.start();
                return;
            }
            starter.listActivity.addBookUuids(starter.bookId);
            break;
        } while (true);
    }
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
