/*
 * Click callback bound to one sticky series cell; each click hands that cell and the clicked view
 * to StickySeriesBookListCell.onOpenTitle.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

public final class StickySeriesClickListener implements View.OnClickListener {
    public final StickySeriesBookListCell cell;

    public StickySeriesClickListener(StickySeriesBookListCell cell) {
        this.cell = cell;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        StickySeriesBookListCell.onOpenTitle(this.cell, view);
    }
}
