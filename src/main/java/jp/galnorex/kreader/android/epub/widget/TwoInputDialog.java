/*
 * Centered dialog that collects two text fields and hands both strings to InputCallback when OK is
 * tapped. The constructor inflates the layout, finds the fields and attaches click listener
 * objects built with this dialog. The static onConfirmClick and onCancelClick route into the
 * private handlers. Cancel dismisses the dialog itself, while confirm leaves it open, so the
 * callback decides when to close it.
 */
package jp.galnorex.kreader.android.epub.widget;

import app.dialog.TwoInputConfirmClickListener;
import app.dialog.WidgetClickDelegate;
import jp.galnorex.kreader.android.epub.R;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class TwoInputDialog extends Dialog {

    private final EditText firstInput;
    private final EditText secondInput;
    private final TextView titleView;
    private final TextView messageView;
    /**
     * Must be set before OK is tapped, because confirm calls it without a null check; cancel works
     * without it.
     */
    private InputCallback listener;

    public TwoInputDialog(@NonNull Context context) {
        super(context);

        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }

        // 提供したレイアウトを独自処理
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View parent = inflater.inflate(R.layout.view_two_input_dialog, null, false);

        addContentView(parent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(parent);
        // A back press or an outside tap also closes the dialog, and no callback runs.
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        titleView = parent.findViewById(R.id.title_text);
        messageView = parent.findViewById(R.id.message_text);
        firstInput = parent.findViewById(R.id.first_input);
        secondInput = parent.findViewById(R.id.second_input);
        // OK is the layout's first button and cancel is the second, the reverse of PromptDialog's
        // order.
        TextView okButton = parent.findViewById(R.id.first_button);
        TextView cancelButton = parent.findViewById(R.id.second_button);

        okButton.setOnClickListener(new TwoInputConfirmClickListener(this));
        cancelButton.setOnClickListener(new WidgetClickDelegate(this));
    }

    public static void onConfirmClick(TwoInputDialog dialog, View view) {
        dialog.confirm(view);
    }

    public static void onCancelClick(TwoInputDialog dialog, View view) {
        dialog.dismissDialog(view);
    }

    private void dismissDialog(View v) {
        dismiss();
    }

    private void confirm(View v) {
        // Both values are passed on as typed, empty or not, with no checks before the callback.
        String first = firstInput.getText().toString();
        String second = secondInput.getText().toString();
        listener.onConfirm(first, second);
    }

    public void setFirstHint(int resId) {
        firstInput.setHint(resId);
    }

    public void setSecondHint(int resId) {
        secondInput.setHint(resId);
    }

    @Override
    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setMessage(int resId) {
        messageView.setText(resId);
    }

    public void setListener(InputCallback callback) {
        listener = callback;
    }

    public interface InputCallback {
        void onConfirm(String inputFirst, String inputSecond);
    }

}
