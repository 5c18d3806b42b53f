/*
 * Sends each click to LagerBookCell.handleCoverClick along with the LagerBookCell captured at
 * construction and the clicked view.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

public final class ViewActionClickListener implements View.OnClickListener {
    public final LagerBookCell owner;

    public ViewActionClickListener(LagerBookCell lagerBookCell) {
        this.owner = lagerBookCell;
    }

    @Override
    public final void onClick(View view) {
        LagerBookCell.handleCoverClick(this.owner, view);
    }
}
