package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

/**
 * Tied to one activity instance. onResetClick receives the clicked view.
 */
public final class ActivityInfoClickListener implements View.OnClickListener {
    public final MyBookListActivity activity;

    public ActivityInfoClickListener(MyBookListActivity myBookListActivity) {
        this.activity = myBookListActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MyBookListActivity.onResetClick(this.activity, view);
    }
}
