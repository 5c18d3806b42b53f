/*
 * Turns a compound button's checked-state change into a call to the static
 * BookInfoServerManagementActivity.onDownloadDialogToggled, passing the activity stored at
 * construction, the button and its new state.
 */
package app.bookshelf.ui;

import android.widget.CompoundButton;

import jp.galnorex.kreader.android.epub.bookshelf.BookInfoServerManagementActivity;

public final class BookInfoCheckListener implements CompoundButton.OnCheckedChangeListener {

	public final BookInfoServerManagementActivity activity;

	public BookInfoCheckListener(BookInfoServerManagementActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonProxy, boolean isChecked) {
		BookInfoServerManagementActivity.onDownloadDialogToggled(activity, buttonProxy, isChecked);
	}
}
