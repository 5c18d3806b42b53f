/*
 * Receives the boolean from a BookCheckTask for one book and applies it to the item view only if
 * that view still shows the same book.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import app.bookshelf.ui.BookInfoSource;
import app.sync.BookCheckTask;

public final class MyBookSectionSyncCallback implements BookCheckTask.BooleanCallback {
    public final MyBookItemView2 itemView;
    public final BookInfoSource book;

    public MyBookSectionSyncCallback(MyBookItemView2 relatedView, BookInfoSource book) {
        this.itemView = relatedView;
        this.book = book;
    }

    @Override
    public final void onResult(boolean isVisible) {
        // The view may be rebound to another book before the check finishes. The reference
        // comparison drops the result in that case, so a stale answer never changes the download
        // visibility of a different book's row.
        if (this.itemView.getBookListTree().getData() == this.book) MyBookItemView2.handleDownloadVisibility(this.itemView, isVisible);
    }
}
