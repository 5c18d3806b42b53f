package image.pipeline;

/**
 * A width and height in fractional pixels, as a page is laid out at a scale.
 */
public final class FloatSize {
    public final float width;
    public final float height;

    public FloatSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "width=" + width + ", height=" + height;
    }
}
