/*
 * Handles a click by passing the view to ShortcutInputListener.onViewClicked, which ignores it.
 */
package jp.galnorex.kreader.android.epub.widget;

import android.view.View;

public final class EmptyClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View view) {
        ShortcutInputListener.onViewClicked(view);
    }
}
