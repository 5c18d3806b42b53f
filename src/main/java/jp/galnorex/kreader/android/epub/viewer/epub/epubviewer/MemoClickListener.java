/*
 * Handles the popup's memo button: it closes the popup and, when the mark still exists, opens
 * MemoActivity with that mark.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import android.content.Intent;
import android.view.View;

import app.books.api.Annotation;

class MemoClickListener implements View.OnClickListener
{
    final MarkPopupCallback popup;

    MemoClickListener(MarkPopupCallback popup)
    {
        this.popup = popup;
    }

    public void onClick(View v)
    {
        this.popup.activity.popupWindow.dismiss();
        Annotation mark = this.popup.activity.highlightStore.findItem(this.popup.markId);
        if (mark != null)
        {
            Intent intent = new Intent(this.popup.activity.getApplicationContext(), MemoActivity.class);
            // The whole Annotation is passed under "mark", and the result comes back to the
            // activity with request code 16.
            intent.putExtra("mark", mark);
            this.popup.activity.startActivityForResult(intent, 16);
        }
    }
}
