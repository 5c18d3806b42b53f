/*
 * Runnable that holds one list and one bookshelf item. When run, it calls
 * BookListBase.notifyEntryRemoved with them, so the removal notice can be posted and delivered
 * later.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem;

public final class BookShelfRefreshRunnable implements Runnable {
    public final BookListBase bookList;
    public final BookshelfItem bookshelfItem;

    public BookShelfRefreshRunnable(BookListBase bookListBase, BookshelfItem bookshelfItem) {
        this.bookList = bookListBase;
        this.bookshelfItem = bookshelfItem;
    }

    @Override
    public final void run() {
        BookListBase.notifyEntryRemoved(this.bookList, this.bookshelfItem);
    }
}
