/*
 * Holds an immutable, strictly positive width and height with value equality and a matching hash
 * code.
 */
package image.pipeline;

public final class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        if (width <= 0 || height <= 0){
            throw new IllegalArgumentException("width=" + width + ", height=" + height);
        }
        this.width = width;
        this.height = height;
    }

    @Override
    public int hashCode() {
        // Rotating width by 16 bits before the XOR keeps swapped sizes apart: Size(1,2) hashes to
        // 65538, while Size(2,1) hashes to 131073.
        return height ^ (width >>> 16 | width << 16);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null){
            return false;
        }
        if (this == obj){
            return true;
        }
        if (!(obj instanceof Size)){
            return false;
        }
        Size o = (Size) obj;
        return width == o.width && height == o.height;
    }

    @Override
    public String toString() {
        return "width=" + width + ", height=" + height;
    }
}
