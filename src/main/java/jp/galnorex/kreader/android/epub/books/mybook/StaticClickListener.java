/*
 * Stateless click listener that passes the clicked view to RadioClickListener.onNoopClick.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

public final class StaticClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        RadioClickListener.onNoopClick(view);
    }
}
