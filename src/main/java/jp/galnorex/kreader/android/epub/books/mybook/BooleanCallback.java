package jp.galnorex.kreader.android.epub.books.mybook;

import app.bookshelf.ui.BookInfoSource;
import app.sync.BookCheckTask;

/**
 * Passes the download check's result straight to setDownloadVisibleFor on the owning view, while it
 * still shows the book that was checked.
 */
public final class BooleanCallback implements BookCheckTask.BooleanCallback {
    public final BookListItemView4 owner;
    public final BookInfoSource book;

    @Override
    public final void onResult(boolean visible) {
        if (this.owner.getBookListTree().getData() == this.book) BookListItemView4.setDownloadVisibleFor(this.owner, visible);
    }

    public BooleanCallback(BookListItemView4 bookListItemView4, BookInfoSource book) {
        this.owner = bookListItemView4;
        this.book = book;
    }
}
