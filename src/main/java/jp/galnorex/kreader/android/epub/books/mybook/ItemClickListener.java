/*
 * Click listener that captures the owning view and one book item at construction; each click
 * passes both, plus the clicked View, to BookListItemView.onOpenClick.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;
import app.bookshelf.ui.BookInfoSource;

public final class ItemClickListener implements View.OnClickListener {
    public final BookInfoSource item;
    public final BookListItemView owner;

    public ItemClickListener(BookListItemView bookListItemView, BookInfoSource bookItem) {
        this.owner = bookListItemView;
        this.item = bookItem;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        BookListItemView.onOpenClick(this.owner, this.item, view);
    }
}
