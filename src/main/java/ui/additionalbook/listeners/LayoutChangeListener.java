/*
 * Forwards each layout change of the view to the activity's static tag-view layout handler,
 * passing all nine bounds arguments in the order the framework supplies them.
 */
package ui.additionalbook.listeners;

import android.view.View;

import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final AdditionalBookListActivity activity;

    public LayoutChangeListener(AdditionalBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        AdditionalBookListActivity.invokeLayoutTagViews(this.activity, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
    }
}
