/*
 * Second step for each pending book. When addEntry reports states, it refreshes the list and may
 * start downloading the owner's book. It then adds one to the activity's itemPosition and calls
 * processPendingBooks again with the owner's storage. A results update calls processPendingBooks
 * without changing the position.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.HashMap;

import app.bookshelf.ui.BookInfoSource;
import app.subscription.CourseStatusManager;
import app.sync.BookEntry;
import app.sync.ProductInfo;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;
import jp.galnorex.kreader.android.epub.support.StatusCodes;

class ProductDownloadCallback implements CourseStatusManager.StatusListener {
    final ItemDownloadCallback owner;

    ProductDownloadCallback(ItemDownloadCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onResultsUpdated(HashMap results) {
        this.owner.listActivity.processPendingBooks(this.owner.storage);
    }

    @Override
    public void onStatesUpdated(HashMap states) {
        do {
            // A null entry skips the download but still advances the position below, so one
            // missing book does not halt the batch.
            BookInfoSource entry = this.owner.listActivity.itemDao.findBook(this.owner.bookId);
            this.owner.listActivity.refreshBooks();
            if (entry != null) {
                // In safe search mode, books with a valid status code are not downloaded
                if (!AppPreferences.isSafeSearchModeState(this.owner.listActivity.hostActivity)
                        || !StatusCodes.isValidCode(entry.getDescription())) {
                    // The BookEntry takes the entry's version and cover path, the normal-book
                    // product type, the owner's storage, the plan type from EpubDownloadHelper and
                    // the entry's completed flag.
                    BookDownloadManager.startDownload(new BookEntry(entry.getVersion(), entry.getCoverPath(), null, null, ProductInfo.ProductType.PRODUCT_NORMAL_BOOK, false, false, this.owner.storage, EpubDownloadHelper.getPlanType(this.owner.listActivity.hostActivity, entry), entry.isCompleted()), this.owner.listActivity.hostActivity);
                }
            }
            ItemDownloadCallback itemDownloadCallback = owner;
            // The increment comes before processPendingBooks, so that call sees the advanced
            // position.
            itemDownloadCallback.listActivity.itemPosition += 1;
            itemDownloadCallback = this.owner;
            itemDownloadCallback.listActivity.processPendingBooks(itemDownloadCallback.storage);
            break;
        } while (true);
    }
}
