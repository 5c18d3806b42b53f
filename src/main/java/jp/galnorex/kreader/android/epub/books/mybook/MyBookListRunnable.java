/*
 * Runnable tied to one activity; each run calls MyBookListActivity.relayPause with that activity.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

public final class MyBookListRunnable implements Runnable {
    public final MyBookListActivity activity;

    @Override
    public final void run() {
        MyBookListActivity.relayPause(this.activity);
    }

    public MyBookListRunnable(MyBookListActivity myBookListActivity) {
        this.activity = myBookListActivity;
    }
}
