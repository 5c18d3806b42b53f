/*
 * When run, passes the activity held since construction to MyBookListActivity.relayRefresh,
 * letting that refresh be handed around as a Runnable.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

public final class ListRefreshTask implements Runnable {
    public final MyBookListActivity m_activity;

    public ListRefreshTask(MyBookListActivity activity) {
        this.m_activity = activity;
    }

    @Override
    public final void run() {
        MyBookListActivity.relayRefresh(m_activity);
    }
}
