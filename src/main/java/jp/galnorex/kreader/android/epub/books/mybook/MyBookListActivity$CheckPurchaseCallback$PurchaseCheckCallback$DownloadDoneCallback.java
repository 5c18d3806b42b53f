package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.HashMap;

import app.subscription.CourseStatusManager;

/**
 * Reloads subscribed books once confirmation reports states; onResultsUpdated does nothing, so
 * only a states update reloads the list.
 */
class MyBookListActivity$CheckPurchaseCallback$PurchaseCheckCallback$DownloadDoneCallback implements CourseStatusManager.StatusListener {
	final MyBookListActivity$CheckPurchaseCallback$PurchaseCheckCallback owner;

	MyBookListActivity$CheckPurchaseCallback$PurchaseCheckCallback$DownloadDoneCallback(MyBookListActivity$CheckPurchaseCallback$PurchaseCheckCallback owner) {
		this.owner = owner;
	}
	
	@Override
	public void onResultsUpdated(HashMap hashMap) {
	}

	@Override
	public void onStatesUpdated(HashMap hashMap) {
		owner.owner.activity.loadSubscribedBooks();
	}
}
