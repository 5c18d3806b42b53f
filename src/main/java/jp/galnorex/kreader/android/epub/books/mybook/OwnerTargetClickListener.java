/*
 * Captures a BookListItemView3, a BookInfoSource and a BookTreeNode at construction. Each click
 * passes all three, plus the clicked view, to BookListItemView3.onEditClick, so one listener
 * instance serves one source and node pair.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;
import app.bookshelf.ui.BookInfoSource;

public final class OwnerTargetClickListener implements View.OnClickListener {
    public final BookListItemView3 owner;
    public final BookInfoSource target;
    public final BookTreeNode item;

    public OwnerTargetClickListener(BookListItemView3 bookListItemView3, BookInfoSource target, BookTreeNode bookTreeNode) {
        this.owner = bookListItemView3;
        this.target = target;
        this.item = bookTreeNode;
    }

    @Override
    public final void onClick(View view) {
        BookListItemView3.onEditClick(this.owner, this.target, this.item, view);
    }
}
