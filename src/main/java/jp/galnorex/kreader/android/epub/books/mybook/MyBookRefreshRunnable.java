/*
 * Runnable that, when run, calls BookListBase.syncSearchBarHeightFor on the controller it was
 * built with.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

public final class MyBookRefreshRunnable implements Runnable {

    public final BookListBase controller;

    public MyBookRefreshRunnable(BookListBase controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
    	BookListBase.syncSearchBarHeightFor(controller);
    }
}
