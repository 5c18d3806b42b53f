/*
 * Pairs a list item view with one bookshelf item so that running this later passes both to
 * MyBookListItemView.handleTitleLines.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem;

public final class ShelfItemRunnable implements Runnable {
    public final MyBookListItemView owner;
    public final BookshelfItem item;

    public ShelfItemRunnable(MyBookListItemView owner, BookshelfItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        MyBookListItemView.handleTitleLines(this.owner, this.item);
    }
}
