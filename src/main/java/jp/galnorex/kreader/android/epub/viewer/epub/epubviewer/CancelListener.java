/*
 * Handles the negative button of the delete-confirmation dialog that DeleteClickListener builds;
 * onClick does nothing, so the dialog closes and the mark is kept.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener
{
    final DeleteClickListener deleteListener;

    CancelListener(DeleteClickListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    public void onClick(DialogInterface dialog, int which)
    {
    }
}
