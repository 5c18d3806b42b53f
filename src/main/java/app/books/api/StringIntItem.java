package app.books.api;

import app.sync.ProductInfo;

public class StringIntItem extends ProductInfo{

	/**
	 * Only title and price reach ProductInfo. The other three constructor arguments are always null.
	 */
	public StringIntItem(String title, int price) {
		super(title, null, price, null, null);
	}
}
