package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

/**
 * Tied to one activity instance. Every click is relayed to accessOnEditButtonClick with the view.
 */
public final class ActivityClickListener implements View.OnClickListener {
    public final MyBookListActivity activity;

    public ActivityClickListener(MyBookListActivity myBookListActivity) {
        this.activity = myBookListActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MyBookListActivity.accessOnEditButtonClick(this.activity, view);
    }
}
