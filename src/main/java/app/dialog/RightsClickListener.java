/*
 * Passes each click to the static RightsActivity.handleBackClicked, together with the clicked view
 * and the activity instance held by this listener.
 */
package app.dialog;

import android.view.View;

import jp.galnorex.kreader.android.epub.widget.RightsActivity;

public final class RightsClickListener implements View.OnClickListener {

    public final RightsActivity target;

    public RightsClickListener(RightsActivity target) {
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        RightsActivity.handleBackClicked(target, view);
    }
}
