package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.HashMap;

import service.PermissionChecker;
import service.PurchaseUtils;
import jp.galnorex.kreader.android.epub.support.LoginSession;

class FetchBookCallback implements PermissionChecker.PermissionCallback {
    final MyBookListActivity activity;
    final String bookId;
    final LoginSession session;

    FetchBookCallback(MyBookListActivity activity, String bookId, LoginSession session) {
        this.activity = activity;
        this.bookId = bookId;
        this.session = session;
    }

    @Override
    public void onGranted(HashMap results) {
        activity.openNextPendingBook(session);
    }

    @Override
    public void onDenied(HashMap results) {
        PurchaseUtils.checkPurchase(activity.hostActivity, bookId, false, activity.handler,
                new FetchResultCallback(this));
    }
}
