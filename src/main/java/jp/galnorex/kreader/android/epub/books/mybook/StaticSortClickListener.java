/*
 * Stateless click listener that passes the clicked view to MyBookListActivity.onIgnoredClick.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

public final class StaticSortClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        MyBookListActivity.onIgnoredClick(view);
    }
}
