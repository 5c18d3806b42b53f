package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.List;

import jp.galnorex.kreader.android.epub.support.BookStorage;
import jp.galnorex.kreader.android.epub.widget.BookImageListDialog;
import app.bookshelf.ui.BookInfoSource;

class MyBookListActivity$MenuActionHandler$ListCallback$ListSelectCallback implements BookImageListDialog.OnBooksSelectedListener {
	final MyBookListActivity$MenuActionHandler$ListCallback owner;
	
	MyBookListActivity$MenuActionHandler$ListCallback$ListSelectCallback(MyBookListActivity$MenuActionHandler$ListCallback owner) {
		this.owner = owner;
	}
	
	@Override
	public void onSelected(List books) {
		// One selected book with a stored file is enough to ask first; the whole list is then
		// deleted only from the dialog's click.
		for (Object item : books) {
			BookInfoSource b = (BookInfoSource) item;
			boolean b2 = BookStorage.hasBookFile(owner.owner.activity, b.getVersion());
			if (b2) {
				MyBookListActivity$MenuActionHandler$ListCallback$ListSelectCallback$ConfirmClickListener confirmClickListener =
						new MyBookListActivity$MenuActionHandler$ListCallback$ListSelectCallback$ConfirmClickListener(this, books);
				BookStorage.createNoticeDialog(owner.owner.activity, confirmClickListener).show();
				return;
			}
		}
		// No selected book has a file, so delete without asking; an empty list also lands here.
		owner.owner.activity.deleteSelected(books);
	}
}
