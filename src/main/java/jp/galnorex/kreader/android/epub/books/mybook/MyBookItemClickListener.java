/*
 * Click listener that forwards each click, with the clicked view, to
 * MyBookTileView.handleCoverClick for the tile it was built with.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

public final class MyBookItemClickListener implements View.OnClickListener {

    public final MyBookTileView presenter;

    public MyBookItemClickListener(MyBookTileView presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onClick(View view) {
        MyBookTileView.handleCoverClick(presenter, view);
    }
}
