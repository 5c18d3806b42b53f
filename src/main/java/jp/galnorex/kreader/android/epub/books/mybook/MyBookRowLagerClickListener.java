package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

import model.BookEntry2;

public final class MyBookRowLagerClickListener implements View.OnClickListener {
    public final BookEntry2 entry;
    public final BookListItemView4 itemView;

    /**
     * Same row and entry as the show-in-list listener, but clicks go to forwardPreviewClick; the
     * entry is fixed when built.
     */
    public MyBookRowLagerClickListener(BookListItemView4 relatedView, BookEntry2 data) {
        this.itemView = relatedView;
        this.entry = data;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        BookListItemView4.forwardPreviewClick(this.itemView, this.entry, v);
    }
}
