/*
 * Click adapter set on a BookListItemView2 header in initView; it hands the row and the clicked
 * view to handleHeaderClick, which opens the title menu.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

public final class HeaderClickListener implements View.OnClickListener {
   public final BookListItemView2 view;

   public HeaderClickListener(BookListItemView2 p_view) {
      this.view = p_view;
   }

   @Override
   public final void onClick(View p_view) {
      BookListItemView2.handleHeaderClick(this.view, p_view);
   }
}
