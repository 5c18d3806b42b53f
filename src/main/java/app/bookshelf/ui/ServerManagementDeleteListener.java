package app.bookshelf.ui;

import android.content.Context;
import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.BookInfoServerManagementActivity;

/**
 * The context is stored apart from the activity and both are passed on; they need not be the same
 * object.
 */
public final class ServerManagementDeleteListener implements View.OnClickListener {

	public final BookInfoServerManagementActivity activity;
	public final Context context;

	public ServerManagementDeleteListener(BookInfoServerManagementActivity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	@Override
	public final void onClick(View buttonProxy) {
		BookInfoServerManagementActivity.onCustomStorageClick(activity, context, buttonProxy);
	}
}
