package jp.galnorex.kreader.android.epub.books.mybook;

import app.sync.BookCheckTask;

/**
 * Passes the check task's boolean result to BookListItemView3.onDownloadVisibilityChange for the
 * captured view.
 */
public final class BooleanCallbackAdapter implements BookCheckTask.BooleanCallback {
   public final BookListItemView3 view;

   public BooleanCallbackAdapter(BookListItemView3 p_view) {
      this.view = p_view;
   }

   @Override
   public final void onResult(boolean p_visible) {
      BookListItemView3.onDownloadVisibilityChange(this.view, p_visible);
   }
}
