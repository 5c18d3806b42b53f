/*
 * Runnable that holds a controller and a SortOrder and applies them through
 * BookListBase.setDisplayMode only when run.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

public final class MyBookShelfRunnable implements Runnable {

    public final BookListBase controller;
    public final BookListBase.SortOrder item;

    public MyBookShelfRunnable(BookListBase controller, BookListBase.SortOrder item) {
        this.controller = controller;
        this.item = item;
    }

    @Override
    public final void run() {
        BookListBase.setDisplayMode(controller, item);
    }
}
