package app.books.api;

import app.sync.SyncItem;

public class StringIntItem extends SyncItem{

	/**
	 * Only title and price reach SyncItem. The other three constructor arguments are always null.
	 */
	public StringIntItem(String title, int price) {
		super(title, null, price, null, null);
	}
}
