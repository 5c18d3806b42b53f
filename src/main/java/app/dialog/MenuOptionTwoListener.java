/*
 * Passes each click to BookMenuPopup.handleDataClearClick, together with the popup instance this
 * listener was constructed with.
 */
package app.dialog;

import android.view.View;

public final class MenuOptionTwoListener implements View.OnClickListener {

    public final BookMenuPopup target;

    public MenuOptionTwoListener(BookMenuPopup target) {
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        BookMenuPopup.handleDataClearClick(target, view);
    }
}
