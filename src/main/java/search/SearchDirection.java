package search;

/**
 * Which way a text search runs from the current position.
 */
public enum SearchDirection {
}
