/*
 * Click adapter created in BookListItemView2.setValue on each bind; it keeps that row and the node
 * bound then, and passes both with the clicked view to handleItemClick.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

public final class ItemClickListener2 implements View.OnClickListener {
   public final BookListItemView2 view;
   public final BookTreeNode node;

   public ItemClickListener2(BookListItemView2 p_view, BookTreeNode p_node) {
      this.view = p_view;
      this.node = p_node;
   }

   @Override
   public final void onClick(View p_view) {
      BookListItemView2.handleItemClick(this.view, this.node, p_view);
   }
}
