/*
 * Holds a SetExportCallback and routes each click to the static
 * SetExportCallback.dispatchCancelClick with that owner and the clicked view.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.view.View;

public final class TransportClickListener implements View.OnClickListener {

    public final SetExportCallback owner;

    public TransportClickListener(SetExportCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        SetExportCallback.dispatchCancelClick(this.owner, v);
    }
}
