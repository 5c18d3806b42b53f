package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

/**
 * Forwards clicks to accessOnSearchButtonClick on the captured activity, together with the clicked view.
 */
public final class ActivityViewClickListener2 implements View.OnClickListener {
    public final MyBookListActivity activity;

    public ActivityViewClickListener2(MyBookListActivity myBookListActivity) {
        this.activity = myBookListActivity;
    }

    @Override
    public final void onClick(View view) {
        MyBookListActivity.accessOnSearchButtonClick(this.activity, view);
    }
}
