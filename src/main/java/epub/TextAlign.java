package epub;

/**
 * Horizontal alignment of the text; DEFAULT leaves it to the book's style. The viewer reads the
 * ordinal (0 none, 1 centre, 2 left, 3 right), so the order is fixed.
 */
public enum TextAlign {
    DEFAULT,
    CENTER,
    LEFT,
    RIGHT
}
