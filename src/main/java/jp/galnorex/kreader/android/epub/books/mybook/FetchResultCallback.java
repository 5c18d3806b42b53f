package jp.galnorex.kreader.android.epub.books.mybook;

import app.bookshelf.ui.BookInfoSource;

import java.util.HashMap;

import download.DownloadRequest;
import download.ShelfAction;
import service.PermissionChecker;
import jp.galnorex.kreader.android.epub.support.Analytics;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.FormatUtils;
import jp.galnorex.kreader.android.epub.support.ShelfUtils;

class FetchResultCallback implements PermissionChecker.PermissionCallback {
    private final FetchBookCallback owner;

    FetchResultCallback(FetchBookCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onGranted(HashMap results) {
        owner.activity.openNextPendingBook(owner.session);
    }

    @Override
    public void onDenied(HashMap results) {
        BookInfoSource book = owner.activity.itemDao.findBook(owner.bookId);

        owner.activity.refreshList();

        if (book == null) {
            owner.activity.bookCount++;
            owner.activity.openNextPendingBook(owner.session);
            return;
        }

        boolean online = AppPreferences.isOnline(owner.activity.hostActivity);

        if (online) {
            boolean supported = FormatUtils.isSupported(book.getFormat());

            if (supported) {
                owner.activity.bookCount++;
                owner.activity.openNextPendingBook(owner.session);
                return;
            }
        }

        Analytics.sendDownloadRequest(
                new DownloadRequest(
                        book.getBookId(),
                        book.getTitle(),
                        null,
                        null,
                        ShelfAction.BookOpenMode.NORMAL,
                        false,
                        false,
                        owner.session,
                        ShelfUtils.getShelfInfo(owner.activity.hostActivity, book),
                        book.getStoreUrl()),
                owner.activity.hostActivity
        );

        owner.activity.bookCount++;
        owner.activity.openNextPendingBook(owner.session);
    }
}
