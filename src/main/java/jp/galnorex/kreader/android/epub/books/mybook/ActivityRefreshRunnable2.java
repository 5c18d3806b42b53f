/*
 * Runnable that calls MyBookListActivity.refreshBookList with the activity captured at
 * construction each time run is invoked.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

public final class ActivityRefreshRunnable2 implements Runnable {
    public final MyBookListActivity activity;

    public ActivityRefreshRunnable2(MyBookListActivity myBookListActivity) {
        this.activity = myBookListActivity;
    }

    @Override
    public final void run() {
        MyBookListActivity.refreshBookList(this.activity);
    }
}
