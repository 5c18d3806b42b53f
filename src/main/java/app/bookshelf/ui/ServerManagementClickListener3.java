/*
 * Stateless click listener that hands each clicked view to
 * BookInfoServerManagementActivity.onStubClickTen.
 */
package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.BookInfoServerManagementActivity;

public final class ServerManagementClickListener3
        implements
        View.OnClickListener {
    @Override
    public final void onClick(
            View view) {
        BookInfoServerManagementActivity.onStubClickTen(view);
    }
}
