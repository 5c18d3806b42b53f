/*
 * Ties a MyBookItemView2, its book entry and the BookTreeNode row to one listener. On a click it
 * passes all three, plus the clicked view, to the static MyBookItemView2.handleToggleClick. All
 * three are fixed at construction, so a rebound view needs a new listener.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

import app.bookshelf.ui.BookInfoSource;

public final class MyBookSectionKindClickListener implements View.OnClickListener {
    public final BookInfoSource entry;
    public final MyBookItemView2 itemView;
    public final BookTreeNode node;

    public MyBookSectionKindClickListener(MyBookItemView2 relatedView, BookInfoSource data, BookTreeNode row) {
        this.itemView = relatedView;
        this.entry = data;
        this.node = row;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        MyBookItemView2.handleToggleClick(this.itemView, this.entry, this.node, v);
    }
}
