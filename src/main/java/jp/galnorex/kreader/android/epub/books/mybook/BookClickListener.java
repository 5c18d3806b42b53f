package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

import model.BookEntry2;

/**
 * Binds one book to a click and forwards both with the clicked view.
 */
public final class BookClickListener implements View.OnClickListener {
    public final MyBookItemView bookHandler;
    public final BookEntry2 book;

    public BookClickListener(MyBookItemView bookHandler, BookEntry2 book) {
        this.bookHandler = bookHandler;
        this.book = book;
    }

    @Override
    public final void onClick(View view) {
        MyBookItemView.dispatchBookClick(bookHandler, book, view);
    }
}
