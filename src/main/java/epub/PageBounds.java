package epub;

/**
 * A rectangle in page units; a size is a rectangle at the origin.
 */
public class PageBounds {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public PageBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public PageBounds(int width, int height) {
        this(0, 0, width, height);
    }
}
