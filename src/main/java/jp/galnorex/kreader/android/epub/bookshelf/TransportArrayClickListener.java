/*
 * Holds a SetExportCallback and a string array given at construction, and on each click passes
 * both, with the clicked view, to SetExportCallback.dispatchConfirmClick.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.view.View;

public final class TransportArrayClickListener implements View.OnClickListener {

    public final SetExportCallback owner;
    public final String[] options;

    public TransportArrayClickListener(SetExportCallback owner, String[] options) {
        this.owner = owner;
        this.options = options;
    }

    @Override
    public final void onClick(View v) {
        SetExportCallback.dispatchConfirmClick(this.owner, this.options, v);
    }
}
