package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.widget.ItemListSheet;
import jp.galnorex.kreader.android.epub.widget.Notifier;

class MyBookListActivity$MenuActionHandler$BookListListener implements ItemListSheet.Callback {
	final MyBookListActivity$MenuActionHandler owner;

	MyBookListActivity$MenuActionHandler$BookListListener(MyBookListActivity$MenuActionHandler owner) {
		this.owner = owner;
	}

	@Override
	public void onItemChecked(long shelfId, List checked, Map map, List kept) {
		CharSequence message = owner.activity.getText(R.string.fix_bookshelf_dialog_title);
		Notifier.show(owner.activity, owner.activity.getText(R.string.fix_notifier_title), this.getClass().getName(), message);
		// Steps run in this order: add to the shelf, return to normal mode, refresh, then apply
		// the checked state.
		owner.activity.addBooksToBookshelf(shelfId, checked);
		owner.activity.resetToNormalMode();
		owner.activity.refreshBooks();
		owner.activity.applyCheckedItems(checked, map, kept);
	}
	
	@Override
	public List getItems() {
		// prepareItems runs before every read of items.
		owner.activity.prepareItems();
		return owner.activity.items;
	}

	@Override
	public void onItemUnchecked(long shelfId, List checked, Map map, List kept) {
		CharSequence message = owner.activity.getText(R.string.fix_take_out_dialog_title);
		Notifier.show(owner.activity, owner.activity.getText(R.string.fix_notifier_title), getClass().getName(), message);
		// Removal runs in BookUncheckTask, while adding is called directly on the callback's
		// thread.
		owner.activity.new BookUncheckTask(shelfId, checked, map, kept).execute(new Void[0]);
	}

	@Override
	public void onSelectionSaved(List selectedIds) {
		owner.activity.showCreateBookshelfDialog(selectedIds);
	}
}
