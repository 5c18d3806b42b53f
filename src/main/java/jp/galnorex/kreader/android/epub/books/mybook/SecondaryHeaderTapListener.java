/*
 * Keeps only the secondary header cell. On a click it passes the cell and the clicked view to the
 * static SecondaryHeaderBookListCell.onOpenBookList, with no node or entry.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

public final class SecondaryHeaderTapListener implements View.OnClickListener {
    public final SecondaryHeaderBookListCell cell;

    public SecondaryHeaderTapListener(SecondaryHeaderBookListCell holder) {
        this.cell = holder;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        SecondaryHeaderBookListCell.onOpenBookList(this.cell, v);
    }
}
