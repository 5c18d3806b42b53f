/*
 * Click listener that captures an item view, a book and that book's tree node at construction,
 * then passes all three plus the clicked view to BookListItemView4.forwardEditClick on each click.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

import app.bookshelf.ui.BookInfoSource;

public final class BookItemClickListener3 implements View.OnClickListener {
    public final BookInfoSource book;
    public final BookTreeNode item;
    public final BookListItemView4 owner;

    @Override
    public final void onClick(View view) {
        BookListItemView4.forwardEditClick(this.owner, this.book, this.item, view);
    }

    public BookItemClickListener3(BookListItemView4 bookListItemView4, BookInfoSource book, BookTreeNode bookTreeNode) {
        this.owner = bookListItemView4;
        this.book = book;
        this.item = bookTreeNode;
    }
}
