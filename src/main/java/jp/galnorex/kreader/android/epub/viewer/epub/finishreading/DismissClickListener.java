/*
 * Stateless listener that hands each clicked view to the static ShelfCallback.forwardClick.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import android.view.View;

public final class DismissClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View view) {
        ShelfCallback.forwardClick(view);
    }
}
