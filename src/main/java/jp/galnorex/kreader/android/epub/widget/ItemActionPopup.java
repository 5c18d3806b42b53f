/*
 * Shows a focusable popup with two tappable labels and reports which one was tapped, as an Action
 * value, to a single ActionListener. The constructor inflates the layout, sizes the window to its
 * content, drops the background and wires each label to a forwarder object. The public static
 * bridge methods lead to the private handlers, which close the popup before reporting. showAt
 * works as a toggle: a call made while the popup is showing closes it instead.
 */
package jp.galnorex.kreader.android.epub.widget;

import app.dialog.SecondClickForwarder;
import app.dialog.FirstClickForwarder;
import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ItemActionPopup extends PopupWindow {
    private final TextView shortcutView;
    private final TextView deleteView;
    /**
     * Must be set before a label is tapped; the handlers call it directly.
     */
    private ActionListener listener;
    private final Context context;

    public ItemActionPopup(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView=inflater.inflate(R.layout.view_item_action_popup, null);
        setContentView(contentView);
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(null);
        setAnimationStyle(R.style.ItemActionAnimation);
        update();
        shortcutView = contentView.findViewById(R.id.popup_shortcut_container);
        deleteView = contentView.findViewById(R.id.popup_delete_container);
        bindClicks();
    }

    private void onShortcutClick(View view) {
        this.dismiss();
        // Dismisses first, so the popup is already gone when the listener acts on the choice.
        listener.onAction(ItemActionPopup.Action.SHORTCUT);
    }

    private void onDeleteClick(View view) {
        this.dismiss();
        listener.onAction(ItemActionPopup.Action.DELETE);
    }

    private void bindClicks() {
        shortcutView.setOnClickListener(new FirstClickForwarder(this));
        deleteView.setOnClickListener(new SecondClickForwarder(this));
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Changes only the shortcut label; the delete label keeps the text from the layout.
     */
    public void setLabel(String label) {
        shortcutView.setText(label);
    }

    public void showAt(View anchor) {

        int[] coordinate = new int[2];
        anchor.getLocationInWindow(coordinate);
        // A fixed gap from the window's right edge, because the gravity below anchors the popup to
        // the right.
        int xOffset = context.getResources()
                .getDimensionPixelSize(R.dimen.bookshelf_item_popup_margin_right);
        // Puts the popup's top at the anchor's bottom edge in window coordinates; e.g. an anchor
        // at y 400 with height 120 gives 520.
        int yOffset = coordinate[1] + anchor.getHeight();
        boolean visible = ItemActionPopup.this.isShowing();
        // A call made while the popup is shown only closes it.
        if (visible) {
            this.dismiss();
            return;
        }

        // 53 = Gravity.TOP | Gravity.RIGHT
        this.showAtLocation(anchor, 53, xOffset, yOffset);
    }

    public interface ActionListener {
        void onAction(ItemActionPopup.Action action);
    }

    public static enum Action {
        SHORTCUT,
        DELETE;

        private Action() {
        }
    }

    /**
     * Public static entry points that forward to the private click handlers.
     */
    public static void bridgeShortcut(ItemActionPopup popup, View view) {
        popup.onShortcutClick(view);
    }

    public static void bridgeDelete(ItemActionPopup popup, View view) {
        popup.onDeleteClick(view);
    }
}
