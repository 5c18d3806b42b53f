package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.List;

import jp.galnorex.kreader.android.epub.widget.BookImageDialog;

class MyBookListActivity$MenuActionHandler$BookSelectCallback implements api.BookshelfListTask.ResultCallback {
	final MyBookListActivity$MenuActionHandler owner;

	MyBookListActivity$MenuActionHandler$BookSelectCallback(MyBookListActivity$MenuActionHandler owner) {
		this.owner = owner;
	}
	
	/**
	 * Shows the shelf dialog with the fetched titles and checked list, passing readOnly unchanged;
	 * confirming applies the selection.
	 */
	@Override
	public void onFinished(List bookTitleList, List checkedList, boolean readOnly) {
		BookImageDialog dialog = new BookImageDialog(owner.activity, owner.activity.getSupportFragmentManager(), checkedList, readOnly, bookTitleList);
		dialog.setOnConfirmListener(new MyBookListActivity$MenuActionHandler$BookSelectCallback$ShelfListCallback(this));
		dialog.showDialog();
	}
}
