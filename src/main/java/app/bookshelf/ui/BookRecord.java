package app.bookshelf.ui;

/**
 * A purchased book on the shelf. The shelf queries build one from a row's _uuid wherever the row
 * comes from the purchased tables (books_server/books_local); a row from the sample tables becomes
 * a plain BookEntry instead, so instanceof BookRecord tells an owned book from a sample.
 */
public class BookRecord extends BookEntry {

	public BookRecord(final String key) {
		super(key);
	}
}
