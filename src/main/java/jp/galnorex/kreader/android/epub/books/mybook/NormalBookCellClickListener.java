/*
 * Click listener bound to one NormalBookCell; each click goes to the static handleCoverClick,
 * which opens the book menu for that cell's bound node.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

public final class NormalBookCellClickListener implements View.OnClickListener {
    public final NormalBookCell cell;

    @Override
    public final void onClick(View view) {
        NormalBookCell.handleCoverClick(this.cell, view);
    }

    public NormalBookCellClickListener(NormalBookCell normalBookCell) {
        this.cell = normalBookCell;
    }
}
