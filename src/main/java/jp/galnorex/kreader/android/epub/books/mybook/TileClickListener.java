package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

/**
 * Forwards clicks on the item's root view to MyBookItemView.dispatchTileClick for the captured
 * view.
 */
public final class TileClickListener implements View.OnClickListener {
    public final MyBookItemView itemView;

    public TileClickListener(MyBookItemView myBookItemView) {
        this.itemView = myBookItemView;
    }

    @Override
    public final void onClick(View view) {
        MyBookItemView.dispatchTileClick(this.itemView, view);
    }
}
