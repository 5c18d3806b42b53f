/*
 * Click listener that passes the clicked view to ErrorMessageRunnable.invokeShowError.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.view.View;

public final class ResetClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        ErrorMessageRunnable.invokeShowError(view);
    }
}
