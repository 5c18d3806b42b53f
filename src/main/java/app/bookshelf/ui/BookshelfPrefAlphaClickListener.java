package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSetPreferenceActivity;

/**
 * Binds a view's click to dispatchSetListTap on the activity supplied at construction and holds no other
 * state.
 */
public final class BookshelfPrefAlphaClickListener implements View.OnClickListener {

    public final BookshelfSetPreferenceActivity activity;

    public BookshelfPrefAlphaClickListener(BookshelfSetPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        BookshelfSetPreferenceActivity.dispatchSetListTap(activity, v);
    }
}
