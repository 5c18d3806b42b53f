/*
 * Handles the popup's copy and share buttons: it closes the popup, looks up the mark by id in the
 * activity's highlight store, and passes the mark's text and the popup's extras map to shareToSns.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import android.view.View;

import app.books.api.Annotation;

import jp.galnorex.kreader.android.epub.support.KReaderLog;

class CopyMarkClickListener implements View.OnClickListener
{
    final MarkPopupCallback popup;

    CopyMarkClickListener(MarkPopupCallback popup)
    {
        this.popup = popup;
    }

    public void onClick(View v)
    {
        this.popup.activity.popupWindow.dismiss();
        Annotation mark = this.popup.activity.highlightStore.findItem(this.popup.markId);
        // If the store holds no mark for this id, only the popup closes and nothing is shared.
        if (mark != null)
        {
            // Logs the text length, the text and the CFI only when logging is enabled.
            if (KReaderLog.enabled) KReaderLog.debug("mark str(" + mark.getText().length() + "):" + mark.getText() + " ;epubcfi:" + this.popup.epubCfi);
            this.popup.activity.shareToSns(mark.getText(), this.popup.extras);
        }
    }
}
