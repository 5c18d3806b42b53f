/*
 * Click listener that keeps an activity and passes it, with the clicked view, to
 * NonDrmBookListActivity.closeActivityStatic.
 */
package app.book.storage;

import android.view.View;

import jp.galnorex.kreader.android.epub.books.NonDrmBookListActivity;

public final class BookListViewListener implements View.OnClickListener {
    public final NonDrmBookListActivity activity;

    public BookListViewListener(NonDrmBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        NonDrmBookListActivity.closeActivityStatic(this.activity, v);
    }
}
