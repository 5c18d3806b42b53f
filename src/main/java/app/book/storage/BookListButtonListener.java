/*
 * Click listener that keeps the activity it was built with and passes it, with the clicked view,
 * to NonDrmBookListActivity.openStorageSettingsStatic.
 */
package app.book.storage;

import android.view.View;

import jp.galnorex.kreader.android.epub.books.NonDrmBookListActivity;

public final class BookListButtonListener implements View.OnClickListener {
    public final NonDrmBookListActivity activity;

    public BookListButtonListener(NonDrmBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The static helper receives the activity explicitly, so this listener holds no other
        // state.
        NonDrmBookListActivity.openStorageSettingsStatic(this.activity, v);
    }
}
