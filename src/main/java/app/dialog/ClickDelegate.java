/*
 * Adapts a view click into a call to the static
 * CheckboxDialog.CheckboxDialogBuilder.bridgePositiveClick, passing the builder given at
 * construction and the clicked view.
 */
package app.dialog;

import android.view.View;

public final class ClickDelegate
        implements View.OnClickListener
{
    public final CheckboxDialog.CheckboxDialogBuilder handler;
    
    
    public ClickDelegate(CheckboxDialog.CheckboxDialogBuilder handler)
    {
        this.handler = handler;
    }
    
    @Override
    public final void onClick(View v)
    {
        CheckboxDialog.CheckboxDialogBuilder.bridgePositiveClick(handler, v);
    }
}
