/*
 * Confirm-dialog action that DownloadStarter passes to NetworkUtils.showConfirmDialog; when it
 * fires, the starter's startReading flag decides what follows.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import app.bookshelf.ui.BookInfoSource;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;

class DownloadCallback implements NetworkUtils.ActionCallback {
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
        // Single-pass loop: reading right away shows the book's reservation; otherwise the book id is
        // only passed to addBookUuids.
        do {
            if (startReading) {
                // The new ReservationInfo is stored on the activity first, because the next line
                // calls showReservation through that same field.
                starter.listActivity.reservationInfo = starter.listActivity.new ReservationInfo(entry, startReading);
                owner.listActivity.reservationInfo.showReservation();
                return;
            }
            starter.listActivity.addBookUuids(starter.bookId);
            break;
        } while (true);
    }
}
