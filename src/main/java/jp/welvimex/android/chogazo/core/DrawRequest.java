package jp.welvimex.android.chogazo.core;

import android.content.Context;

import render.GlRenderer;
import render.Painter;
import render.QuadClipper;

/**
 * What a frame of the page view is drawn with: the clipper for page textures, the painter for
 * plain rectangles and the overlay for the gutter's shadow, all bound to the same renderer.
 */
class DrawRequest {
    private final QuadClipper clipper = new QuadClipper();
    private final Painter painter = new Painter();
    private final OverlayRenderer overlay;

    DrawRequest(Context context) {
        overlay = new OverlayRenderer(context);
    }

    /**
     * Needs a current GL context.
     */
    void attach(GlRenderer renderer) {
        clipper.attach(renderer);
        painter.attach(renderer);
        overlay.init(renderer);
    }

    void release() {
        clipper.release();
        painter.release();
        overlay.release();
    }

    QuadClipper getClipper() {
        return clipper;
    }

    Painter getPainter() {
        return painter;
    }

    OverlayRenderer getOverlay() {
        return overlay;
    }
}
