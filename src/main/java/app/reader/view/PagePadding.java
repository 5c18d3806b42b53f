package app.reader.view;

/**
 * Reading view padding.
 */
public class PagePadding {

    // Padding values
    public final int paddingLeft;
    public final int paddingTop;
    public final int paddingRight;
    public final int paddingBottom;

    /**
     * Creates with default padding.
     */
    public PagePadding() {
        // Default is 10 on the left and right, 24 on the top and bottom.
        this(10, 24, 10, 24);
    }

    /**
     * Creates with specified paddings
     */
    public PagePadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        // Values are stored unchecked, so negative paddings are accepted.
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
    }
}
