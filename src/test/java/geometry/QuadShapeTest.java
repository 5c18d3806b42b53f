/*
 * Checks that a selection's bounds are the smallest rectangle holding all its quads, and that an
 * empty selection has null bounds.
 */
package geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuadShapeTest {

    /**
     * Builds an axis-aligned quad from its edges, with the corners in the order top-left,
     * top-right, bottom-right, bottom-left.
     */
    static QuadShape quad(float left, float top, float right, float bottom) {
        return new QuadShape(new PointF(left, top), new PointF(right, top), new PointF(right, bottom),
                new PointF(left, bottom), null);
    }

    @Test
    public void aSelectionsBoundsHoldEveryQuad() {
        // Left 10 and bottom 60 come from the second quad, and top 5 and right 90 come from the
        // first.
        assertEquals(new RectF(10, 5, 90, 60), QuadShape.getBounds(Arrays.asList(quad(20, 5, 90, 20), quad(10, 40, 30, 60))));
        assertNull(QuadShape.getBounds(Collections.emptyList()));
    }
}
