/*
 * Ties one book entry to its MyBookItemView2. On a click it passes the view, that entry and the
 * clicked view to the static MyBookItemView2.handleOpenDetailClick. Both fields are final, so a
 * view rebound to another entry needs a new listener.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

import app.bookshelf.ui.BookInfoSource;

public final class MyBookSectionAltClickListener implements View.OnClickListener {
    public final BookInfoSource entry;
    public final MyBookItemView2 itemView;

    public MyBookSectionAltClickListener(MyBookItemView2 relatedView, BookInfoSource data) {
        this.itemView = relatedView;
        this.entry = data;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        MyBookItemView2.handleOpenDetailClick(this.itemView, this.entry, v);
    }
}
