/*
 * Runnable that holds an activity and a SortOrder fixed at construction and, when run, passes both
 * to MyBookListActivity.relayLoaderResult.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

public final class MyBookListRefreshRunnable2 implements Runnable {

    public final MyBookListActivity activity;
    public final BookListBase.SortOrder item;

    public MyBookListRefreshRunnable2(MyBookListActivity activity, BookListBase.SortOrder item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
    	jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity.relayLoaderResult(activity, item);
    }
}
