package app.bookshelf.ui;

import android.content.Context;
import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.BookInfoServerManagementActivity;

/**
 * Takes the same arguments as the delete listener but routes to the custom-storage settings
 * handler; the context is passed separately from the activity.
 */
public final class ServerManagementSaveListener implements View.OnClickListener {

	public final BookInfoServerManagementActivity activity;
	public final Context context;

	public ServerManagementSaveListener(BookInfoServerManagementActivity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	@Override
	public final void onClick(View buttonProxy) {
		BookInfoServerManagementActivity.onCustomStorageSettingsClick(activity, context, buttonProxy);
	}
}
