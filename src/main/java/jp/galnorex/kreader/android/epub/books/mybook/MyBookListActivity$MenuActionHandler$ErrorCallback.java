package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.List;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.widget.DeleteBooksDialog;
import jp.galnorex.kreader.android.epub.widget.Notifier;

class MyBookListActivity$MenuActionHandler$ErrorCallback implements DeleteBooksDialog.BookSelectListener {
	final MyBookListActivity$MenuActionHandler owner;

	MyBookListActivity$MenuActionHandler$ErrorCallback(MyBookListActivity$MenuActionHandler owner) {
		this.owner = owner;
	}
	
	@Override
	public void onAllSelected(List books) {
		// The notice shows before the delete task starts; onKeptSelected only passes the kept
		// items to checkSelectedBooks.
		Notifier.show(owner.activity, owner.activity.getText(R.string.fix_notifier_title), getClass().getName(), owner.activity.getText(R.string.fix_delete_reason_selected));
		owner.activity.new BookDeleteTask(books).execute(new Void[0]);
	}

	@Override
	public void onKeptSelected(List items) {
		owner.activity.checkSelectedBooks(items);
	}
	
}
