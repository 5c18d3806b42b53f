/*
 * Sends each click to RadioClickListener.onDeleteClick with the RadioClickListener captured at
 * construction and the view that was clicked.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

public final class SelectionClickListener implements View.OnClickListener {
    public final RadioClickListener owner;

    public SelectionClickListener(RadioClickListener radioClickListener) {
        this.owner = radioClickListener;
    }

    @Override
    public final void onClick(View view) {
        RadioClickListener.onDeleteClick(this.owner, view);
    }
}
