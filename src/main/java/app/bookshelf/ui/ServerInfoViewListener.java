package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.BookInfoServerManagementActivity;

/**
 * Keeps no state, so a single instance may be shared across views.
 */
public final class ServerInfoViewListener implements View.OnClickListener {

	@Override
	public final void onClick(View viewProxy) {
		BookInfoServerManagementActivity.onServerInfoViewClick(viewProxy);
	}
}
