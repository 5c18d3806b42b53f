/*
 * Three text size levels, each with a value (SMALL 0, MEDIUM 1, LARGE 2) and a separate index from
 * toIndex.
 */
package app.bookshelf.ui;

public enum TextSizeLevel {

    LARGE(0x2),
    MEDIUM(0x1),
    SMALL(0);

    private int value;

    TextSizeLevel(int value) {
        this.value = value;
    }

    /**
     * Index scheme is LARGE 1, MEDIUM 2, SMALL 3; fromLegacyValue maps it back.
     */
    public static int toIndex(TextSizeLevel level) {
        switch (level) {
            case MEDIUM:
                return 0x2;
            case LARGE:
                return 0x1;
            case SMALL:
                return 0x3;
        }

        return 0x1;
    }

    /**
     * Inverts getValue; any input other than 1 or 2, such as 0 or 5, gives SMALL.
     */
    public static TextSizeLevel fromValue(int index) {
        switch (index) {
            case 0x1:
                return MEDIUM;
            case 0x2:
                return LARGE;
        }

        return SMALL;
    }

    /**
     * Inverts toIndex; unlisted inputs, including 1, give LARGE.
     */
    public static TextSizeLevel fromLegacyValue(int index) {
        switch (index) {
            case 0x2:
                return MEDIUM;
            case 0x3:
                return SMALL;
        }

        return LARGE;
    }

    public int getValue() {
        return this.value;
    }
}
