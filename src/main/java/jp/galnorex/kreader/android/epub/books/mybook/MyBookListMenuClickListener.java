/*
 * Routes clicks to the static MyBookListActivity.dispatchViewClick. It passes the activity
 * captured at construction together with the view that was clicked.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

public final class MyBookListMenuClickListener implements View.OnClickListener {
    public final MyBookListActivity activity;

    public MyBookListMenuClickListener(MyBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        MyBookListActivity.dispatchViewClick(this.activity, v);
    }
}
