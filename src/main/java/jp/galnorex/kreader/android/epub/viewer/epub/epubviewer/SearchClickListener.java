/*
 * Handles the popup's search button: it closes the popup and shows the selected text in the
 * activity's selection view.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import android.view.View;

class SearchClickListener implements View.OnClickListener
{
    final MarkPopupCallback popup;

    SearchClickListener(MarkPopupCallback popup)
    {
        this.popup = popup;
    }

    public void onClick(View v)
    {
        this.popup.activity.popupWindow.dismiss();
        PageViewActivity.SelectionView selection = this.popup.activity.selectionView;
        // When the activity has no selection view, only the popup closes.
        if (selection != null)
        {
            this.popup.activity.selectionView.showText(this.popup.selectedText);
        }
    }
}
