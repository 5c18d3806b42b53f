/*
 * Click listener that discards every click through ShowDoneDialog.ignoreClick.
 */
package jp.galnorex.kreader.android.epub.support;

import android.view.View;

public final class ViewClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View arg0) {
        ShowDoneDialog.ignoreClick(arg0);
    }
}
