/*
 * Scroll direction choices, of which only top-to-bottom is defined.
 */
package epub;

public enum ScrollDirection {
    TOP_TO_BOTTOM
}
