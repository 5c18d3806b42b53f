package image.pipeline;

/**
 * Tests of cells against a range of cells, and of rectangles against the view.
 */
final class Overlap {
    private Overlap() {
    }

    /**
     * Whether the cell (x, y) lies in the columns left..right-1 and rows top..bottom-1.
     */
    static boolean overlaps(int left, int top, int right, int bottom, int x, int y) {
        return left <= x && x < right && top <= y && y < bottom;
    }

    /**
     * Whether the rectangle crosses the view, which spans 0..width and 0..height.
     */
    static boolean intersects(Size view, float left, float top, float right, float bottom) {
        return left < view.width && right > 0 && top < view.height && bottom > 0;
    }
}
