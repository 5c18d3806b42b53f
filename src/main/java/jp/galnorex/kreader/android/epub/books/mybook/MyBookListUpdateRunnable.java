/*
 * Runs the static MyBookListActivity.handleListRefresh on the activity captured at construction,
 * so the call can be queued as a Runnable.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

public final class MyBookListUpdateRunnable implements Runnable {
    public final MyBookListActivity activity;

    public MyBookListUpdateRunnable(MyBookListActivity executor) {
        this.activity = executor;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MyBookListActivity.handleListRefresh(this.activity);
    }
}
