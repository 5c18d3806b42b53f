package jp.galnorex.kreader.android.epub.books.mybook;

import app.sync.BookCheckTask;

/**
 * Passes the selection result straight to setDownloadVisibleFor on the owning view.
 */
public final class BooleanCallback implements BookCheckTask.BooleanCallback {
    public final BookListItemView4 owner;

    @Override
    public final void onResult(boolean visible) {
        BookListItemView4.setDownloadVisibleFor(this.owner, visible);
    }

    public BooleanCallback(BookListItemView4 bookListItemView4) {
        this.owner = bookListItemView4;
    }
}
