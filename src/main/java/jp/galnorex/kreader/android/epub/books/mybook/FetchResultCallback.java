/*
 * Second stage after a book is added as a subscription entry. onStatesUpdated either skips the
 * book or starts its download. On each of its three paths it advances activity.itemPosition and
 * then calls processPendingBooks with the owner's storage, so the pending books are walked one at
 * a time.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import app.bookshelf.ui.BookInfoSource;

import java.util.HashMap;

import app.subscription.CourseStatusManager;
import app.sync.BookEntry;
import app.sync.ProductInfo;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;
import jp.galnorex.kreader.android.epub.support.StatusCodes;

class FetchResultCallback implements CourseStatusManager.StatusListener {
    private final FetchBookCallback owner;

    FetchResultCallback(FetchBookCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onResultsUpdated(HashMap results) {
        // Unlike onStatesUpdated, this path calls processPendingBooks without advancing
        // itemPosition first.
        owner.activity.processPendingBooks(owner.storage);
    }

    @Override
    public void onStatesUpdated(HashMap results) {
        // The book is looked up before refreshBooks runs. A null result means the book is skipped
        // and the walk moves on.
        BookInfoSource book = owner.activity.itemDao.findBook(owner.bookId);

        owner.activity.refreshBooks();

        if (book == null) {
            owner.activity.itemPosition++;
            owner.activity.processPendingBooks(owner.storage);
            return;
        }

        // The download is skipped only when isSafeSearchModeState is true and the book's
        // description passes StatusCodes.isValidCode. In every other case the download below
        // starts.
        boolean online = AppPreferences.isSafeSearchModeState(owner.activity.hostActivity);

        if (online) {
            boolean supported = StatusCodes.isValidCode(book.getDescription());

            if (supported) {
                owner.activity.itemPosition++;
                owner.activity.processPendingBooks(owner.storage);
                return;
            }
        }

        // The entry carries the book's version and cover path, the normal-book product type, the
        // owner's storage, the plan type from EpubDownloadHelper and the book's completed flag.
        // The two nulls and two false values are passed as they stand.
        BookDownloadManager.startDownload(
                new BookEntry(
                        book.getVersion(),
                        book.getCoverPath(),
                        null,
                        null,
                        ProductInfo.ProductType.PRODUCT_NORMAL_BOOK,
                        false,
                        false,
                        owner.storage,
                        EpubDownloadHelper.getPlanType(owner.activity.hostActivity, book),
                        book.isCompleted()),
                owner.activity.hostActivity
        );

        // The position is advanced as soon as startDownload returns.
        owner.activity.itemPosition++;
        owner.activity.processPendingBooks(owner.storage);
    }
}
