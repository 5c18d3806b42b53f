/*
 * Builds a dialog whose layout is inflated once in the Builder constructor. The setters change
 * text, visibility and stored listeners in any order, and create() wires the four buttons and the
 * cancel rules and returns the dialog. A button click reaches the private notify methods through
 * the static onXClick entry points, which take the Builder explicitly. Each notify method
 * dismisses the dialog first and then calls the listener stored for that button. Any button left
 * visible must get a listener, because the notify methods call it without a null check.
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

import androidx.annotation.NonNull;

import app.dialog.AlertExtraClickListener;
import app.dialog.AlertNegativeClickListener;
import app.dialog.AlertNeutralClickListener;
import app.dialog.AlertPositiveClickListener;

/**
 * Dialog built through Builder from a layout with a title, a message and four buttons: positive,
 * negative, neutral and extra.
 */
public class CustomAlertDialog extends Dialog {

    /**
     * Takes the context's default dialog theme; the content view comes only from the Builder.
     */
    public CustomAlertDialog(@NonNull Context context) {
        super(context);
    }


    /**
     * Holds the views found in rootView and the four button listeners; setters return this so
     * calls can be chained.
     */
    public static class Builder {

        /**
         * The single dialog this Builder fills; every create() call returns this same instance and
         * wires it again.
         */
        private final CustomAlertDialog dialog;
        private final View rootView;
        private final TextView titleView;
        private final TextView messageView;
        private final TextView positiveButton;
        private final TextView negativeButton;
        private final TextView neutralButton;
        private final TextView extraButton;

        /**
         * All four stay null until a setter fills them, and each is read only when its button is
         * clicked.
         */
        private View.OnClickListener positiveListener;
        private View.OnClickListener negativeListener;
        private View.OnClickListener neutralListener;
        private View.OnClickListener extraListener;

        /**
         * The layout is inflated and attached here, but click wiring, gravity and cancel settings
         * only happen in create(), so create() must run before showing.
         */
        public Builder(Context context) {
            dialog = new CustomAlertDialog(context);
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so layout attributes on the layout's root are not
            // applied; addContentView below supplies full width and wrapped height instead.
            rootView = inflater.inflate(R.layout.view_alert_dialog, null, false);

            dialog.addContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // An id absent from the layout leaves the field null, and the setter for that view
            // would then throw.
            titleView = rootView.findViewById(R.id.open_title);
            messageView = rootView.findViewById(R.id.open_msg);
            positiveButton = rootView.findViewById(R.id.open_btn_positive);
            negativeButton = rootView.findViewById(R.id.open_btn_negative);
            neutralButton = rootView.findViewById(R.id.open_btn_neutral);
            extraButton = rootView.findViewById(R.id.open_btn_extra);
        }

        public CustomAlertDialog create() {
            Window window = dialog.getWindow();
            if (window != null) {
                // Without a window only the gravity step is skipped; the rest of create() still
                // runs.
                window.setGravity(Gravity.CENTER);
            }

            // Listeners are read at click time, so one set after create() still takes effect.
            positiveButton.setOnClickListener(new AlertPositiveClickListener(this));
            negativeButton.setOnClickListener(new AlertNegativeClickListener(this));
            neutralButton.setOnClickListener(new AlertNeutralClickListener(this));
            extraButton.setOnClickListener(new AlertExtraClickListener(this));

            // Sets the same rootView as the whole content again, so text and visibility set
            // earlier are kept.
            dialog.setContentView(rootView);
            // Back and outside taps close the dialog without calling any button listener.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        }


        /**
         * Public static so code outside this class can route a button click into the private
         * notify methods for a given Builder.
         */
        public static void onPositiveClick(Builder builder, View view) {
            builder.notifyPositive(view);
        }

        public static void onNegativeClick(Builder builder, View view) {
            builder.notifyNegative(view);
        }

        public static void onNeutralClick(Builder builder, View view) {
            builder.notifyNeutral(view);
        }

        public static void onExtraClick(Builder builder, View view) {
            builder.notifyExtra(view);
        }

        // 各リスナー
        private void notifyPositive(View v) {
            // Dismisses before the listener runs, so a listener that opens another dialog does so
            // after this one has closed; a null listener throws only after the dismiss.
            dialog.dismiss();
            positiveListener.onClick(v);
        }
        private void notifyNegative(View v) {
            dialog.dismiss();
            negativeListener.onClick(v);
        }
        private void notifyNeutral(View v) {
            dialog.dismiss();
            neutralListener.onClick(v);
        }
        private void notifyExtra(View v) {
            dialog.dismiss();
            extraListener.onClick(v);
        }

        // ここから設定用関数
        public Builder setTitleText(boolean visible, int titleTextRes) {
            // The text is set even when the title is hidden, so a later change of visibility shows
            // it.
            if (visible) {
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }
            // setText(int) looks up the resource, so an invalid id throws even when the title is
            // hidden.
            titleView.setText(titleTextRes);
            return this;
        }
        /**
         * Sets text only; visibility is left as it was.
         */
        public Builder setTitle(String title) {
            titleView.setText(title);
            return this;
        }


        /**
         * Every button follows the same pattern: visibility first, then the text, which is kept
         * while the button is hidden.
         */
        public Builder setPositiveText(boolean visible, int positiveTextRes) {
            if (visible) {
                positiveButton.setVisibility(View.VISIBLE);
            } else {
                positiveButton.setVisibility(View.GONE);
            }
            positiveButton.setText(positiveTextRes);
            return this;
        }
        public Builder setPositiveListener(View.OnClickListener listener) {
            // Replaces any earlier listener for this button.
            positiveListener = listener;
            return this;
        }
        /**
         * Same as setPositiveText plus setPositiveListener; the listener replaces any set earlier.
         */
        public Builder setPositiveButton(boolean visible, int positiveTextRes, View.OnClickListener listener) {
            if (visible) {
                positiveButton.setVisibility(View.VISIBLE);
            } else {
                positiveButton.setVisibility(View.GONE);
            }
            positiveButton.setText(positiveTextRes);
            positiveListener = listener;
            return this;
        }


        public Builder setNegativeText(boolean visible, int negativeTextRes) {
            if (visible) {
                negativeButton.setVisibility(View.VISIBLE);
            } else {
                negativeButton.setVisibility(View.GONE);
            }
            negativeButton.setText(negativeTextRes);
            return this;
        }
        /**
         * Only the negative button has a gravity setter; the value aligns the text inside that
         * button.
         */
        public Builder setNegativeGravity(int gravity) {
            negativeButton.setGravity(gravity);
            return this;
        }
        public Builder setNegativeListener(View.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }
        public Builder setNegativeButton(boolean visible, int negativeTextRes, View.OnClickListener listener) {
            if (visible) {
                negativeButton.setVisibility(View.VISIBLE);
            } else {
                negativeButton.setVisibility(View.GONE);
            }
            negativeButton.setText(negativeTextRes);
            // Replaces any listener set earlier through setNegativeListener.
            negativeListener = listener;
            return this;
        }


        /**
         * Changes only visibility; text and listener stay as set.
         */
        public Builder setNeutralVisible(boolean visible) {
            if (visible) {
                neutralButton.setVisibility(View.VISIBLE);
                return this;
            }
            neutralButton.setVisibility(View.GONE);
            return this;
        }
        /**
         * Unlike setNeutralVisible, this also sets the text, and the resource must exist even when
         * the button is hidden.
         */
        public Builder setNeutralText(boolean visible, int neutralTextRes) {
            if (visible) {
                neutralButton.setVisibility(View.VISIBLE);
            } else {
                neutralButton.setVisibility(View.GONE);
            }
            neutralButton.setText(neutralTextRes);
            return this;
        }
        public Builder setNeutralListener(View.OnClickListener listener) {
            neutralListener = listener;
            return this;
        }
        public Builder setNeutralButton(boolean visible, int neutralTextRes, View.OnClickListener listener) {
            if (visible) {
                neutralButton.setVisibility(View.VISIBLE);
            } else {
                neutralButton.setVisibility(View.GONE);
            }
            neutralButton.setText(neutralTextRes);
            // Replaces any listener set earlier through setNeutralListener.
            neutralListener = listener;
            return this;
        }

        /**
         * There is no combined setter for the extra button, so its listener must come from
         * setExtraListener.
         */
        public Builder setExtraText(boolean visible, int extraTextRes) {
            if (visible) {
                extraButton.setVisibility(View.VISIBLE);
            } else {
                extraButton.setVisibility(View.GONE);
            }
            extraButton.setText(extraTextRes);
            return this;
        }
        public Builder setExtraListener(View.OnClickListener listener) {
            // Without this, a click on a visible extra button throws after the dialog is
            // dismissed.
            extraListener = listener;
            return this;
        }

        /**
         * Does not change visibility; use setMessageVisible for that.
         */
        public Builder setMessage(int messageTextRes) {
            messageView.setText(messageTextRes);
            return this;
        }
        /**
         * The message has its own visibility setter; the title's visibility changes only through
         * setTitleText.
         */
        public Builder setMessageVisible(boolean visible) {
            if (visible) {
                messageView.setVisibility(View.VISIBLE);
                return this;
            }
            messageView.setVisibility(View.GONE);
            return this;
        }

    }
}
