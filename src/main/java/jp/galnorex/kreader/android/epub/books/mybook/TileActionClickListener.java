package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

import app.bookshelf.ui.BookInfoSource;

/**
 * Captures the entry and its tree node at bind time, so MyBookItemView.dispatchActionClick acts on the
 * item that was shown.
 */
public final class TileActionClickListener implements View.OnClickListener {
    public final BookInfoSource bookEntry;
    public final MyBookItemView itemView;
    public final BookTreeNode bookTreeNode;

    public TileActionClickListener(MyBookItemView myBookItemView, BookInfoSource bookEntry, BookTreeNode bookTreeNode) {
        this.itemView = myBookItemView;
        this.bookEntry = bookEntry;
        this.bookTreeNode = bookTreeNode;
    }

    @Override
    public final void onClick(View view) {
        MyBookItemView.dispatchActionClick(this.itemView, this.bookEntry, this.bookTreeNode, view);
    }
}
