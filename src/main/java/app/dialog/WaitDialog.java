package app.dialog;

import jp.galnorex.kreader.android.epub.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

/**
 * Dialog showing a wait screen.
 */
public class WaitDialog extends Dialog
{
    /**
     * Must be an Activity. show() and dismiss() cast it without checking, so any other Context
     * throws ClassCastException there.
     */
    Context context;
    
    /**
     * Constructor.
     */
    public WaitDialog(Context context)
    {
        super(context, R.style.no_background_dialog);
        this.context = context;
        setContentView(R.layout.wait_dialog);
    }
    
    /**
     * Constructor.
     * @param context
     * @param messageId a resource id of wait message
     */
    public WaitDialog(Context context, int messageId)
    {
        // Each constructor uses its own style: plain wait, message, or light message dialog.
        super(context, R.style.prepare_dlg);
        this.context = context;
        setContentView(R.layout.wait_dialog_with_message);
        ((TextView) findViewById(R.id.wait_message)).setText(messageId);
    }
    
    /**
     * Constructor.
     * @param context
     * @param messageId a resource id of wait message
     * @param isVertical whether to use the vertical layout
     */
    public WaitDialog(Context context, int messageId, boolean isVertical)
    {
        super(context, R.style.light_wait_dialog);
        this.context = context;
        
        if (isVertical)
            setContentView(R.layout.vl_wait_dialog_with_message);
        else
            setContentView(R.layout.wait_dialog_with_message);
        
        ((TextView) findViewById(R.id.wait_message)).setText(messageId);
    }
    
    /**
     * Skips dismissing once the activity is finishing. An IllegalArgumentException, which dismiss
     * can throw once the window is detached, is ignored.
     */
    @Override
    public void dismiss()
    {
        // Does nothing while the activity is finishing.
        try
        {
            if (!((Activity) context).isFinishing())
                super.dismiss();
        }
        catch (IllegalArgumentException e)
        {
        }
    }
    
    /**
     * Skips showing once the activity is finishing. An IllegalArgumentException is ignored here
     * too.
     */
    @Override
    public void show()
    {
        // Does nothing while the activity is finishing.
        try
        {
            if (!((Activity) context).isFinishing())
                super.show();
        }
        catch (IllegalArgumentException e)
        {
        }
    }
}
