/*
 * Ties one book entry to its BookListItemView4 row. On a click it passes the row, that entry and
 * the clicked view to the static BookListItemView4.forwardPreviewClick. Both fields are final, so
 * a row rebound to another entry needs a new listener.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

import app.bookshelf.ui.BookInfoSource;

public final class MyBookRowLagerClickListener implements View.OnClickListener {
    public final BookInfoSource entry;
    public final BookListItemView4 itemView;

    public MyBookRowLagerClickListener(BookListItemView4 relatedView, BookInfoSource data) {
        this.itemView = relatedView;
        this.entry = data;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        BookListItemView4.forwardPreviewClick(this.itemView, this.entry, v);
    }
}
