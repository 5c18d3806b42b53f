package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

/**
 * Forwards clicks to accessOnFilterButtonClick on the captured activity, together with the clicked view.
 */
public final class ActivityFilterClickListener implements View.OnClickListener {
    public final MyBookListActivity activity;

    public ActivityFilterClickListener(MyBookListActivity myBookListActivity) {
        this.activity = myBookListActivity;
    }

    @Override
    public final void onClick(View view) {
        MyBookListActivity.accessOnFilterButtonClick(this.activity, view);
    }
}
