/*
 * Draws page content as one textured full-size quad with an optional alpha. init creates a render
 * target and a four-vertex surface, and setSize rebuilds the quad geometry. draw binds both, lets
 * the page render, and then draws the quad in white with the current alpha. destroy releases the
 * surface and target. Until init runs, and after destroy, draw does nothing.
 */
package jp.welvimex.android.mars.core;

import android.graphics.Color;

class PageBlender {

    private ViewerRenderer renderer;
    private RenderTarget target;
    private PageSurface surface;
    private int width;
    private int height;
    /**
     * Alpha used for the quad colour; 255 draws fully opaque with blending off.
     */
    private int alpha = 255;

    /**
     * Returns this so setAlpha can be chained straight into draw.
     */
    PageBlender setAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    void resetAlpha() {
        setAlpha(255);
    }

    void init(ViewerRenderer renderer) {
        this.renderer = renderer;

        target = renderer.createRenderTarget(4);

        for (int i = 0; i < target.getHandle(); i++) {
            target.setSize(i, i);
        }

        target.unbind();

        // updateQuad runs last so that a size set before init takes effect once the surface
        // exists.
        this.surface = renderer.createSurface(4);

        updateQuad();
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;

        updateQuad();
    }

    void draw(PageContent page) {
        if (renderer == null) {
            return;
        }
        if (target == null) {
            return;
        }
        if (surface == null) {
            return;
        }

        target.bind();
        surface.bind();
        page.render();
        renderer.prepare();
        renderer.setColor(Color.argb(alpha, 255, 255, 255));
        renderer.setTexture(0);
        // Blending is turned on only for a translucent quad. For example, alpha 128 enables it and
        // 255 leaves it off.
        renderer.setBlendEnabled(alpha < 255);
        // Four vertices drawn as a triangle strip form two triangles that cover the whole width by
        // height rectangle.
        renderer.drawArrays(PrimitiveType.TRIANGLE_STRIP, 0, 4);
    }

    void destroy() {
        if (surface != null) {
            surface.destroy();
            surface = null;
        }

        if (target != null) {
            target.destroy();
            target = null;
        }

        // The renderer is only dropped here, not destroyed, since it was supplied through init
        // rather than created here.
        renderer = null;
    }

    /**
     * Does nothing until a surface exists and both sizes are non-zero. The vertex order (0,0),
     * (0,h), (w,0), (w,h) is what a triangle strip needs to cover the rectangle. Texture
     * coordinates equal the vertex positions in pixels, so for 800 × 600 the last vertex is
     * (800,600) with texture (800,600). z is fixed at 1.
     */
    private void updateQuad() {
        if (surface == null) {
            return;
        }
        if (width == 0) {
            return;
        }
        if (height == 0) {
            return;
        }

        surface.setVertexIndex(0);
        surface.setVertex(0, 0, 1.0f);
        surface.setTexCoord(0, 0);

        surface.setVertexIndex(1);
        surface.setVertex(0, height, 1.0f);
        surface.setTexCoord(0, height);

        surface.setVertexIndex(2);
        surface.setVertex(width, 0, 1.0f);
        surface.setTexCoord(width, 0);

        surface.setVertexIndex(3);
        surface.setVertex(width, height, 1.0f);
        surface.setTexCoord(width, height);

        surface.end();
    }
}
