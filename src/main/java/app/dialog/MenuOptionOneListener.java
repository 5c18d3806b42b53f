/*
 * Passes each click to BookMenuPopup.handleDownloadClick, together with the popup instance this
 * listener was constructed with.
 */
package app.dialog;

import android.view.View;

public final class MenuOptionOneListener implements View.OnClickListener {

    public final BookMenuPopup target;

    public MenuOptionOneListener(BookMenuPopup target) {
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        BookMenuPopup.handleDownloadClick(target, view);
    }
}
