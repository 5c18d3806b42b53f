package jp.galnorex.kreader.android.epub.books.mybook;

/**
 * Runs the login check after the reading-point update whether it succeeds or fails, so a failed
 * update never blocks it.
 */
class MyBookListActivity$ReloadCallback implements app.sync.LastReadingPointUpdateTask.Callback {
	final MyBookListActivity activity;
	final app.sync.LoginCheckTask loginCheck;
	
	MyBookListActivity$ReloadCallback(MyBookListActivity activity, app.sync.LoginCheckTask loginCheck) {
		this.activity = activity;
		this.loginCheck = loginCheck;
	}

	@Override
	public void onSuccess(app.sync.ApiResultCode resultCode) {
		loginCheck.execute(new Void[0]);
	}

	@Override
	public void onError() {
		loginCheck.execute(new Void[0]);
	}
}
