/*
 * Forwards a View click to the book image sheet's static confirm bridge, together with the sheet
 * captured at construction and the clicked view.
 */
package app.dialog;

import android.view.View;

public final class BookImageConfirmClickListener implements View.OnClickListener {
    public final jp.galnorex.kreader.android.epub.widget.BookImageSheet owner;

    public BookImageConfirmClickListener(jp.galnorex.kreader.android.epub.widget.BookImageSheet obj) {
        this.owner = obj;
    }

    @Override
    public final void onClick(View view) {
        jp.galnorex.kreader.android.epub.widget.BookImageSheet.bridgeConfirm(owner, view);
    }
}
