package epub;

/**
 * The order in which a publication's pages progress.
 */
public enum PageDirection {
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT,
    TOP_TO_BOTTOM
}
