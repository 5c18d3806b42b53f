package jp.galnorex.kreader.android.epub.books.mybook;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookOpener;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;

class MyBookListActivity$BookActionCallback$OpenAfterLoginCallback implements NetworkUtils.ActionCallback {
	final MyBookListActivity$BookActionCallback owner;
	
	MyBookListActivity$BookActionCallback$OpenAfterLoginCallback(MyBookListActivity$BookActionCallback owner) {
		this.owner = owner;
	}

	@Override
	public void onAction() {
		// A stored storage type means reading starts straight away with it; null skips this step.
		FontStorageType downloadStorageType = AppPreferences.getUncaughtExceptionStorage(owner.activity.hostActivity);
		if (downloadStorageType != null) {
			BookOpener reader = new BookOpener(owner.activity.hostActivity);
			reader.startReading(owner.activity, owner.activity.bookDatabase, owner.book, downloadStorageType, false);
		}
		// ensureBookAvailable is skipped while progressive start is on.
		if (!AppPreferences.isProgressiveStartState(owner.activity.hostActivity))
			owner.activity.ensureBookAvailable(owner.book, app.sync.ProductInfo.ProductType.PRODUCT_NORMAL_BOOK);
		// Cleared on every path, so a stored storage type serves one action only.
		AppPreferences.clearUncaughtExceptionStorage(owner.activity.hostActivity);
	}
}
