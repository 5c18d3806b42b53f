/*
 * Stateless listener that hands each clicked view to the static ShareListener.forwardNoOpClick.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import android.view.View;

public final class RateCancelListener implements View.OnClickListener {

    @Override
    public final void onClick(View view) {
        ShareListener.forwardNoOpClick(view);
    }
}
