/*
 * Ends a check begun by ServerCheckCallback by re-asking the activity through handleHostResult
 * with the carried match flag. If it declines, loading is cleared and a non-null toast is shown.
 */
package jp.galnorex.kreader.android.epub.books;

import android.widget.Toast;

class BookListActivity$ServerCheckToastCallback implements BookFetchTask.ToastCallback {
	@Override
	public void onResult(Toast toast) {
		if (this.owner.activity
			.handleHostResult(this.owner.serverUrl, this.hostMatched)) {
			return;
		}
		this.owner.activity.setLoading(false);
		if(toast == null)
			return;
		this.owner.activity.showToast(toast);
	}

	private final BookListActivity$ServerCheckCallback owner;
	private final boolean hostMatched;

	BookListActivity$ServerCheckToastCallback(BookListActivity$ServerCheckCallback owner, boolean hostMatched) {
		this.owner = owner;
		this.hostMatched = hostMatched;
	}
}
