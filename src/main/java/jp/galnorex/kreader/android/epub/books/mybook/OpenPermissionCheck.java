/*
 * Decides how a tapped book is opened. A downloaded book goes straight to checkAndOpenBook.
 * Otherwise the device must be online, and then a confirmation dialog appears. Acceptance of that
 * dialog is handled by OpenFlowCallback, which reads the activity and book from this object.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import app.bookshelf.ui.BookInfoSource;

import android.widget.Toast;

import jp.galnorex.kreader.android.R;
import jp.galnorex.kreader.android.epub.books.BookAction.BookActionListener;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.NetworkUtils.ConfirmCallback;

class OpenPermissionCheck implements BookActionListener {
        
        final MyBookListActivity activity;
        
        final BookInfoSource book;
        
        OpenPermissionCheck(MyBookListActivity activity, BookInfoSource book) {
            this.activity = activity;
            this.book = book;
        }
        
        @Override
        public void onStart() {
            
            // The download check comes before the network check, so a downloaded book opens even
            // when offline.
            boolean downloaded = book.isDownloaded(activity.hostActivity);
            if (downloaded) {
                activity.checkAndOpenBook(book);
                return;
            }
            
            boolean online = NetworkUtils.isOnline(activity.hostActivity);
            // Offline and not downloaded: a short network toast is shown and nothing else happens.
            if (!online) {
                Toast.makeText(activity.hostActivity, R.string.network_message, Toast.LENGTH_SHORT).show();
                return;
            }
            
            ConfirmCallback callback = new OpenFlowCallback(this);
            // The dialog text is built by the activity for this particular book.
            NetworkUtils.showDialog(activity, activity.buildConfirmMessage(book), callback);
        }
    }
