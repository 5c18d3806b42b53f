/*
 * Click listener that captures a list row and a tree node when it is built, so each later click
 * reaches MyBookListItemView.handleItemClick with that same node, whatever it was when setValue
 * created the listener.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

public final class MyBookListItemClickListener implements android.view.View.OnClickListener {

    public final MyBookListItemView itemView;
    public final BookTreeNode treeNode;

    public MyBookListItemClickListener(MyBookListItemView itemView, BookTreeNode treeNode) {
        this.itemView = itemView;
        this.treeNode = treeNode;
    }

    @Override
    public final void onClick(View view) {
    	jp.galnorex.kreader.android.epub.books.mybook.MyBookListItemView.handleItemClick(itemView, treeNode, view);
    }
}
