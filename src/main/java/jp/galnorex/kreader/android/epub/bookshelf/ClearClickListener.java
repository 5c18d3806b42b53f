/*
 * Click listener that passes the clicked view to SuccessMessageRunnable.invokeShowSuccess.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.view.View;

public final class ClearClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        SuccessMessageRunnable.invokeShowSuccess(view);
    }
}
