/*
 * Bookshelf sort orders, each tagged with an integer code from 0 to 5.
 */
package app.bookshelf.ui;

public enum BookSortMode {
	ADD(0), PURCHASE(1), SERIES(2), TITLE(3), RATING(4), HAND(5);

	public int value;
	
	private BookSortMode(int value) {
		this.value = value;
	}
}
