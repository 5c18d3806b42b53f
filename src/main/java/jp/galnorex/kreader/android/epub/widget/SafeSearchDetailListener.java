/*
 * Click listener that passes each clicked view to SyncCallback.ignoreClick and does nothing else.
 */
package jp.galnorex.kreader.android.epub.widget;

import android.view.View;

public final class SafeSearchDetailListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        SyncCallback.ignoreClick(view);
    }
}
