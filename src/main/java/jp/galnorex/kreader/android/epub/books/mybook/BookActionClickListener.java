/*
 * Binds a BaseBookView and one BookTreeNode at construction. Each click calls
 * BaseBookView.dispatchBookClick with that owner, that node and the clicked view.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

public final class BookActionClickListener implements View.OnClickListener {
    public final BaseBookView owner;
    public final BookTreeNode item;

    public BookActionClickListener(BaseBookView baseBookView, BookTreeNode bookTreeNode) {
        this.owner = baseBookView;
        this.item = bookTreeNode;
    }

    @Override
    public final void onClick(View view) {
        BaseBookView.dispatchBookClick(this.owner, this.item, view);
    }
}
