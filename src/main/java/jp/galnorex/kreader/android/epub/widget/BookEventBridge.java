package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.books.mybook.BookListBase;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListData;

/**
 * 絞り込みダイアログのイベントを本棚画面へ渡すハンドラ
 *
 * Handler to forward the Filter dialog events to the bookshelf screen
 */
class BookEventBridge implements ShortcutAdapter.ActionListener {

	/**
	 * appContext is cast to BookListBase on every event, so it must be a BookListBase or the cast
	 * throws.
	 */
	final BookFilterDialog filterDialog;

	/**
	 * The bridge holds the dialog so it can reach both the sheet and the screen behind it.
	 */
	BookEventBridge(BookFilterDialog filterDialog) {
		this.filterDialog = filterDialog;
	}

	// 表示状態の変更を本棚画面に渡す
	//
	// Forward the visibility change to the bookshelf screen
	@Override
	public void onDataChanged(boolean sysVisible, boolean userVisible) {
		((BookListBase)this.filterDialog.appContext).updateVisibility(sysVisible);
	}

	// 選択された項目を本棚画面に渡す
	//
	// Close the dialog and forward the selected item to the bookshelf screen
	@Override
	public void onItemSelected(MyBookListData select) {
		// The sheet is closed before the filter is applied.
		this.filterDialog.hideSheet();
		((BookListBase)this.filterDialog.appContext).applyFilterState(select);
	}

}
