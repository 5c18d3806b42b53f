package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.BookInfoServerManagementActivity;

/**
 * Stateless; the static handler receives only the clicked view.
 */
public final class ServerInfoClickListener implements View.OnClickListener {

	@Override
	public final void onClick(View viewProxy) {
		BookInfoServerManagementActivity.onServerInfoClick(viewProxy);
	}
}
