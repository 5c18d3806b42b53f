package jp.galnorex.kreader.android.epub.books.mybook;

class MyBookListActivity$MenuActionHandler$SyncActionCallback$SyncDoneCallbackA implements api.ShelfTask.ShelfTaskCallback {
	final MyBookListActivity$MenuActionHandler$SyncActionCallback owner;
	
	MyBookListActivity$MenuActionHandler$SyncActionCallback$SyncDoneCallbackA(MyBookListActivity$MenuActionHandler$SyncActionCallback owner) {
		this.owner = owner;
	}
	
	/**
	 * Success and failure are handled alike and the result code is ignored, so the screen returns
	 * to normal mode either way.
	 */
	@Override
	public void onSuccess() {
		owner.owner.activity.resetToNormalMode();
		owner.owner.activity.refreshBooks();
	}

	@Override
	public void onFailure(app.sync.ApiResultCode resultCode) {
		owner.owner.activity.resetToNormalMode();
		owner.owner.activity.refreshBooks();
	}
}
