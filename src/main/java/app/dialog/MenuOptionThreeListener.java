/*
 * Passes each click to BookMenuPopup.handleArchiveClick, together with the popup instance this
 * listener was constructed with.
 */
package app.dialog;

import android.view.View;

public final class MenuOptionThreeListener implements View.OnClickListener {

    public final BookMenuPopup target;

    public MenuOptionThreeListener(BookMenuPopup target) {
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        BookMenuPopup.handleArchiveClick(target, view);
    }
}
