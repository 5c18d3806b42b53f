/*
 * Click listener that binds a BookListBase and one MyBookListData entry, passing both with the
 * clicked view to BookListBase.handleFilterClick.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

public final class MyBookTileClickListener implements View.OnClickListener {

    public final BookListBase controller;
    public final MyBookListData item;

    public MyBookTileClickListener(BookListBase controller, MyBookListData item) {
        this.controller = controller;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        BookListBase.handleFilterClick(controller, item, view);
    }
}
