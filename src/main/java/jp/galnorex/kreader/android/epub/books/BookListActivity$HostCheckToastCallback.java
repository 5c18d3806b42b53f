/*
 * After the BookFetchTask started by HostCheckCallback finishes, gives the activity another chance
 * to handle the host result with the same match flag. Only if it declines is loading cleared and
 * any non-null toast shown.
 */
package jp.galnorex.kreader.android.epub.books;

import android.widget.Toast;

class BookListActivity$HostCheckToastCallback implements BookFetchTask.ToastCallback {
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

	private final BookListActivity$HostCheckCallback owner;
	private final boolean hostMatched;

	BookListActivity$HostCheckToastCallback(BookListActivity$HostCheckCallback owner, boolean hostMatched) {
		this.owner = owner;
		this.hostMatched = hostMatched;
	}
}
