/*
 * Forwards each click to BookListBase.runClickAction with null and the clicked view. The
 * constructor argument is not kept.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

public final class BookListViewClickListener implements View.OnClickListener {
    public BookListViewClickListener(BookListBase.ActionCallback actionCallback) {
    }

    @Override
    public final void onClick(View view) {
        BookListBase.runClickAction(null, view);
    }
}
