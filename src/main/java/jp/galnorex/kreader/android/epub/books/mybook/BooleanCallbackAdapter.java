package jp.galnorex.kreader.android.epub.books.mybook;

import app.bookshelf.ui.BookInfoSource;
import app.sync.BookCheckTask;

/**
 * Passes the check task's boolean result to BookListItemView3.onDownloadVisibilityChange for the
 * captured view, while it still shows the book that was checked.
 */
public final class BooleanCallbackAdapter implements BookCheckTask.BooleanCallback {
   public final BookListItemView3 view;
   public final BookInfoSource book;

   public BooleanCallbackAdapter(BookListItemView3 p_view, BookInfoSource p_book) {
      this.view = p_view;
      this.book = p_book;
   }

   @Override
   public final void onResult(boolean p_visible) {
      if (this.view.getBookListTree().getData() == this.book) BookListItemView3.onDownloadVisibilityChange(this.view, p_visible);
   }
}
