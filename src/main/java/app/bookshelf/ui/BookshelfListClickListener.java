/*
 * Passes each clicked view to the static BookshelfListActivity.consumeViewFor, holding no activity
 * or other state.
 */
package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;

public final class BookshelfListClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View v) {
        BookshelfListActivity.consumeViewFor(v);
    }
}
