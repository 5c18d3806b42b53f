package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

import model.BookEntry2;

public final class MyBookRowClickListener implements View.OnClickListener {
    public final BookEntry2 entry;
    public final BookListItemView4 itemView;

    /**
     * The entry is fixed at construction, so a rebound row needs a new listener or clicks act on
     * the old entry.
     */
    public MyBookRowClickListener(BookListItemView4 relatedView, BookEntry2 data) {
        this.itemView = relatedView;
        this.entry = data;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        BookListItemView4.forwardShowInList(this.itemView, this.entry, v);
    }
}
