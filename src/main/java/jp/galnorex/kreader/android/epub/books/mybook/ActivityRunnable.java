/*
 * Runnable bound to one MyBookListActivity; each run hands that instance to the static
 * refreshContent method.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

public final class ActivityRunnable implements Runnable {
    public final MyBookListActivity activity;

    public ActivityRunnable(MyBookListActivity myBookListActivity) {
        this.activity = myBookListActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Only the activity captured at construction is read; the runnable holds no other state.
        MyBookListActivity.refreshContent(this.activity);
    }
}
