/*
 * Four bookshelf sort orders, each carrying an integer code equal to its declaration index.
 */
package app.bookshelf.ui;

public enum BookshelfSortOrder {

    NAME(0x0),
    CREATE_AT(0x1),
    LAST_ADD_BOOK_AT(0x2),
    HAND(0x3);

    private int value;

    BookshelfSortOrder(int value) {
        this.value = value;
    }

    /**
     * Inverts getValue for codes 0 to 3; any other code returns null, so callers must handle a
     * null result.
     */
    public static BookshelfSortOrder fromCode(int code) {
        switch (code) {
            case 0x0:
                return NAME;
            case 0x1:
                return CREATE_AT;
            case 0x2:
                return LAST_ADD_BOOK_AT;
            case 0x3:
                return HAND;
        }

        return null;
    }

    public int getValue() {
        return value;
    }
}
