package jp.galnorex.kreader.android.epub.books.mybook;

import app.bookshelf.ui.BookInfoSource;

import android.widget.Toast;

import app.sync.BookFetchTask;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.FormatUtils;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;

class LoadBookCallback implements BookFetchTask.Callback {
    final MyBookListActivity activity;
    final String bookId;
    final boolean forceReload;

    LoadBookCallback(MyBookListActivity activity, String bookId, boolean forceReload) {
        this.activity = activity;
        this.bookId = bookId;
        this.forceReload = forceReload;
    }

    @Override
    public void onFinished(Toast toast) {
        BookInfoSource book = activity.itemDao.findBook(bookId);

        if (book == null) {
            activity.showSelectionDialog(true);
            return;
        }

        boolean online = AppPreferences.isOnline(activity.hostActivity);

        if (online) {
            boolean supported = FormatUtils.isSupported(book.getFormat());

            if (supported) {
                activity.showPurchaseRequired();
                return;
            }
        }

        NetworkUtils.ensureConnection(activity, forceReload, new ConfirmCallback(this, book));
    }
}
