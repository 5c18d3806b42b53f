/*
 * Passes each click to BookMenuPopup.handleAddToShelfClick, together with the popup instance this
 * listener was constructed with.
 */
package app.dialog;

import android.view.View;

public final class MenuOptionFourListener implements View.OnClickListener {

    public final BookMenuPopup target;

    public MenuOptionFourListener(BookMenuPopup target) {
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        BookMenuPopup.handleAddToShelfClick(target, view);
    }
}
