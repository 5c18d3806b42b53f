package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

import model.BookEntry2;

/**
 * Captures the entry and its tree node at bind time, so MyBookItemView.handleEditClick acts on the
 * item that was shown.
 */
public final class TileActionClickListener implements View.OnClickListener {
    public final BookEntry2 bookEntry;
    public final MyBookItemView itemView;
    public final BookTreeNode bookTreeNode;

    public TileActionClickListener(MyBookItemView myBookItemView, BookEntry2 bookEntry, BookTreeNode bookTreeNode) {
        this.itemView = myBookItemView;
        this.bookEntry = bookEntry;
        this.bookTreeNode = bookTreeNode;
    }

    @Override
    public final void onClick(View view) {
        MyBookItemView.handleEditClick(this.itemView, this.bookEntry, this.bookTreeNode, view);
    }
}
