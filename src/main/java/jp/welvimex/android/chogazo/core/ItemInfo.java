package jp.welvimex.android.chogazo.core;

/**
 * A page as a layout places it: its content, its side of the spread, the index of the spread it
 * belongs to, and for a page shown alone its scroll direction and orientation.
 */
public class ItemInfo {
    public final PageEntry content;
    public final Alignment alignment;
    public final int position;
    public final ScrollDirection scrollDirection;
    public final Orientation orientation;

    ItemInfo(PageEntry content, Alignment alignment, int position) {
        this(content, alignment, position, ScrollDirection.NONE, Orientation.BOTH);
    }

    ItemInfo(PageEntry content, Alignment alignment, int position,
             ScrollDirection scrollDirection, Orientation orientation) {
        this.content = content;
        this.alignment = alignment;
        this.position = position;
        this.scrollDirection = scrollDirection;
        this.orientation = orientation;
    }

    ItemInfo withIndex(int position) {
        return new ItemInfo(content, alignment, position, scrollDirection, orientation);
    }

    /**
     * A page of a document waits for its image; a page built from a key alone is ready at once.
     */
    boolean isReady() {
        return false;
    }
}
