/*
 * Checks a position index, which may equal size, and builds a readable message when the check
 * fails.
 */
package common.util;

public abstract class Preconditions {
    public static int checkPositionIndex(int index, int size, String desc) {
        // With size 5, indices 0 through 5 pass, while -1 and 6 throw.
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException(badPositionIndexMessage(index, size, "index"));
        }
        return index;
    }

    private static String badPositionIndexMessage(int index, int size, String desc) {
        if (index < 0) {
            return Strings.lenientFormat("%s (%s) must not be negative", desc, index);
        }
        // An index above a negative size reports the size itself as invalid.
        if (size >= 0) {
            return Strings.lenientFormat("%s (%s) must not be greater than size (%s)", desc, index, size);
        }
        throw new IllegalArgumentException("negative size: " + size);
    }
}
