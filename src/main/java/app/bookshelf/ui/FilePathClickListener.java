/*
 * Routes a click to BookInfoServerManagementActivity.onFilePathClick, passing the activity
 * captured at construction and the clicked view.
 */
package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.BookInfoServerManagementActivity;

public final class FilePathClickListener implements View.OnClickListener {

	public final BookInfoServerManagementActivity activity;

	public FilePathClickListener(BookInfoServerManagementActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View buttonProxy) {
		BookInfoServerManagementActivity.onFilePathClick(activity, buttonProxy);
	}
}
