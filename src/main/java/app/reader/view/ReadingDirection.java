package app.reader.view;

/**
 * Book reading direction.
 */
public enum ReadingDirection {
    LEFT_TO_RIGHT,
    /**
     * The trailing comma after the last constant is legal and changes nothing.
     */
    TOP_TO_BOTTOM,
}
