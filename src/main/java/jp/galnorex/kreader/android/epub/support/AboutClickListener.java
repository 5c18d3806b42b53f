/*
 * Forwards each click to AboutActivity.onIconClicked, passing along the stored activity and the
 * clicked view.
 */
package jp.galnorex.kreader.android.epub.support;

import android.view.View;

public final class AboutClickListener implements View.OnClickListener {

    public final AboutActivity activity;

    public AboutClickListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        AboutActivity.onIconClicked(activity, v);
    }
}
