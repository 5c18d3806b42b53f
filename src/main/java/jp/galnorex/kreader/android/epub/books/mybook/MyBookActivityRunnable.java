/*
 * Captures one list activity so that running this later calls MyBookListActivity.runPendingTask on
 * that same activity instance.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

public final class MyBookActivityRunnable implements Runnable {
    public final MyBookListActivity activity;

    public MyBookActivityRunnable(MyBookListActivity activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MyBookListActivity.runPendingTask(this.activity);
    }
}
