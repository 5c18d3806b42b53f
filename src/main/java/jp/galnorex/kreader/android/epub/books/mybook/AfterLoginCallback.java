/*
 * Continues a book open once NetworkUtils grants its check. It first clears the adapter that
 * BookOpenHandler.openBook put on the owner, then starts a LoginManager login for that handler's
 * book.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import jp.galnorex.kreader.android.epub.support.LoginManager;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;

class AfterLoginCallback implements NetworkUtils.PermissionCallback {
    final BookOpenHandler parent;

    AfterLoginCallback(BookOpenHandler v) {
        this.parent = v;
    }

    @Override // jp.galnorex.kreader.android.epub.support.NetworkUtils.PermissionCallback
    public void onGranted() {
        this.parent.owner.adapter.reset();
        LoginManager.getInstance().login(this.parent.owner, this.parent.book, true);
    }
}
