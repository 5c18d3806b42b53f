/*
 * Ties a secondary header cell to one BookTreeNode. On a click it passes the cell, that node and
 * the clicked view to the static SecondaryHeaderBookListCell.onSelectBook.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

public final class SecondaryHeaderClickListener implements View.OnClickListener {
    public final BookTreeNode node;
    public final SecondaryHeaderBookListCell cell;

    public SecondaryHeaderClickListener(SecondaryHeaderBookListCell holder, BookTreeNode node) {
        this.cell = holder;
        this.node = node;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        SecondaryHeaderBookListCell.onSelectBook(this.cell, this.node, v);
    }
}
