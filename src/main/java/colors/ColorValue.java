package colors;

/**
 * A colour that the viewer engine applies to a book's text, links, background or markers, as
 * alpha, red, green and blue; DEFAULT leaves the book's own colour.
 */
public final class ColorValue {
    public static final ColorValue DEFAULT = new ColorValue(0, 0, 0, 0);

    public final int alpha;
    public final int red;
    public final int green;
    public final int blue;

    private ColorValue(int alpha, int red, int green, int blue) {
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static ColorValue fromArgb(int alpha, int red, int green, int blue) {
        return new ColorValue(alpha, red, green, blue);
    }
}
