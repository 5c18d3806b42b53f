/*
 * Keeps one four-vertex quad in a VertexBuffer from attach until release, and draws each rectangle
 * as that quad moved and scaled through the renderer's model matrix. A filled rectangle is one
 * quad. An outline is four bands, each strokeWidth thick, laid inside the rectangle's edges. The
 * colour and stroke width stay set across draws until changed.
 */
package render;

import android.graphics.RectF;

/**
 * Draws plain rectangles, filled or outlined, in one colour through a {@link GlRenderer}.
 */
public class Painter {

    /**
     * Whether a rectangle is filled or only its outline is drawn.
     */
    public enum PaintStyle {
        FILL,
        STROKE
    }

    private GlRenderer renderer;
    private VertexBuffer buffer;
    private int color;
    /**
     * The outline thickness, in the same units as the rectangle coordinates.
     */
    private float strokeWidth = 1.0F;

    /**
     * Needs a current GL context, as it uploads the unit quad.
     */
    public void attach(GlRenderer renderer) {
        // Frees any earlier quad, so calling attach twice does not leave a buffer behind.
        release();
        this.renderer = renderer;
        buffer = new VertexBuffer(4);
        UnitQuadData.fillPositions(buffer);
        UnitQuadData.fillTexCoords(buffer);
        buffer.upload();
    }

    public void release() {
        if (buffer != null) {
            buffer.destroy();
            buffer = null;
        }
        renderer = null;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void drawRect(RectF rect, PaintStyle style) {
        drawRect(rect.left, rect.top, rect.right, rect.bottom, style);
    }

    /**
     * Draws nothing before attach or after release.
     */
    public void drawRect(float left, float top, float right, float bottom, PaintStyle style) {
        if (renderer == null || buffer == null) {
            return;
        }
        // Turns off vertex colour and texture and sets the secondary colour to 0, so the fragment
        // colour comes from the primary colour.
        renderer.setVertexColorEnabled(false);
        renderer.setTextureId(0);
        renderer.setPrimaryColor(color);
        renderer.setSecondaryColor(0);
        if (style == PaintStyle.FILL) {
            fill(left, top, right, bottom);
            return;
        }
        // Example: rectangle 0,0,10,10 with width 2 gives a top band over y 0 to 2 and a bottom
        // band over y 8 to 10. The side bands span y 2 to 8 at x 0 to 2 and x 8 to 10, so no
        // corner is drawn twice.
        float w = strokeWidth;
        fill(left, top, right, top + w);
        fill(left, bottom - w, right, bottom);
        fill(left, top + w, left + w, bottom - w);
        fill(right - w, top + w, right, bottom - w);
    }

    private void fill(float left, float top, float right, float bottom) {
        // Skips empty or inverted bands. For example, when strokeWidth is at least half the
        // height, the side bands have bottom at or above top.
        if (right <= left || bottom <= top) {
            return;
        }
        // Reset first, so each band's translate and scale do not stack on the previous band's.
        renderer.resetModelMatrix();
        renderer.translate(left, top, 0.0F);
        renderer.scale(right - left, bottom - top, 1.0F);
        renderer.draw(DrawMode.TRIANGLE_STRIP, buffer, 0, 4);
    }
}
