package page;

/**
 * A region of a page: none, its left half, the whole page or its right half (in this order,
 * which the page layout keys on).
 */
public enum PagePosition {
    NONE,
    LEFT,
    WHOLE,
    RIGHT
}
