/*
 * Runs when the user confirms the network dialog raised by BookOpenCallback, reaching the activity
 * and book through that callback. It starts reading only if a FontStorageType is stored in
 * preferences. It then asks the activity for a maintenance check as a normal book unless the
 * progressive start state is set.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.sync.ProductInfo;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookOpener;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;

class BookOpenPermissionCallback implements NetworkUtils.ActionCallback {

    final BookOpenCallback callback;

    BookOpenPermissionCallback(BookOpenCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAction() {
        FontStorageType storageType = AppPreferences.getUncaughtExceptionStorage(this.callback.activity);
        // With no stored storage type nothing is opened, but the maintenance check below can still
        // run.
        if (storageType != null) {
            BookOpener opener = new BookOpener(this.callback.activity);
            opener.startReading(this.callback.activity, this.callback.activity.bookRepository, this.callback.book, storageType, false);
        }
        // Checked after startReading, so a set progressive state skips only the maintenance check,
        // never the reading.
        boolean isProgressive = AppPreferences.isProgressiveStartState(this.callback.activity);
        if (isProgressive) {
            return;
        }
        this.callback.activity.checkBookMaintenance(this.callback.book, ProductInfo.ProductType.PRODUCT_NORMAL_BOOK);
    }
}
