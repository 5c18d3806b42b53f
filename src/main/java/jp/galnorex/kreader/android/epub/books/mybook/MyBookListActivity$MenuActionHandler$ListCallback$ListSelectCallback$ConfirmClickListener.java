package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;

import java.util.List;

class MyBookListActivity$MenuActionHandler$ListCallback$ListSelectCallback$ConfirmClickListener implements DialogInterface.OnClickListener {
	final MyBookListActivity$MenuActionHandler$ListCallback$ListSelectCallback owner;
	final List books;
	
	MyBookListActivity$MenuActionHandler$ListCallback$ListSelectCallback$ConfirmClickListener(
			MyBookListActivity$MenuActionHandler$ListCallback$ListSelectCallback owner, List books) {
		this.owner = owner;
		this.books = books;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		owner.owner.owner.activity.deleteSelected(books);
	}
}
