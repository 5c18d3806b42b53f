/*
 * Shows a centered, cancelable dialog with a message, two radio options and two buttons, tracks
 * which option is selected, and relays button taps to a ChoiceListener. Radio changes flow through
 * onRadioCheckedChanged into updateSelection, which maps the checked view id to a Choice. The
 * positive button calls onSecondAction and the negative button calls onFirstAction whatever the
 * selection, leaving the caller to read getSelection. A separate helper decides from the screen's
 * physical size, its orientation and a string resource whether to treat the device as a tablet.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class ChoiceDialog extends Dialog {

    public interface ChoiceListener {
        void onFirstAction();

        void onSecondAction();
    }

    public enum Choice {
        FIRST_ITEM_BUTTON,
        SECOND_ITEM_BUTTON
    }

    private final TextView messageView;
    private final RadioButton firstButton;
    private final RadioButton secondButton;
    private final Button positiveButton;
    private final Button negativeButton;
    private ChoiceListener listener;
    /**
     * Null when the dialog is built with leftChecked false and the user has not yet picked an
     * option.
     */
    private Choice selection;

    public ChoiceDialog(Context context) {
        this(context, true);
    }

    /**
     * leftChecked pre-checks the first option and records FIRST_ITEM_BUTTON; when it is false this
     * constructor marks neither option.
     */
    public ChoiceDialog(Context context, boolean leftChecked) {
        super(context);
        if (getWindow() != null) {
            getWindow().setGravity(Gravity.CENTER);
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.dialog_layout_choice, null, false);
        addContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(rootView);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        messageView = (TextView) rootView.findViewById(R.id.dialog_title_text);

        RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.dialog_radio_group);
        firstButton = (RadioButton) rootView.findViewById(R.id.dialog_left_button);
        firstButton.setChecked(leftChecked);
        if (leftChecked) {
            selection = Choice.FIRST_ITEM_BUTTON;
        }

        secondButton = (RadioButton) rootView.findViewById(R.id.dialog_right_button);

        positiveButton = (Button) rootView.findViewById(R.id.dialog_positive);
        negativeButton = (Button) rootView.findViewById(R.id.dialog_negative);

        // Each listener forwards to a static method that takes this dialog as receiver;
        // setListener must be called before either button is tapped, because the notify methods
        // call the listener directly.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> onRadioCheckedChanged(this, group, checkedId));
        positiveButton.setOnClickListener(view -> onPositiveClicked(this, view));
        negativeButton.setOnClickListener(view -> onNegativeClicked(this, view));
    }

    public static void onRadioCheckedChanged(ChoiceDialog receiver, RadioGroup rg, int checkedId) {
        receiver.updateSelection(rg, checkedId);
    }

    public static void onPositiveClicked(ChoiceDialog receiver, View view) {
        receiver.notifySecondAction(view);
    }

    public static void onNegativeClicked(ChoiceDialog receiver, View view) {
        receiver.notifyFirstAction(view);
    }

    /**
     * Any id other than the two option ids, such as the value a RadioGroup reports when its check
     * is cleared, falls back to FIRST_ITEM_BUTTON.
     */
    private Choice choiceForId(int checkedId) {
        if (checkedId == R.id.dialog_left_button) {
            return Choice.FIRST_ITEM_BUTTON;
        }
        if (checkedId == R.id.dialog_right_button) {
            return Choice.SECOND_ITEM_BUTTON;
        }
        return Choice.FIRST_ITEM_BUTTON;
    }

    private void updateSelection(RadioGroup radioGroup, int i) {
        selection = choiceForId(i);
    }

    private void notifyFirstAction(View view) {
        listener.onFirstAction();
    }

    private void notifySecondAction(View view) {
        listener.onSecondAction();
    }

    public Choice getSelection() {
        return selection;
    }

    public boolean shouldShowAsTablet(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Pixels divided by dots per inch give physical inches: a 1080 by 1920 screen at 420 dpi
        // on both axes measures about 2.57 by 4.57 inches, a diagonal near 5.24, so held in
        // portrait it returns false.
        float heightInches = metrics.heightPixels / metrics.ydpi;
        float widthInches = metrics.widthPixels / metrics.xdpi;
        double diagonalInches = Math.sqrt((heightInches * heightInches) + (widthInches * widthInches));
        int orientation = activity.getResources().getConfiguration().orientation;

        if (diagonalInches < 7) {
            // Small screens held in portrait never count as tablets
            if (Configuration.ORIENTATION_PORTRAIT == orientation) {
                return false;
            } else {
                // Small screens in landscape, like every screen of 7 inches or more, defer to
                // whether the isTablet string resource equals yes.
                return "yes".equals(activity.getResources().getString(R.string.isTablet));
            }

        } else {
            return "yes".equals(activity.getResources().getString(R.string.isTablet));
        }
    }

    public void setPositiveText(String str) {
        positiveButton.setText(str);
    }

    public void setListener(ChoiceListener listener) {
        this.listener = listener;
    }

    public void setChoiceLabels(int res1, int res2) {
        firstButton.setText(res1);
        secondButton.setText(res2);
    }

    public void adjustWidth(Context context) {
        float dp = context.getResources().getDisplayMetrics().density;
        // Converts 360 dp to pixels, and the added 0.5 makes the int cast round to the nearest
        // pixel: density 2.0 gives 720.5, stored as 720.
        float widthValue = (360 * dp + 0.5f);
        messageView.setWidth((int) widthValue);
    }

    public void setMessage(String str) {
        messageView.setText(str);
    }

    public void setMessageVisible(boolean visible) {
        if (visible) {
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
    }

}
