/*
 * Click listener that passes the clicked view to OnFinishCallback.invokeOnFinish.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.view.View;

public final class ShareClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        OnFinishCallback.invokeOnFinish(view);
    }
}
