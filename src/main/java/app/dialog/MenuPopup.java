/*
 * A popup window with a single label that is enabled only when the items list is non-empty;
 * tapping the label dismisses the popup and calls the registered OnActionListener. The constructor
 * inflates the layout and finds the label before enabling, tinting and wiring it, since all three
 * steps use label. Clicks travel through PopupClickListener to handleClick and then onItemDismiss.
 * showAt toggles between showing and dismissing.
 */
package app.dialog;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

public class MenuPopup extends PopupWindow {
    private final Context context;
    private final List items;
    private OnActionListener listener;
    private TextView label;

    public interface OnActionListener {
        void onAction();
    }

    public MenuPopup(Context context, List items) {
        super(context);
        this.context = context;
        this.items = items;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popup_archive, null);
        this.setContentView(view);
        // -2 is WRAP_CONTENT, so the popup sizes itself to its layout.
        this.setWidth(-2);
        this.setHeight(-2);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setBackgroundDrawable(null);
        this.setAnimationStyle(R.style.PopupAnimation);
        this.update();
        this.label = (TextView) view.findViewById(R.id.label);
        this.updateEnabled();
        this.tintDrawables();
        this.setupListeners();
    }

    /**
     * SRC_IN keeps each compound drawable's shape but fills it with skin_black; empty slots are
     * null and skipped.
     */
    private void tintDrawables() {
        int color = ContextCompat.getColor(this.context, R.color.skin_black);
        TextView labelView = this.label;
        Drawable[] compounds = labelView.getCompoundDrawablesRelative();
        int length = compounds.length;
        for (int i = 0; i < length; i++) {
            Drawable drawable = compounds[i];
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        }
    }

    /**
     * Runs only at construction, so later changes to items are not reflected; an empty list
     * disables the label and dims it to 30 percent alpha.
     */
    private void updateEnabled() {
        int count = items.size();
        boolean enabled = count > 0;
        label.setEnabled(enabled);
        if (enabled) {
            label.setAlpha(1F);
        } else {
            label.setAlpha(0.3F);
        }
    }

    /**
     * Dismisses first, then calls the listener without a null check, so setActionListener must be
     * called before the label is clicked.
     */
    private void onItemDismiss(View view) {
        this.dismiss();
        OnActionListener actionListener = this.listener;
        actionListener.onAction();
    }

    private void setupListeners() {
        label.setOnClickListener(new PopupClickListener(this));
    }

    public static void handleClick(MenuPopup popup, View view) {
        popup.onItemDismiss(view);
    }

    public void setActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    public void showAt(View view, int yOffset) {
        int dialogWidth = this.context.getResources().getDimensionPixelSize(R.dimen.popup_diark4_width);
        int marginTop = this.context.getResources().getDimensionPixelSize(R.dimen.popup_dia_marginTop);
        int posY = yOffset + marginTop;
        boolean showing = this.isShowing();
        if (!showing) {
            // Gravity 53 is TOP | RIGHT, so dialogWidth offsets from the right edge and posY from
            // the top.
            showAtLocation(view, 53, dialogWidth, posY);
        } else {
            dismiss();
        }
    }
}
