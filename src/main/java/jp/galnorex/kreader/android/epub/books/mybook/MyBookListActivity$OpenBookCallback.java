package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;

import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.DeepLinkMatcher;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

/** ログイン確認後、指定された本を開くコールバック。開けない場合は本の一覧を更新してから再度開く。 */
class MyBookListActivity$OpenBookCallback implements app.sync.LoginCheckTask.LoginCallback {
	final MyBookListActivity activity;
	final String bookId;

	MyBookListActivity$OpenBookCallback(MyBookListActivity activity, String bookId) {
		this.activity = activity;
		this.bookId = bookId;
	}

	@Override
	public void onSuccess() {}

	@Override
	public void onFailure() {
		// A null or empty id ends here, so neither the open attempt nor the list refresh runs.
		if (EpubTextUtils.isNullOrEmpty(bookId)) {
		    return;
        }
		
		// Opened from the viewer means the launch URI has host "viewer" or matches a deep link; a
		// null URI never counts.
		boolean isFromViewer = 
				activity.intentUri != null &&
				("viewer".equals(activity.intentUri.getHost()) ||
						DeepLinkMatcher.matches(activity.intentUri));
		if (isFromViewer) {
			BookDownloadManager.markExternalOpen();
		}
		boolean opened = activity.openBookById(bookId, isFromViewer);
		if (opened) {
            return;
        }
		
		// Refreshes the book list and retries once; this runs only when the first open fails.
		new BookListVersionUpTask(activity.bookDatabase, null, activity.hostActivity, toast -> finishOpen(bookId, isFromViewer, toast)).execute(new Void[0]);
	}

	/**
	 * Last attempt: if it still fails, show the choice dialog and keep the refresh's toast unless
	 * it is null.
	 */
	private void finishOpen(String bookId, boolean isFromViewer, Toast toast) {
		boolean opened = activity.openBookById(bookId, isFromViewer);
		if (opened) {
            return;
        }
		
		activity.showRadioChoiceDialog(false);
		if (toast == null) {
            return;
        }
		activity.setToast(toast);
	}
}
