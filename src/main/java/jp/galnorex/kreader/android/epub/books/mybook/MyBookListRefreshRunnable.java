/*
 * Runs the static MyBookListActivity.reloadList on the activity captured at construction, so the
 * call can be posted or scheduled as a Runnable.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

public final class MyBookListRefreshRunnable implements Runnable {
    public final MyBookListActivity activity;

    public MyBookListRefreshRunnable(MyBookListActivity executor) {
        this.activity = executor;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MyBookListActivity.reloadList(this.activity);
    }
}
