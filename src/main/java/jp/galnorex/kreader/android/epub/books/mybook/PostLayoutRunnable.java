/*
 * Posted by BookListItemView2.setValue; when run, it resizes the row's details view through
 * runAdjust.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

public final class PostLayoutRunnable implements Runnable {
   public final BookListItemView2 view;

   public PostLayoutRunnable(BookListItemView2 p_view) {
      this.view = p_view;
   }

   @Override
   public final void run() {
      BookListItemView2.runAdjust(this.view);
   }
}
