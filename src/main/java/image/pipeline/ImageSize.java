/*
 * Size levels whose pixel values double at each step, 256 to 2048.
 */
package image.pipeline;

public enum ImageSize {
    SMALL(256),
    MEDIUM(512),
    LARGE(1024),
    XLARGE(2048);

    public final int pixelSize;

    ImageSize(int pixelSize) {
        this.pixelSize = pixelSize;
    }
}
