/*
 * Click listener that hands each clicked view to the static NonDrmBookListActivity.doNothingStatic
 * and holds no state.
 */
package app.book.storage;

import android.view.View;

import jp.galnorex.kreader.android.epub.books.NonDrmBookListActivity;

public final class BookListClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        NonDrmBookListActivity.doNothingStatic(v);
    }
}
