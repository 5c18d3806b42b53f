package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;

import java.util.HashMap;

import jp.galnorex.kreader.android.epub.R;
import app.subscription.CourseStatusManager;
import app.subscription.SubscriptionUtil;
import util001.framework.init.AppStrings;

class MyBookListActivity$CheckPurchaseCallback$PurchaseCheckCallback implements CourseStatusManager.StatusListener {
	final MyBookListActivity$CheckPurchaseCallback owner;

	MyBookListActivity$CheckPurchaseCallback$PurchaseCheckCallback(MyBookListActivity$CheckPurchaseCallback owner) {
		this.owner = owner;
	}
	
	@Override
	public void onResultsUpdated(HashMap hashMap) {
		SubscriptionUtil.showEntryErrors(owner.activity.hostActivity, hashMap);
	}

	@Override
	public void onStatesUpdated(HashMap hashMap) {
		SubscriptionUtil.showEntryResults(owner.activity.hostActivity, hashMap);
		// One SUCCESS_ENTRY in the map is enough; otherwise a not-purchased toast is shown and
		// nothing is loaded.
		boolean success = new CourseStatusManager().anyResultIs(hashMap, CourseStatusManager.EntryResult.SUCCESS_ENTRY);
		if (!success) {
			Toast.makeText(owner.activity.hostActivity, R.string.subscription_label_sync_not_purchased, Toast.LENGTH_LONG).show();
            return;
        }
		// 定期講読自動追加処理
		if (!owner.bookId.contains(AppStrings.ENTRY_MARKER)) {
			SubscriptionUtil.confirmEntryAsync(owner.activity.hostActivity, owner.bookId, owner.activity.handler2, true, new MyBookListActivity$CheckPurchaseCallback$PurchaseCheckCallback$DownloadDoneCallback(this));
			return;
        }
		owner.activity.loadSubscribedBooks();
	}
}
