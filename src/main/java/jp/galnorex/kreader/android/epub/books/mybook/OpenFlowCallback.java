/*
 * Runs when the user accepts the download confirmation. If a download storage was stored, a
 * BookOpener starts reading the book with it, passing false. The stored storage is then always
 * cleared, and unless progressive start is on the book is first made available as a normal book.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import app.sync.ProductInfo;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookOpener;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;

class OpenFlowCallback implements NetworkUtils.ActionCallback {
        
        final OpenPermissionCheck permissionCheck;
        
        OpenFlowCallback(OpenPermissionCheck permissionCheck) {
            this.permissionCheck = permissionCheck;
        }
        
        @Override
        public void onAction() {
            
            FontStorageType storage = AppPreferences.getUncaughtExceptionStorage(permissionCheck.activity.hostActivity);
            
            // With a null storage no BookOpener is created, but the progressive start check below still runs.
            if (storage != null) {
                new BookOpener(permissionCheck.activity.hostActivity).startReading(permissionCheck.activity,
                    permissionCheck.activity.itemDao,
                    permissionCheck.book,
                    storage,
                    false);
            }
            
            // Both branches clear the stored storage. Only the branch without progressive start
            // calls ensureBookAvailable first, so with a storage and no progressive start, both open paths run.
            boolean progressive = AppPreferences.isProgressiveStartState(permissionCheck.activity.hostActivity);
            if (progressive) {
                AppPreferences.clearUncaughtExceptionStorage(permissionCheck.activity.hostActivity);
            } else {
                permissionCheck.activity.ensureBookAvailable(permissionCheck.book, ProductInfo.ProductType.PRODUCT_NORMAL_BOOK);
                AppPreferences.clearUncaughtExceptionStorage(permissionCheck.activity.hostActivity);
            }
        }
    }
