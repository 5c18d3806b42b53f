/*
 * Answers the swipe-to-refresh gesture by calling the activity's static refresh-done handler; the
 * callback carries no arguments, so only the activity is passed.
 */
package ui.additionalbook.listeners;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;

public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final AdditionalBookListActivity activity;

    public RefreshListener(AdditionalBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        AdditionalBookListActivity.invokeOnRefreshDone(this.activity);
    }
}
