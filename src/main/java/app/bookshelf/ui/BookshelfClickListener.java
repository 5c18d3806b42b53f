/*
 * Click handler that holds an activity and a list position, and on click asks the activity to open
 * a popup menu for that position, anchored at the clicked view.
 */
package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;

public final class BookshelfClickListener implements View.OnClickListener {
    public final BookshelfListActivity activity;
    public final int position;

    public BookshelfClickListener(final BookshelfListActivity activity, final int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void onClick(final View anchor) {
        BookshelfListActivity.openPopupMenuFor(activity, position, anchor);
    }
}
