package search;

/**
 * How much of the book a text search covers.
 */
public enum SearchScope {
}
