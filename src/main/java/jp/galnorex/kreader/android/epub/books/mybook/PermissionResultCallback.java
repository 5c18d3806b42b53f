/*
 * Handles a permission request made for one book. A granted primary permission turns the owner's
 * filter off. A denial notifies the owner and also disables sync. The fallback path downloads the
 * book.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import app.bookshelf.ui.BookInfoSource;

import java.util.HashMap;

import jp.galnorex.kreader.android.epub.support.SyncHelper;
import permission.PermissionChecker;

class PermissionResultCallback implements PermissionChecker.PermissionCallback {
    final BookInfoSource book;
    final MyBookListActivity owner;

    PermissionResultCallback(MyBookListActivity activity, BookInfoSource book) {
        this.owner = activity;
        this.book = book;
    }

    @Override // permission.PermissionChecker.PermissionCallback
    public void onRequestResult(HashMap map) {
        PermissionChecker checker = new PermissionChecker();
        boolean granted = checker.isGranted(map, PermissionChecker.PermissionType.PRIMARY);
        if (granted) {
            this.owner.onFilterToggled(false);
        } else {
            this.owner.onPermissionDenied();
            // Unlike LoadResultCallback's denial branch, this one also turns sync off for the host
            // activity.
            SyncHelper.setSyncEnabled(this.owner.hostActivity, false);
        }
    }

    @Override // permission.PermissionChecker.PermissionCallback
    public void onRequestFallback(HashMap param) {
        this.owner.downloadBook(this.book.getBookId(), true);
    }
}
