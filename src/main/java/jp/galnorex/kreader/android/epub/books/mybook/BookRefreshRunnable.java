/*
 * Runnable that holds one list and one bookshelf item. When run, it calls
 * BookListBase.notifyEntryAdded with them, so the notice can be posted and delivered later.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem;

public final class BookRefreshRunnable implements Runnable {
    public final BookListBase bookList;
    public final BookshelfItem bookshelfItem;

    public BookRefreshRunnable(BookListBase bookListBase, BookshelfItem bookshelfItem) {
        this.bookList = bookListBase;
        this.bookshelfItem = bookshelfItem;
    }

    @Override
    public final void run() {
        BookListBase.notifyEntryAdded(this.bookList, this.bookshelfItem);
    }
}
