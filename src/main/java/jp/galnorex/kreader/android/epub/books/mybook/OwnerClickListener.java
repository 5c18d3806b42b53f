/*
 * Sends each click to BookListItemView3.onRootClick with the BookListItemView3 captured at
 * construction and the view that was clicked.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

public final class OwnerClickListener implements View.OnClickListener {
    public final BookListItemView3 owner;

    public OwnerClickListener(BookListItemView3 bookListItemView3) {
        this.owner = bookListItemView3;
    }

    @Override
    public final void onClick(View view) {
        BookListItemView3.onRootClick(this.owner, view);
    }
}
