/*
 * Runnable that calls MyBookListActivity.refreshBookList for the captured activity, so the refresh
 * can be posted and run later.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

public final class BookListRunnable implements Runnable {
    public final MyBookListActivity activity;

    public BookListRunnable(MyBookListActivity myBookListActivity) {
        this.activity = myBookListActivity;
    }

    @Override
    public final void run() {
        MyBookListActivity.refreshBookList(this.activity);
    }
}
