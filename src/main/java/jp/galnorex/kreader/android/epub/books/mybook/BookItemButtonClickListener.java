/*
 * Keeps the BookListItemView4 passed to the constructor in a final field, so each listener
 * instance stays tied to that one item view.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

/**
 * Routes each click to BookListItemView4.forwardOpenDetail for the owning view.
 */
public final class BookItemButtonClickListener implements View.OnClickListener {
    public final BookListItemView4 owner;

    @Override
    public final void onClick(View view) {
        BookListItemView4.forwardOpenDetail(this.owner, view);
    }

    /**
     * Built with the view it will report to; the clicked view passed to onClick may be a child of
     * that owner rather than the owner itself.
     */
    public BookItemButtonClickListener(BookListItemView4 bookListItemView4) {
        this.owner = bookListItemView4;
    }
}
