package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.List;

import app.dialog.ScreenClass;
import jp.galnorex.kreader.android.epub.widget.BookImageListDialog;

class MyBookListActivity$MenuActionHandler$ListCallback implements api.BookListTask.FinishedCallback {
	final MyBookListActivity$MenuActionHandler owner;
	
	MyBookListActivity$MenuActionHandler$ListCallback(MyBookListActivity$MenuActionHandler owner) {
		this.owner = owner;
	}

	/**
	 * Opens the CLASS_BOOK_LIST dialog with the given books and title; a choice goes to
	 * ListSelectCallback for deletion.
	 */
	@Override
	public void showListDialog(List books, String title) {
		BookImageListDialog dialog = new BookImageListDialog(owner.activity, owner.activity.getSupportFragmentManager(), ScreenClass.CLASS_BOOK_LIST, books, title);
		dialog.setListener(new MyBookListActivity$MenuActionHandler$ListCallback$ListSelectCallback(this));
		dialog.showDialog();
	}
}
