/*
 * Click listener that forwards each click, with the ItemActionPopup it was built with, to
 * ItemActionPopup.bridgeDelete.
 */
package app.dialog;

import android.view.View;
import jp.galnorex.kreader.android.epub.widget.ItemActionPopup;

public final class SecondClickForwarder implements View.OnClickListener {
    public final ItemActionPopup owner;

    public SecondClickForwarder(ItemActionPopup owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        ItemActionPopup.bridgeDelete(owner, view);
    }
}
