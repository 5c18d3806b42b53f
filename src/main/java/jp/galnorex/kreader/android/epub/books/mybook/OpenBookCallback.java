package jp.galnorex.kreader.android.epub.books.mybook;

import jp.galnorex.kreader.android.epub.support.BookOpenViewerState;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;

class OpenBookCallback implements NetworkUtils.ActionCallback {
    final BookOpenCallback owner;

    OpenBookCallback(BookOpenCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onAction() {
        // reservationInfo must already be set; it starts before the entry is marked ready to open.
        this.owner.activity.reservationInfo.showReservation();
        BookOpenViewerState.getInstance().setReadyToOpen(this.owner.activity, this.owner.book, true);
    }
}
