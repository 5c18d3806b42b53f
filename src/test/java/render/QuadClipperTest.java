/*
 * One QuadClipper is checked from before attach to after release. Going by the assertion messages,
 * drawClipped takes a texture id, the texture's width and height, a source rectangle and a target
 * rectangle, and returns whether any part is drawn.
 */
package render;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Textured quads are clipped to their texture before they are drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class QuadClipperTest {

    @Test
    public void drawsOnlyWhatLiesOnTheTexture() {
        QuadClipper clipper = new QuadClipper();
        assertFalse("nothing is drawn before attach", clipper.drawClipped(1, 64, 64, 0, 0, 32, 32, 0, 0, 64, 64));

        GlRenderer renderer = new GlRenderer();
        renderer.init();
        clipper.attach(renderer);
        // The source runs from x -10 to 90; clipped to the 64-wide texture, the span 0 to 64 is
        // left, so something is drawn.
        assertTrue(clipper.drawClipped(1, 64, 64, -10, 0, 90, 50, 0, 0, 200, 100));
        assertFalse("a source beyond the texture", clipper.drawClipped(1, 64, 64, 64, 0, 90, 50, 0, 0, 200, 100));
        assertFalse("no texture", clipper.drawClipped(0, 64, 64, 0, 0, 32, 32, 0, 0, 64, 64));
        assertFalse("a reversed target", clipper.drawClipped(1, 64, 64, 0, 0, 32, 32, 64, 0, 0, 64));

        try {
            renderer.setTextureRect(0, 64, 0, 0, 1, 1);
            throw new AssertionError("a texture without width is refused");
        } catch (IllegalArgumentException expected) {
        }
        clipper.release();
        assertFalse("nothing is drawn after release", clipper.drawClipped(1, 64, 64, 0, 0, 32, 32, 0, 0, 64, 64));
    }
}
