/*
 * Handles the permission result for one book id. A granted primary permission shows a toast and
 * turns the owner's filter off. A granted secondary permission starts login, and anything else is
 * reported to the owner as denied. The fallback downloads the book with both extra flags true.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.HashMap;

import jp.galnorex.kreader.android.epub.auth.AuthHelper;
import permission.PermissionChecker;

class LoadResultCallback implements PermissionChecker.PermissionCallback {
    final String bookId;
    final MyBookListActivity owner;

    LoadResultCallback(MyBookListActivity activity, String bookId) {
        this.owner = activity;
        this.bookId = bookId;
    }

    @Override // permission.PermissionChecker.PermissionCallback
    public void onRequestResult(HashMap map) {
        PermissionChecker checker = new PermissionChecker();
        boolean granted = checker.isGranted(map, PermissionChecker.PermissionType.PRIMARY);
        if (granted) {
            // Posted with runOnUiThread so the toast is built on the UI thread, whichever thread
            // delivers this result.
            this.owner.hostActivity.runOnUiThread(new ShowToastRunnable(this));
            this.owner.onFilterToggled(false);
        } else {
            boolean secondaryGranted = checker.isSecondaryGranted(map, PermissionChecker.PermissionType.SECONDARY);
            if (secondaryGranted) {
                AuthHelper.startLogin(this.owner.hostActivity);
            } else {
                this.owner.onPermissionDenied();
            }
        }
    }

    @Override // permission.PermissionChecker.PermissionCallback
    public void onRequestFallback(HashMap param) {
        this.owner.downloadBook(this.bookId, true, true);
    }
}
