package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

/**
 * Routes a click to MyBookListActivity.invokeViewClicked with the activity captured at
 * construction and the clicked view.
 */
public final class ActivityClickListener3 implements View.OnClickListener {
    public final MyBookListActivity activity;

    public ActivityClickListener3(MyBookListActivity myBookListActivity) {
        this.activity = myBookListActivity;
    }

    @Override
    public final void onClick(View view) {
        MyBookListActivity.invokeViewClicked(this.activity, view);
    }
}
