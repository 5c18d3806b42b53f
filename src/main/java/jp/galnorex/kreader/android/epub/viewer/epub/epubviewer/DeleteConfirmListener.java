/*
 * Confirms a delete by removing the mark from the activity's highlight store and then passing its
 * id to PageViewActivity.ArgsCallbackHolder.dispatch.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

class DeleteConfirmListener implements DialogInterface.OnClickListener
{
    final DeleteClickListener deleteListener;

    DeleteConfirmListener(DeleteClickListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        // The mark leaves the store before anyone is notified, so dispatch runs after the removal.
        this.deleteListener.popup.activity.highlightStore.remove(this.deleteListener.popup.markId);

        // The single id is wrapped in a list only to get a String array of length one for
        // dispatch.
        List markIds = new ArrayList();
        markIds.add(this.deleteListener.popup.markId);
        PageViewActivity.ArgsCallbackHolder.dispatch((String[]) markIds.toArray(new String[markIds.size()]));
    }
}
