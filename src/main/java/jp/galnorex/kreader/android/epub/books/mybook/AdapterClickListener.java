/*
 * Click listener bound to one BookListItemView; every click passes that view and the clicked View
 * to the static BookListItemView.onRefreshClick.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

public final class AdapterClickListener implements View.OnClickListener {
    public final BookListItemView owner;

    public AdapterClickListener(BookListItemView bookListItemView) {
        this.owner = bookListItemView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        BookListItemView.onRefreshClick(this.owner, view);
    }
}
