package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.BookInfoServerManagementActivity;

/**
 * No fields, so the handler works only from the tapped view.
 */
public final class ServerManagementTapListener implements View.OnClickListener {

	@Override
	public final void onClick(View buttonProxy) {
		BookInfoServerManagementActivity.onServerManagementTap(buttonProxy);
	}
}
