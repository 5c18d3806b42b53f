package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Dialog fragment showing wait screen.
 */
public class WaitDialogFragment
        extends DialogFragment
{
    /**
     * Show wait dialog.
     * @param activity
     */
    public void showWait(FragmentActivity activity)
    {
        // Not cancelable by default.
        showWaitDialog(activity, false);
    }
    
    /**
     * Show wait dialog.
     * @param activity
     * @param isCancelable whether the dialog can be canceled
     */
    public void showWaitDialog(FragmentActivity activity, boolean isCancelable)
    {
        setCancelable(isCancelable);
        // Added under the tag "wait_dialog" through the activity's support fragment manager.
        show(activity.getSupportFragmentManager(), "wait_dialog");
    }
    
    /**
     * Creates the wait dialog.
     * @param savedInstanceState state saved when reactivating
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Passes the hosting activity, so WaitDialog's Activity cast holds.
        return new WaitDialog(getActivity());
    }
}
