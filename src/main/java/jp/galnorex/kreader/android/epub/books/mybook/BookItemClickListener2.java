/*
 * Click adapter for a BookListItemView3 row: it captures the row view and a BookInfoSource book at
 * creation and hands both, plus the clicked view, to BookListItemView3.onEditClick.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

import app.bookshelf.ui.BookInfoSource;

public final class BookItemClickListener2 implements View.OnClickListener {
   public final BookListItemView3 view;
   public final BookInfoSource book;

   public BookItemClickListener2(BookListItemView3 p_view, BookInfoSource p_book) {
      this.view = p_view;
      this.book = p_book;
   }

   @Override
   public final void onClick(View p_view) {
      BookListItemView3.onEditClick(this.view, this.book, p_view);
   }
}
