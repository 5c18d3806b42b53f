/*
 * Runs the static MyBookListActivity.relayNavigate on the activity captured at construction, so
 * the call can be posted as a Runnable.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

public final class MyBookListReloadRunnable implements Runnable {
    public final MyBookListActivity activity;

    public MyBookListReloadRunnable(MyBookListActivity executor) {
        this.activity = executor;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MyBookListActivity.relayNavigate(this.activity);
    }
}
