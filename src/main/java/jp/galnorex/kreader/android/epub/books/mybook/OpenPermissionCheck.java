/*
 * Decides how a tapped book is opened. A downloaded book goes straight to checkAndOpenBook.
 * Otherwise the device must be online, and then a confirmation dialog appears. Acceptance of that
 * dialog is handled by OpenFlowCallback, which reads the activity and book from this object.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import app.bookshelf.ui.BookInfoSource;

import android.widget.Toast;

import jp.galnorex.kreader.android.R;
import jp.galnorex.kreader.android.epub.books.BookVersionLoader;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;

class OpenPermissionCheck implements BookVersionLoader.Listener {
        
        final MyBookListActivity activity;
        
        final BookInfoSource book;
        
        OpenPermissionCheck(MyBookListActivity activity, BookInfoSource book) {
            this.activity = activity;
            this.book = book;
        }
        
        @Override
        public void onLoaded() {
            
            // The download check comes before the network check, so a downloaded book opens even
            // when offline.
            boolean downloaded = book.isAvailable(activity.hostActivity);
            if (downloaded) {
                activity.openBook(book);
                return;
            }
            
            boolean online = NetworkUtils.isNetworkAvailable(activity.hostActivity);
            // Offline and not downloaded: a short network toast is shown and nothing else happens.
            if (!online) {
                Toast.makeText(activity.hostActivity, 2131755648, Toast.LENGTH_SHORT).show();
                return;
            }
            
            NetworkUtils.ActionCallback callback = new OpenFlowCallback(this);
            // The dialog text is built by the activity for this particular book.
            NetworkUtils.showConfirmDialog(activity, activity.canHandleAction(book), callback);
        }
    }
