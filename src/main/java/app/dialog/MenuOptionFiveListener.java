/*
 * Passes each click to BookMenuPopup.handleReadStatusClick, together with the popup instance this
 * listener was constructed with.
 */
package app.dialog;

import android.view.View;

public final class MenuOptionFiveListener implements View.OnClickListener {

    public final BookMenuPopup target;

    public MenuOptionFiveListener(BookMenuPopup target) {
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        BookMenuPopup.handleReadStatusClick(target, view);
    }
}
