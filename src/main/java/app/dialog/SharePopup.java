/*
 * Shows a small focusable popup menu near the top-right of the window, whose items report a
 * MenuAction to one ActionListener. The constructor inflates the menu, configures the window and
 * hides the share item, so only bookshelf editing is offered. It then tints that item's icons and
 * binds both items. Each click dismisses the popup and then notifies the listener, so
 * setActionListener must be called before the popup is shown.
 */
package app.dialog;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class SharePopup extends PopupWindow {
    private Context context;
    private ActionListener actionListener;
    private TextView shareItem;
    private TextView bookshelfEditItem;

    public SharePopup(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View anchorView = inflater.inflate(2131492954, null);
        this.setContentView(anchorView);
        this.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable, so the popup takes focus while open and also receives
        // touches outside its bounds.
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setBackgroundDrawable(null);
        this.setAnimationStyle(2131820548);
        this.update();
        shareItem = anchorView.findViewById(R.id.shareTextView);
        // Hidden from the start, so the SHARE action can fire only if something later makes this
        // item visible.
        shareItem.setVisibility(View.GONE);
        bookshelfEditItem = anchorView.findViewById(R.id.bookshelfEditTextView);
        tintCompoundDrawables();
        bindClickListeners();
    }

    /**
     * Only the bookshelf edit item is tinted: its start, top, end and bottom drawables are
     * recoloured with SRC_IN, which keeps each icon's shape and replaces its colour, and empty
     * slots are skipped.
     */
    private void tintCompoundDrawables() {
        int iconColor = ContextCompat.getColor(context, 2131099878);
        Drawable[] drawables = bookshelfEditItem.getCompoundDrawablesRelative();
        for (int i = 0, n = drawables.length; i < n; i++) {
            Drawable d = drawables[i];
            if (d != null) {
                d.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
            }
        }
    }

    private void bindClickListeners() {
        shareItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing before the callback means the listener runs with the menu already
                // closing.
                dismiss();
                actionListener.onActionSelected(MenuAction.SHARE);
            }
        });

        bookshelfEditItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                actionListener.onActionSelected(MenuAction.BOOKSHELF_EDIT);
            }
        });
    }

    public void setActionListener(ActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Both offsets come from dimension resources, with offsetY added to the vertical one; for
     * example, a 24 px dimension and offsetY 100 place the popup 124 px below the top, and
     * Gravity.RIGHT makes x count from the right edge.
     */
    public void showAtAnchor(View anchor, int offsetY) {
        int xOffset = context.getResources().getDimensionPixelSize(2131165356);
        int yOffset = context.getResources().getDimensionPixelSize(2131165357) + offsetY;

        // A second call while visible closes the popup instead of reopening it
        if (isShowing()) {
            dismiss();
            return;
        }
        showAtLocation(anchor, Gravity.TOP | Gravity.RIGHT, xOffset, yOffset);
    }

    public interface ActionListener {
        void onActionSelected(MenuAction action);
    }

    public enum MenuAction {
        SHARE,
        BOOKSHELF_EDIT
    }
}
