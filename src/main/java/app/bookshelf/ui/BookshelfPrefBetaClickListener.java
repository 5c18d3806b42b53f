package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSetPreferenceActivity;

/**
 * Binds a view's click to dispatchEnableClick on the activity supplied at construction and holds no other
 * state.
 */
public final class BookshelfPrefBetaClickListener implements View.OnClickListener {

    public final BookshelfSetPreferenceActivity activity;

    public BookshelfPrefBetaClickListener(BookshelfSetPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        BookshelfSetPreferenceActivity.dispatchEnableClick(activity, v);
    }
}
