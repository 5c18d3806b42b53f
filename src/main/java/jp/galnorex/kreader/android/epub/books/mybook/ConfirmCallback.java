/*
 * Runs when the user accepts the confirm dialog that LoadBookCallback opens, reading the owner's
 * activity, bookId and forceReload flag.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import app.bookshelf.ui.BookInfoSource;

import jp.galnorex.kreader.android.epub.support.NetworkUtils;

class ConfirmCallback implements NetworkUtils.ActionCallback {
    private final LoadBookCallback owner;
    private final BookInfoSource book;

    ConfirmCallback(LoadBookCallback owner, BookInfoSource book) {
        this.owner = owner;
        this.book = book;
    }

    @Override
    public void onAction() {
        boolean forceReload = owner.forceReload;

        // Without forceReload the book id is simply added to the activity's uuids. With it, a
        // ReservationInfo is built and stored on the activity before showReservation is called on
        // that stored instance.
        if (!forceReload) {
            owner.activity.addBookUuids(owner.bookId);
        } else {
            owner.activity.reservationInfo = owner.activity.new ReservationInfo(book, forceReload);
            owner.activity.reservationInfo.showReservation();
        }
    }
}
