/*
 * Runnable whose run calls BookListItemView3.onSpacerAdjust on the BookListItemView3 captured at
 * construction; it takes no other input.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

public final class OwnerRunnable implements Runnable {
    public final BookListItemView3 owner;

    public OwnerRunnable(BookListItemView3 bookListItemView3) {
        this.owner = bookListItemView3;
    }

    @Override
    public final void run() {
        BookListItemView3.onSpacerAdjust(this.owner);
    }
}
