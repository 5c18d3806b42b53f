/*
 * Click listener that captures an item view, a book item and its tree node at construction; each
 * click forwards all three, plus the clicked View, to BookListItemView.onEditClick.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;
import app.bookshelf.ui.BookInfoSource;

public final class RowClickListener implements View.OnClickListener {
    public final BookInfoSource item;
    public final BookTreeNode row;
    public final BookListItemView owner;

    public RowClickListener(BookListItemView bookListItemView, BookInfoSource bookItem, BookTreeNode bookTreeNode) {
        this.owner = bookListItemView;
        this.item = bookItem;
        this.row = bookTreeNode;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        BookListItemView.onEditClick(this.owner, this.item, this.row, view);
    }
}
