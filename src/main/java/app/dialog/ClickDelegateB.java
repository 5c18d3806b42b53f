/*
 * Forwards each click to CheckboxDialog.CheckboxDialogBuilder.bridgeNegativeClick with the held
 * builder and the clicked view, as the negative-button counterpart of ClickDelegate.
 */
package app.dialog;

import android.view.View;

public final class ClickDelegateB
        implements View.OnClickListener
{
    public final CheckboxDialog.CheckboxDialogBuilder handler;
    
    
    public ClickDelegateB(CheckboxDialog.CheckboxDialogBuilder handler)
    {
        this.handler = handler;
    }
    
    
    @Override
    public final void onClick(View v)
    {
        CheckboxDialog.CheckboxDialogBuilder.bridgeNegativeClick(handler, v);
    }
}
