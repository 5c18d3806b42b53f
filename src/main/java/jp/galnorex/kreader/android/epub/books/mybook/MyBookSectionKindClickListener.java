package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

import model.BookEntry2;

public final class MyBookSectionKindClickListener implements View.OnClickListener {
    public final BookEntry2 entry;
    public final MyBookItemView2 itemView;
    public final BookTreeNode node;

    /**
     * View, entry and tree node are captured together and all reach handleToggleClick, so they
     * must describe the same row when built.
     */
    public MyBookSectionKindClickListener(MyBookItemView2 relatedView, BookEntry2 data, BookTreeNode row) {
        this.itemView = relatedView;
        this.entry = data;
        this.node = row;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        MyBookItemView2.handleToggleClick(this.itemView, this.entry, this.node, v);
    }
}
