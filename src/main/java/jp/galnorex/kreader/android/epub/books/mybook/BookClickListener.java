/*
 * Routes each click to MyBookItemView.dispatchMenuClick with the item view and book fixed at
 * construction, so one listener instance serves one book entry.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

import app.bookshelf.ui.BookInfoSource;

public final class BookClickListener implements View.OnClickListener {
    public final MyBookItemView bookHandler;
    public final BookInfoSource book;

    public BookClickListener(MyBookItemView bookHandler, BookInfoSource book) {
        this.bookHandler = bookHandler;
        this.book = book;
    }

    @Override
    public final void onClick(View view) {
        MyBookItemView.dispatchMenuClick(bookHandler, book, view);
    }
}
