/*
 * Draws a solid line and a fading shadow at the spine in the middle of a rectangle, on the left,
 * the right or both sides, through a ViewerRenderer. attach creates a four-vertex mesh and detach
 * destroys it. setSize stores the view size and rebuilds the mesh as a width-by-height quad whose
 * colour fades from clear to half-transparent black. Every strip drawn is that one quad, scaled
 * and moved, so drawing relies on a non-zero size having been set.
 */
package jp.welvimex.android.mars.core;

import android.graphics.Color;
import android.graphics.Rect;

class PageShadowRenderer {

    private ViewerRenderer context;
    private PageSurface mesh;
    private int width;
    private int height;

    /**
     * Strip widths grow with density times scale and are clamped so that line plus shadow fit in
     * half the view width. For example, density 2 and scale 1.5 give a line of 3 and a shadow of
     * 15; with a width of 30 the limit is 15, so the shadow is cut to 12.
     */
    private void drawShadow(Rect outerRect, float scale, float density, boolean left, boolean
            right) {
        if (context == null) {
            return;
        }
        if (mesh == null) {
            return;
        }

        if (!left && !right) {
            return;
        }

        mesh.bind();

        final float limitWidth = width / 2f;

        float maxWidth = 2f * density * scale / 2f;
        if (maxWidth > limitWidth) {
            maxWidth = limitWidth;
        }

        float shadowWidth = 10f * density * scale / 2f;
        // The shadow gets only what the line leaves of the limit; when the line already fills it,
        // the shadow width becomes zero and the gradient pass below is skipped.
        if (maxWidth + shadowWidth > limitWidth) {
            shadowWidth = limitWidth - maxWidth;
        }

        // x is the spine at the horizontal centre of outerRect, and every strip spans the
        // rectangle's full height from its top.
        float x = outerRect.centerX();
        float y = outerRect.top;
        float h = outerRect.height();

        context.resetState();

        // Solid line along the spine
        context.setTintColor(0xFFFFFFFF);
        context.setFillColor(0xFF000000);
        context.setVertexColorEnabled(false);
        if (left) {
            drawRect(x - maxWidth, y, maxWidth, h);
        }
        if (right) {
            drawRect(x, y, maxWidth, h);
        }
        // Gradient shadow next to the line, mirrored on the right side
        if (shadowWidth > 0f) {
            context.setFillColor(0x00000000);
            context.setVertexColorEnabled(true);
            if (left) {
                // The quad's dark edge is on its right, so it lies against the left line and fades
                // out to the left.
                drawRect(x - maxWidth - shadowWidth, y, shadowWidth, h);
            }
            if (right) {
                // A negative width mirrors the quad from x + maxWidth + shadowWidth back to x +
                // maxWidth, so its dark edge meets the right line and it fades out to the right.
                drawRect(x + maxWidth + shadowWidth, y, -shadowWidth, h);
            }
        }
    }

    /**
     * The mesh spans this.width by this.height, so dividing by those values scales it to exactly
     * the requested width and height, placed at (left, top).
     */
    private void drawRect(float left, float top, float width, float height) {
        if (context == null) {
            return;
        }

        context.loadIdentity();
        context.translate(left, top, 0f);
        context.scale(width / this.width, height / this.height, 1f);
        context.drawArrays(PrimitiveType.TRIANGLE_STRIP, 0, 4);
    }

    private void updateMesh() {
        if (mesh == null) {
            return;
        }

        // With a zero dimension no quad is written here; setSize rebuilds the mesh once both are
        // known.
        if (width == 0) {
            return;
        }
        if (height == 0) {
            return;
        }

        // Horizontal gradient from transparent to half-transparent black
        int col = Color.argb(128, 0, 0, 0);

        mesh.setVertexIndex(0);
        mesh.setVertex(0f, 0f, 1f);
        mesh.setColor(0);

        mesh.setVertexIndex(1);
        mesh.setVertex(0f, height, 1f);
        mesh.setColor(0);

        mesh.setVertexIndex(2);
        mesh.setVertex(width, 0f, 1f);
        mesh.setColor(col);

        mesh.setVertexIndex(3);
        mesh.setVertex(width, height, 1f);
        mesh.setColor(col);

        mesh.end();
    }

    void drawBothSides(Rect outerRect, float scale, float density) {
        drawShadow(outerRect, scale, density, true, true);
    }

    void drawLeftSide(Rect outerRect, float scale, float density) {
        drawShadow(outerRect, scale, density, true, false);
    }

    void drawRightSide(Rect outerRect, float scale, float density) {
        drawShadow(outerRect, scale, density, false, true);
    }

    void attach(ViewerRenderer context) {
        this.context = context;
        // Four vertices hold the single triangle-strip quad written by updateMesh, which returns
        // without writing if no size has been set yet.
        this.mesh = context.createMesh(4);
        updateMesh();
    }

    void detach() {
        if (mesh != null) {
            mesh.destroy();
            mesh = null;
        }
        context = null;
    }

    void setSize(int w, int h) {
        width = w;
        height = h;
        updateMesh();
    }

}
