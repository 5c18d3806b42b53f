package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSetPreferenceActivity;

/**
 * The options array is stored by reference and handed to dispatchDeleteSet with the activity on every
 * click.
 */
public final class BookshelfPrefOptionsClickListener implements View.OnClickListener {

    public final BookshelfSetPreferenceActivity activity;
    public final String[] options;

    public BookshelfPrefOptionsClickListener(
        BookshelfSetPreferenceActivity activity,
        String[] options
    ) {
        this.activity = activity;
        this.options = options;
    }

    @Override
    public final void onClick(View v) {
        BookshelfSetPreferenceActivity.dispatchDeleteSet(activity, options, v);
    }
}
