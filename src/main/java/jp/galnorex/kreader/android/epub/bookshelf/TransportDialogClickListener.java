/*
 * Dialog button listener that passes the dialog and the clicked button index to
 * ActivityTransportListener.finishOnClick.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.content.DialogInterface;

public final class TransportDialogClickListener implements android.content.DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int index) {
        ActivityTransportListener.finishOnClick(dialog, index);
    }
}
