package jp.galnorex.kreader.android.epub.books.mybook;

import android.os.Handler;

import app.subscription.SubscriptionUtil;

/**
 * When the login check fails, syncs all subscription entries and hands the results to
 * PurchaseCheckCallback; success does nothing.
 */
class MyBookListActivity$CheckPurchaseCallback implements app.sync.LoginCheckTask.LoginCallback {
	final MyBookListActivity activity;
	final String bookId;

	MyBookListActivity$CheckPurchaseCallback(MyBookListActivity activity, String bookId) {
		this.activity = activity;
		this.bookId = bookId;
	}

	@Override
	public void onSuccess() {
	}

	@Override
	public void onFailure() {
		// 定期講読確認
		SubscriptionUtil.syncAllEntries(activity.hostActivity, new Handler(), new MyBookListActivity$CheckPurchaseCallback$PurchaseCheckCallback(this));
	}
}
