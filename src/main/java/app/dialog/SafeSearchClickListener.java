/*
 * Stateless click listener that hands the clicked view to
 * SafeSearchSettingActivity.handleViewClick.
 */
package app.dialog;

import android.view.View;

import jp.galnorex.kreader.android.epub.widget.SafeSearchSettingActivity;

public final class SafeSearchClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        SafeSearchSettingActivity.handleViewClick(view);
    }
}
