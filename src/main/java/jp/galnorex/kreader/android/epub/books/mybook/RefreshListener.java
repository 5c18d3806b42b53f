/*
 * Swipe-to-refresh listener bound to one MyBookListActivity; each refresh gesture reported by the
 * SwipeRefreshLayout calls the static MyBookListActivity.reload with that instance.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final MyBookListActivity activity;

    public RefreshListener(MyBookListActivity myBookListActivity) {
        this.activity = myBookListActivity;
    }

    @Override // androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
    public final void onRefresh() {
        MyBookListActivity.reload(this.activity);
    }
}
