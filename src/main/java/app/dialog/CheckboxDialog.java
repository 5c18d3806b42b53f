/*
 * Builds a centered, cancelable dialog from one inflated layout that holds a title, a message, a
 * checkbox with its own label, and two text buttons. The builder constructor creates the dialog
 * and finds every view up front. The setters fill in text and store listeners, and create() wires
 * the widgets and returns the dialog without showing it. CheckChangeRelay routes checkbox changes
 * into bridgeCheckChanged, and the static bridge methods call the builder's private dispatchers.
 * Those dispatchers read the listener fields only when an event arrives, so a listener set after
 * create() still takes effect.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CheckboxDialog extends Dialog {
    private CheckboxDialogBuilder builder;

    public static class CheckboxDialogBuilder {
        private CompoundButton.OnCheckedChangeListener checkedListener;
        private final TextView checkBoxText;
        private final LinearLayout checkBoxContainer;
        private final Context context;
        private final CheckboxDialog dialog;
        private final View contentView;
        private final TextView messageView;
        private final TextView titleView;
        private final CheckBox checkBox;
        private final TextView positiveButton;
        private final TextView negativeButton;
        private View.OnClickListener positiveListener;
        private View.OnClickListener negativeListener;

        /**
         * Creates the dialog and inflates the layout at once, so every view field is non-null and
         * the setters can run in any order before create().
         */
        public CheckboxDialogBuilder(Context context) {
            this.context = context;
            this.dialog = new CheckboxDialog(this.context);
            this.dialog.setBuilder(this);
            this.contentView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(2131493007, null, false);
            // Inflated with no parent, the content view has no layout params of its own, so they
            // are given here: full width, and height wrapped to the content.
            this.dialog.addContentView(this.contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            this.titleView = (TextView) this.contentView.findViewById(2131297171);
            this.messageView = (TextView) this.contentView.findViewById(2131297168);
            this.checkBox = (CheckBox) this.contentView.findViewById(2131297164);
            this.checkBoxText = (TextView) this.contentView.findViewById(2131297166);
            this.checkBoxContainer = (LinearLayout) this.contentView.findViewById(2131297165);
            this.positiveButton = (TextView) this.contentView.findViewById(2131297163);
            this.negativeButton = (TextView) this.contentView.findViewById(2131297169);
        }

        /**
         * Static entry points that let relay listeners outside this class reach the private
         * dispatchers; each only delegates to the given builder.
         */
        public static void bridgeNegativeClick(CheckboxDialogBuilder builder, View v) {
            builder.dispatchNegativeClick(v);
        }

        public static void bridgeCheckChanged(CheckboxDialogBuilder builder, CompoundButton buttonView, boolean isChecked) {
            builder.dispatchCheckChanged(buttonView, isChecked);
        }

        public static void bridgePositiveClick(CheckboxDialogBuilder builder, View v) {
            builder.dispatchPositiveClick(v);
        }

        /**
         * Calls the listener from setCheckedChangeListener when the event arrives, so that
         * listener must be set before the checkbox is toggled.
         */
        private void dispatchCheckChanged(CompoundButton buttonView, boolean isChecked) {
            this.checkedListener.onCheckedChanged(buttonView, isChecked);
        }

        /**
         * Dismisses first and then calls the listener from setPositiveButton, so the listener runs
         * with the dialog already closing; the listener must be set before a click.
         */
        private void dispatchPositiveClick(View v) {
            this.dialog.dismiss();
            this.positiveListener.onClick(v);
        }

        /**
         * Same order as the positive path, using the listener from setNegativeButton.
         */
        private void dispatchNegativeClick(View v) {
            this.dialog.dismiss();
            this.negativeListener.onClick(v);
        }

        /**
         * Attaches the relay listeners, centres the window and allows cancelling by back press or
         * an outside touch; it returns the dialog created in the constructor, and the caller must
         * still call show().
         */
        public CheckboxDialog create() {
            Window window = this.dialog.getWindow();
            // getWindow can return null, and in that case the gravity stays at its default.
            if (window != null) {
                window.setGravity(Gravity.CENTER);
            }
            this.checkBox.setOnCheckedChangeListener(new CheckChangeRelay(this));
            this.positiveButton.setOnClickListener(new ClickDelegate(this));
            this.negativeButton.setOnClickListener(new ClickDelegateB(this));
            this.dialog.setContentView(this.contentView);
            this.dialog.setCancelable(true);
            this.dialog.setCanceledOnTouchOutside(true);
            return this.dialog;
        }

        /**
         * textId is a string resource; a later call can replace the listener, because it is read
         * only when the button is clicked.
         */
        public CheckboxDialogBuilder setPositiveButton(int textId, View.OnClickListener listener) {
            this.positiveButton.setText(textId);
            this.positiveListener = listener;
            return this;
        }

        public CheckboxDialogBuilder setCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
            this.checkedListener = listener;
            return this;
        }

        public CheckboxDialogBuilder setCheckBoxText(int textId) {
            this.checkBoxText.setText(textId);
            return this;
        }

        public CheckboxDialogBuilder setMessage(int textId) {
            this.messageView.setText(textId);
            return this;
        }

        public CheckboxDialogBuilder setNegativeButton(int textId, View.OnClickListener listener) {
            this.negativeButton.setText(textId);
            this.negativeListener = listener;
            return this;
        }

        public CheckboxDialogBuilder setTitle(int textId) {
            this.titleView.setText(textId);
            return this;
        }
    }

    /**
     * Private, so dialogs are made only through CheckboxDialogBuilder, which links itself back
     * through setBuilder.
     */
    private CheckboxDialog(Context context) {
        super(context);
    }

    private void setBuilder(CheckboxDialogBuilder builder) {
        this.builder = builder;
    }
}
