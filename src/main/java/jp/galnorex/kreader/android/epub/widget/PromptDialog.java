/*
 * Centered modal dialog that asks for one line of text, with a title, a message and two buttons,
 * and reports the result through PromptCallback. After construction, setters adjust the hint,
 * title, message, button labels, password masking, length limit and preset text. Button taps go to
 * listener objects built with this dialog, and the static onConfirmClick and onCancelClick route
 * into private handlers that pass the typed text, or a cancel, to the callback. Neither handler
 * dismisses the dialog, so closing it after either button is left to the callback.
 */
package jp.galnorex.kreader.android.epub.widget;

import app.dialog.PromptCancelClickListener;
import app.dialog.PromptConfirmClickListener;
import jp.galnorex.kreader.android.epub.R;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class PromptDialog extends Dialog {

    private final EditText input;
    private final TextView titleView;
    private final TextView messageView;
    private final TextView cancelButton;
    private final TextView confirmButton;
    /**
     * Must be set before either button is tapped, because both handlers call it without a null
     * check.
     */
    private PromptCallback listener;

    public PromptDialog(@NonNull Context context) {
        super(context);

        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }

        // 提供したレイアウトを独自処理
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View parent = inflater.inflate(R.layout.view_prompt_dialog, null, false);

        addContentView(parent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(parent);
        // A back press or an outside tap closes the dialog without calling the callback.
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        titleView = parent.findViewById(R.id.title_text);
        messageView = parent.findViewById(R.id.message_text);
        input = parent.findViewById(R.id.first_input);
        cancelButton = parent.findViewById(R.id.first_button);
        confirmButton = parent.findViewById(R.id.second_button);

        // Confirm is the layout's second button and cancel is the first.
        confirmButton.setOnClickListener(new PromptConfirmClickListener(this));
        cancelButton.setOnClickListener(new PromptCancelClickListener(this));
    }

    public static void onConfirmClick(PromptDialog dialog, View view) {
        dialog.invokeConfirm(view);
    }

    public static void onCancelClick(PromptDialog dialog, View view) {
        dialog.invokeCancel(view);
    }

    private void invokeConfirm(View view) {
        // Passes the raw text, which may be empty; any trimming or validation is left to the
        // callback.
        listener.onConfirm(input.getText().toString());
    }

    private void invokeCancel(View view) {
        listener.onCancel();
    }

    public void setInputHint(int resId) {
        input.setHint(resId);
    }

    @Override
    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setMessage(int resId) {
        messageView.setText(resId);
    }

    public void setListener(PromptCallback callback) {
        listener = callback;
    }

    public void setPasswordMode() {
        // Replaces the whole input type, so the characters are masked and any other type flags on
        // the field are dropped.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    public void setMaxLength(int length) {
        // Replaces every existing filter with a single length limit, so a later call overrides the
        // earlier limit.
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });
    }

    public void setButtonTexts(int cancelText, int confirmText) {
        cancelButton.setText(cancelText);
        confirmButton.setText(confirmText);
    }

    public void setInputText(String text) {
        input.setText(text);
    }

    public interface PromptCallback {
        void onConfirm(String input);
        void onCancel();
    }
}
