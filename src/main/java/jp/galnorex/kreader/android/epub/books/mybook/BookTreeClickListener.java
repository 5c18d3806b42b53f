/*
 * Binds a tile view and one tree node to a click callback, passing both plus the clicked view to
 * MyBookTileView2.handleItemClick.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

public final class BookTreeClickListener implements View.OnClickListener {
    public final MyBookTileView2 owner;
    public final BookTreeNode tree;

    public BookTreeClickListener(MyBookTileView2 owner, BookTreeNode tree) {
        this.owner = owner;
        this.tree = tree;
    }

    @Override
    public final void onClick(View view) {
        MyBookTileView2.handleItemClick(this.owner, this.tree, view);
    }
}
