/*
 * Click listener that keeps one tile view and one tree node, and on each click passes both, plus
 * the clicked view, to MyBookTileView.handleItemClick.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

public final class BookItemClickListener implements View.OnClickListener {
    public final MyBookTileView tileView;
    public final BookTreeNode bookTreeNode;

    public BookItemClickListener(MyBookTileView myBookTileView, BookTreeNode bookTreeNode) {
        this.tileView = myBookTileView;
        this.bookTreeNode = bookTreeNode;
    }

    @Override
    public final void onClick(View view) {
        MyBookTileView.handleItemClick(this.tileView, this.bookTreeNode, view);
    }
}
