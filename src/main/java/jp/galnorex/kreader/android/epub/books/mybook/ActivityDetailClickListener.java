package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

/**
 * Forwards clicks to accessOnSortButtonClick on the captured activity, together with the clicked view.
 */
public final class ActivityDetailClickListener implements View.OnClickListener {
    public final MyBookListActivity activity;

    public ActivityDetailClickListener(MyBookListActivity myBookListActivity) {
        this.activity = myBookListActivity;
    }

    @Override
    public final void onClick(View view) {
        MyBookListActivity.accessOnSortButtonClick(this.activity, view);
    }
}
