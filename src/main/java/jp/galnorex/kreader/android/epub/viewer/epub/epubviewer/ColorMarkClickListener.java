/*
 * Handles the popup's color button: it sets the activity's flag, then opens a text chooser for the
 * popup's selected text with request code 17.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import android.view.View;

import jp.galnorex.kreader.android.epub.support.ShareIntentHelper;

class ColorMarkClickListener implements View.OnClickListener
{
    final MarkPopupCallback popup;

    ColorMarkClickListener(MarkPopupCallback popup)
    {
        this.popup = popup;
    }

    public void onClick(View v)
    {
        this.popup.activity.flag = true;
        ShareIntentHelper.showTextChooser(this.popup.activity, this.popup.selectedText, 17);
    }
}
