/*
 * Maps seven bookshelf display sizes to and from integer codes in three schemes. getValue gives
 * the declaration index, toCode gives that index plus one, and fromCodeHalved with halved false
 * turns a toCode result back into its size.
 */
package app.bookshelf.ui;

public enum BookshelfDisplaySize {

    LARGEST(0x0),
    LARGE(0x1),
    MEDIUM(0x2),
    SMALL(0x3),
    SMALLEST(0x4),
    TABLE_SMALL(0x5),
    TABLE_SMALLEST(0x6);

    private int value;

    BookshelfDisplaySize(int value) {
        this.value = value;
    }

    public static int toCode(BookshelfDisplaySize size) {
        switch (size) {
            case LARGEST:
                return 0x1;

            case LARGE:
                return 0x2;

            case MEDIUM:
            default:
                return 0x3;

            case SMALL:
                return 0x4;

            case SMALLEST:
                return 0x5;

            case TABLE_SMALL:
                return 0x6;

            case TABLE_SMALLEST:
                return 0x7;
        }
    }

    /**
     * Codes 1 to 4 give SMALL, MEDIUM, LARGE and LARGEST; 5 and every other value, including 0,
     * give SMALLEST, so the TABLE_ sizes never come out.
     */
    public static BookshelfDisplaySize fromCode(int code) {
        switch (code) {
            case 0x1:
                return SMALL;

            case 0x2:
                return MEDIUM;

            case 0x3:
                return LARGE;

            case 0x4:
                return LARGEST;

            case 0x5:
            default:
                return SMALLEST;
        }
    }

    /**
     * With halved true, integer division runs first: 7 becomes 3 and yields MEDIUM, 5 becomes 2
     * and yields LARGE; 3 and unlisted codes yield MEDIUM.
     */
    public static BookshelfDisplaySize fromCodeHalved(int code, boolean halved) {
        if (halved) {
            code = code / 0x2;
        }
        switch (code) {
            case 0x1:
                return LARGEST;

            case 0x2:
                return LARGE;

            case 0x4:
                return SMALL;

            case 0x5:
                return SMALLEST;

            case 0x6:
                return TABLE_SMALL;

            case 0x7:
                return TABLE_SMALLEST;
        }

        return MEDIUM;
    }

    public int getValue() {
        return value;
    }
}
