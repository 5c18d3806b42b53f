/*
 * Shows a centered confirm dialog built from the dialog_confirm layout, with a cancel button and
 * an OK button. Each button's listener calls a static handle method, which runs the matching
 * ConfirmCallback method if one is set and then dismisses the dialog. The back key and touches
 * outside the dialog close it without reaching the callback.
 */
package app.dialog;

import jp.galnorex.kreader.android.epub.R;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class ConfirmDialog extends Dialog {

    /**
     * Null until setCallback is called; while it is null, both buttons just dismiss the dialog.
     */
    private ConfirmCallback callback = null;

    public ConfirmDialog(Context context) {
        super(context);
        //get a handle of the Window
        Window window = getWindow();
        if (window != null) {
            //Center the dialog
            window.setGravity(Gravity.CENTER);
        }

        //set content
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_confirm, null, false);
        setContentView(view);

        setCancelable(true);

        //You can click outside the popup and it will be dismissed
        setCanceledOnTouchOutside(true);

        TextView cancelButton = (TextView) view.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new ConfirmCancelListener(this));

        TextView okButton = (TextView) view.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new ConfirmOkListener(this));
    }

    public static void handlePositiveClick(ConfirmDialog dialog, View view) {
        dialog.notifyPositive(view);
    }

    public static void handleNegativeClick(ConfirmDialog dialog, View view) {
        dialog.notifyNegative(view);
    }

    /**
     * Calls onNegative before dismiss, so the callback runs while the dialog is still showing; an
     * exception thrown by the callback would skip the dismiss. notifyPositive follows the same
     * order.
     */
    private void notifyNegative(View v) {
        if (callback == null) {
            dismiss();
            return;
        }

        callback.onNegative();
        dismiss();
    }

    private void notifyPositive(View v) {
        if (callback == null) {
            dismiss();
            return;
        }

        callback.onPositive();
        dismiss();
    }

    public void setCallback(ConfirmCallback callback) {
        this.callback = callback;
    }

    public interface ConfirmCallback {

        void onPositive();

        void onNegative();
    }
}
