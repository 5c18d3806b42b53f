/*
 * Handles the send-report button of a download error dialog. It starts SendErrorReportTask for the
 * stored book id and the entry's product type. The DownloadResultListener it passes reads those
 * same values back from this listener.
 */
package jp.galnorex.kreader.android.epub.widget;

import app.sync.BookEntry;
import app.sync.SendErrorReportTask;

import android.content.DialogInterface;

class DownloadConfirmListener implements DialogInterface.OnClickListener {
    final ItemClickListener itemListener;
    final String bookId;
    final BookEntry entry;

    DownloadConfirmListener(ItemClickListener itemListener, String bookId, BookEntry entry) {
        this.itemListener = itemListener;
        this.bookId = bookId;
        this.entry = entry;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int code) {
        SendErrorReportTask.start(this.itemListener.activity, this.bookId, this.entry.getProductType(), new DownloadResultListener(this));
    }
}
