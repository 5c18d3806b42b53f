package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.List;

import jp.galnorex.kreader.android.epub.widget.BookImageDialog;

class MyBookListActivity$MenuActionHandler$BookSelectCallback$ShelfListCallback implements BookImageDialog.OnConfirmListener {
	final MyBookListActivity$MenuActionHandler$BookSelectCallback owner;
	
	MyBookListActivity$MenuActionHandler$BookSelectCallback$ShelfListCallback(MyBookListActivity$MenuActionHandler$BookSelectCallback owner) {
		this.owner = owner;
	}
	
	@Override
	public void onConfirm(List selectedIds) {
		// Selection is applied before the refresh so the refreshed view shows the confirmed ids.
		owner.owner.activity.applySelection(selectedIds);
		owner.owner.activity.refreshSelection();
	}

}
