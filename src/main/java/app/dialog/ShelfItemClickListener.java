/*
 * Forwards a click on a shelf item to ShortcutAdapter.onItemClick, passing along the adapter and
 * the MyBookListData bound at construction.
 */
package app.dialog;

import android.view.View;

import jp.galnorex.kreader.android.epub.books.mybook.MyBookListData;
import jp.galnorex.kreader.android.epub.widget.ShortcutAdapter;

public final class ShelfItemClickListener implements View.OnClickListener {
	public final ShortcutAdapter widget;
	public final MyBookListData item;

	public ShelfItemClickListener(ShortcutAdapter widget, MyBookListData item) {
		this.widget = widget;
		this.item = item;
	}

	@Override
	public final void onClick(View view) {
		// Both fields are final, so each listener instance stays tied to one item.
		ShortcutAdapter.onItemClick(this.widget, this.item, view);
	}
}
