/*
 * Forwards each click on the popup's label to MenuPopup.handleClick, which dismisses the popup and
 * runs its listener.
 */
package app.dialog;

import android.view.View;

public final class PopupClickListener implements View.OnClickListener {
    public final MenuPopup popup;

    public PopupClickListener(MenuPopup popup) {
        this.popup = popup;
    }

    @Override
    public final void onClick(View view) {
        MenuPopup.handleClick(this.popup, view);
    }
}
