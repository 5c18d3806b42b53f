package jp.galnorex.kreader.android.epub.books.mybook;

import app.bookshelf.ui.BookInfoSource;
import app.sync.BookCheckTask;

/**
 * Adapts BookCheckTask's boolean result to MyBookItemView.dispatchSelectedIcon on the view captured at
 * construction, while that view still shows the book that was checked.
 */
public final class BookSelectionAdapter implements BookCheckTask.BooleanCallback {
    public final MyBookItemView itemView;
    public final BookInfoSource book;

    public BookSelectionAdapter(MyBookItemView myBookItemView, BookInfoSource book) {
        this.itemView = myBookItemView;
        this.book = book;
    }

    @Override
    public final void onResult(boolean result) {
        if (this.itemView.getBookListTree().getData() == this.book) MyBookItemView.dispatchSelectedIcon(this.itemView, result);
    }
}
