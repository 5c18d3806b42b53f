/*
 * Builds a centered, cancelable dialog through a nested Builder. The Builder inflates a fixed
 * layout, lets the caller set the message from a string resource and returns the configured
 * dialog. The constructor is private, so dialogs come only from the Builder. Each Builder creates
 * one dialog and returns that same instance from every build call.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

public class CustomDialog extends Dialog {
    private CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private CustomDialog dialog;
        private View contentView;
        private TextView messageView;

        public Builder(Context context) {
            this.dialog = new CustomDialog(context, R.style.CustomDialog);
            this.contentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.view_dialog, null, false);
            // Added here so the message view can be found and filled before build; build sets the
            // same view again as the content view.
            this.dialog.addContentView(this.contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            this.messageView = (TextView) this.contentView.findViewById(R.id.dialog_message);
        }

        /**
         * Takes a string resource id, not text, and returns this Builder for chaining.
         */
        public CustomDialog.Builder setMessage(int id) {
            this.messageView.setText(id);
            return this;
        }

        public CustomDialog build() {
            Window window = this.dialog.getWindow();
            // getWindow can return null, and then the gravity is left unchanged.
            if (window != null) {
                window.setGravity(Gravity.CENTER);
            }

            this.dialog.setContentView(this.contentView);
            // Both the back press and a touch outside cancel the dialog.
            this.dialog.setCancelable(true);
            this.dialog.setCanceledOnTouchOutside(true);
            return this.dialog;
        }
    }
}
