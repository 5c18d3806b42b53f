/*
 * Forwards each layout change of the view it is registered on to MyBookListActivity.applyLayout,
 * passing the captured activity, that view, and the new and old bounds unchanged.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

public final class ActivityLayoutChangeListener implements View.OnLayoutChangeListener {
    public final MyBookListActivity activity;

    public ActivityLayoutChangeListener(MyBookListActivity myBookListActivity) {
        this.activity = myBookListActivity;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        MyBookListActivity.applyLayout(this.activity, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
    }
}
