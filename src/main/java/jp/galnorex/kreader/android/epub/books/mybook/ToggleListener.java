package jp.galnorex.kreader.android.epub.books.mybook;

import app.bookshelf.ui.BookInfoSource;
import app.sync.BookCheckTask;

/**
 * Forwards the download check's result to the owning item view, passing the flag through unchanged
 * while the view still shows the book that was checked.
 */
public final class ToggleListener implements BookCheckTask.BooleanCallback {
    public final BookListItemView owner;
    public final BookInfoSource book;

    public ToggleListener(BookListItemView bookListItemView, BookInfoSource book) {
        this.owner = bookListItemView;
        this.book = book;
    }

    @Override // BookCheckTask.BooleanCallback
    public final void onResult(boolean visible) {
        if (this.owner.getBookListTree().getData() == this.book) BookListItemView.onDownloadVisibleChanged(this.owner, visible);
    }
}
