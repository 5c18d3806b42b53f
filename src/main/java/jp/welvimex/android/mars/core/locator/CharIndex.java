package jp.welvimex.android.mars.core.locator;

/**
 * A place in a book's text: the index of an item (node or spine item) and a character within it.
 */
public class CharIndex {
    public final int first;
    public final int second;

    public CharIndex(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
