/*
 * Click listener bound to one MyBookListItemView; each click goes to
 * MyBookListItemView.handleCoverClick, which opens the book menu for that row's tree in TILE_COVER
 * style.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

public final class MyBookListCoverClickListener implements android.view.View.OnClickListener {

    public final MyBookListItemView itemView;

    public MyBookListCoverClickListener(MyBookListItemView itemView) {
        this.itemView = itemView;
    }

    @Override
    public final void onClick(View view) {
        MyBookListItemView.handleCoverClick(itemView, view);
    }
}
