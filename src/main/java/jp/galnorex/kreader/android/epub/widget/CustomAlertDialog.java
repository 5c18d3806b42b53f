package jp.galnorex.kreader.android.epub.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.dialog.AlertExtraClickListener;
import app.dialog.AlertNegativeClickListener;
import app.dialog.AlertNeutralClickListener;
import app.dialog.AlertPositiveClickListener;

import jp.galnorex.kreader.android.epub.R;

/**
 * The app's alert with a title, a message and up to four buttons (positive, negative, neutral
 * and an extra one), each shown only when set visible. Made only through its Builder.
 */
public class CustomAlertDialog extends Dialog {

    private CustomAlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final CustomAlertDialog dialog;
        private final View contentView;
        private final TextView titleView;
        private final TextView messageView;
        private final TextView positiveButton;
        private final TextView negativeButton;
        private final TextView neutralButton;
        private final TextView extraButton;

        private View.OnClickListener positiveListener;
        private View.OnClickListener negativeListener;
        private View.OnClickListener neutralListener;
        private View.OnClickListener extraListener;

        public Builder(Context context) {
            dialog = new CustomAlertDialog(context);
            contentView = LayoutInflater.from(context).inflate(R.layout.custom_alert_dialog, null, false);
            titleView = contentView.findViewById(R.id.alert_title);
            messageView = contentView.findViewById(R.id.alert_message);
            positiveButton = contentView.findViewById(R.id.alert_positive);
            negativeButton = contentView.findViewById(R.id.alert_negative);
            neutralButton = contentView.findViewById(R.id.alert_neutral);
            extraButton = contentView.findViewById(R.id.alert_extra);
        }

        /**
         * Each click closes the dialog first, then runs the listener set for that button, if any.
         */
        public static void onPositiveClick(Builder builder, View view) {
            builder.dispatch(builder.positiveListener, view);
        }

        public static void onNegativeClick(Builder builder, View view) {
            builder.dispatch(builder.negativeListener, view);
        }

        public static void onNeutralClick(Builder builder, View view) {
            builder.dispatch(builder.neutralListener, view);
        }

        public static void onExtraClick(Builder builder, View view) {
            builder.dispatch(builder.extraListener, view);
        }

        private void dispatch(View.OnClickListener listener, View view) {
            dialog.dismiss();
            if (listener != null) {
                listener.onClick(view);
            }
        }

        private static void show(TextView view, boolean visible, int textId) {
            view.setText(textId);
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        public Builder setTitleText(boolean visible, int textId) {
            show(titleView, visible, textId);
            return this;
        }

        public Builder setTitleText(String text) {
            titleView.setText(text);
            titleView.setVisibility(View.VISIBLE);
            return this;
        }

        public Builder setMessage(int textId) {
            messageView.setText(textId);
            return this;
        }

        public Builder setMessage(String text) {
            messageView.setText(text);
            return this;
        }

        public Builder setMessageVisible(boolean visible) {
            messageView.setVisibility(visible ? View.VISIBLE : View.GONE);
            return this;
        }

        public Builder setPositiveText(boolean visible, int textId) {
            show(positiveButton, visible, textId);
            return this;
        }

        public Builder setNegativeText(boolean visible, int textId) {
            show(negativeButton, visible, textId);
            return this;
        }

        public Builder setNeutralText(boolean visible, int textId) {
            show(neutralButton, visible, textId);
            return this;
        }

        public Builder setExtraText(boolean visible, int textId) {
            show(extraButton, visible, textId);
            return this;
        }

        public Builder setNeutralVisible(boolean visible) {
            neutralButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            return this;
        }

        /**
         * Gravity of the negative button's text (Gravity constants, 5 = right).
         */
        public Builder setNegativeGravity(int gravity) {
            negativeButton.setGravity(gravity | Gravity.CENTER_VERTICAL);
            return this;
        }

        public Builder setPositiveListener(View.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeListener(View.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        public Builder setNeutralListener(View.OnClickListener listener) {
            neutralListener = listener;
            return this;
        }

        public Builder setExtraListener(View.OnClickListener listener) {
            extraListener = listener;
            return this;
        }

        public Builder setPositiveButton(boolean visible, int textId, View.OnClickListener listener) {
            setPositiveText(visible, textId);
            return setPositiveListener(listener);
        }

        public Builder setNegativeButton(boolean visible, int textId, View.OnClickListener listener) {
            setNegativeText(visible, textId);
            return setNegativeListener(listener);
        }

        public Builder setNeutralButton(boolean visible, int textId, View.OnClickListener listener) {
            setNeutralText(visible, textId);
            return setNeutralListener(listener);
        }

        public CustomAlertDialog create() {
            positiveButton.setOnClickListener(new AlertPositiveClickListener(this));
            negativeButton.setOnClickListener(new AlertNegativeClickListener(this));
            neutralButton.setOnClickListener(new AlertNeutralClickListener(this));
            extraButton.setOnClickListener(new AlertExtraClickListener(this));
            dialog.setContentView(contentView);
            return dialog;
        }
    }
}
