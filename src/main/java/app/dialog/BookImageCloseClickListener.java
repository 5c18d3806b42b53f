/*
 * Forwards a View click to the book image sheet's static close bridge, together with the sheet
 * captured at construction and the clicked view.
 */
package app.dialog;

import android.view.View;

public final class BookImageCloseClickListener implements View.OnClickListener {
    public final jp.galnorex.kreader.android.epub.widget.BookImageSheet owner;

    public BookImageCloseClickListener(jp.galnorex.kreader.android.epub.widget.BookImageSheet obj) {
        this.owner = obj;
    }

    @Override
    public final void onClick(View view) {
        jp.galnorex.kreader.android.epub.widget.BookImageSheet.bridgeClose(owner, view);
    }
}
