/*
 * Shows a small popup holding a single switch label, placed at the top right of the anchor view's
 * window. Tapping the label closes the popup and reports SwitchAction.TYPE_SWITCH to the
 * OnSwitchListener given through setListener. showAt acts as a toggle: calling it while the popup
 * is showing only dismisses it.
 */
package app.dialog;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SwitchPopup extends PopupWindow {

    private final Context context;
    private final TextView switchLabel;

    private OnSwitchListener listener;

    public SwitchPopup(Context context) {
        super(context);
        this.context = context;

        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        View content = layoutInflater.inflate(R.layout.dialog_reader_switch, null);
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable and outside-touchable lets a tap outside the popup or the back key close
        // it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(null);
        setAnimationStyle(R.style.AnimationPopup);
        update();
        switchLabel = (TextView) content.findViewById(R.id.switch_label);
        bindListeners();
    }

    public static void handleSwitchClick(SwitchPopup popup, View view) {
        popup.onSwitchClick(view);
    }

    /**
     * Dismisses before notifying. setListener must have been called before the first tap, because
     * a null listener throws here.
     */
    private void onSwitchClick(View v) {
        dismiss();
        listener.onAction(SwitchAction.TYPE_SWITCH);
    }

    private void bindListeners() {
        switchLabel.setOnClickListener(new SwitchPopupClickListener(this));
    }

    public void setListener(OnSwitchListener listener) {
        this.listener = listener;
    }

    public void showAt(View anchor, int topMargin) {
        int rightMargin =
                context.getResources().getDimensionPixelSize(R.dimen.dialog_menu_margin_right);
        // The caller's top offset is added to the standard margin. For example, passing 100 px
        // with a 24 px dimension places the popup 124 px below the top of the window.
        topMargin += context.getResources().getDimensionPixelSize(R.dimen.dialog_menu_margin_top);

        boolean isShowing = isShowing();

        // 表示中なら閉じるだけ
        if (isShowing) {
            dismiss();
            return;
        }

        // With RIGHT and TOP gravity, the x offset is measured from the right edge of the window,
        // so rightMargin keeps the popup inset from that edge.
        showAtLocation(anchor, Gravity.RIGHT | Gravity.TOP, rightMargin, topMargin);
    }

    public enum SwitchAction {
        TYPE_SWITCH
    }

    public interface OnSwitchListener {
        void onAction(SwitchAction action);
    }

    /**
     * Does the same as handleSwitchClick.
     */
    public static void forwardSwitchClick(SwitchPopup popup, View view) {
        popup.onSwitchClick(view);
    }
}
