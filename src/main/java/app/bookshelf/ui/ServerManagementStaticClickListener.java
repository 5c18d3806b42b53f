/*
 * Forwards each click's view to the activity's static onStubClickSix. It holds no activity or
 * other state.
 */
package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.BookInfoServerManagementActivity;

public final class ServerManagementStaticClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View view) {
        BookInfoServerManagementActivity.onStubClickSix(view);
    }
}
