/*
 * Forwards each click to the static TwoInputDialog.onCancelClick, together with the TwoInputDialog
 * given at construction and the clicked view.
 */
package app.dialog;

import android.view.View;

import jp.galnorex.kreader.android.epub.widget.TwoInputDialog;

public final class WidgetClickDelegate
        implements View.OnClickListener
{
    public final TwoInputDialog widget;
    
    public WidgetClickDelegate(TwoInputDialog widget)
    {
        this.widget = widget;
    }
    
    @Override
    public final void onClick(View v)
    {
        TwoInputDialog.onCancelClick(widget, v);
    }
}
