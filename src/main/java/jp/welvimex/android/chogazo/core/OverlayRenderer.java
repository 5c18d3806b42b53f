/*
 * Draws a vertical dark band with soft faded sides, centred on a given x and spanning the scaled
 * surface height, through a GlRenderer. init builds a fixed 12-vertex, 18-index mesh of three
 * quads: left fade, opaque core and right fade. drawShadow rewrites the vertex positions and
 * colours on each call, uploads them and issues one triangle draw. release frees the buffers and
 * drops the renderer, and drawShadow returns without drawing until init has run.
 */
package jp.welvimex.android.chogazo.core;

import android.content.Context;
import android.graphics.Color;

class OverlayRenderer {

    /**
     * Half-transparent black (alpha 0x80) used on the inner side of both fade quads.
     */
    private static final int SHADOW_COLOR = 0x80000000;

    /**
     * Display density factor that scales the fixed 5 and 2 sizes used in drawShadow into pixels.
     */
    private final float density;

    private render.VertexBuffer vertices;
    private render.IndexBuffer indices;
    private render.GlRenderer mesh;

    OverlayRenderer(Context context) {
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Interpolates each ARGB channel linearly with ratio clamped to [0, 1]: 0 gives c1 and 1 gives
     * c2. For example 0x00000000 and 0x80000000 at 0.5 give alpha 64, i.e. 0x40000000.
     */
    private static int blendColor(int c1, int c2, float ratio) {
        ratio = Math.max(0f, Math.min(1f, ratio));
        int a1 = Color.alpha(c1);
        int r1 = Color.red(c1);
        int g1 = Color.green(c1);
        int b1 = Color.blue(c1);

        int a2 = Color.alpha(c2);
        int r2 = Color.red(c2);
        int g2 = Color.green(c2);
        int b2 = Color.blue(c2);

        int a = Math.round(a1 + (a2 - a1) * ratio);
        int r = Math.round(r1 + (r2 - r1) * ratio);
        int g = Math.round(g1 + (g2 - g1) * ratio);
        int b = Math.round(b1 + (b2 - b1) * ratio);

        return Color.argb(a, r, g, b);
    }

    void drawShadow(float left, float top, float scale, float width) {
        if (mesh == null) {
            return;
        }
        render.VertexBuffer vertices = this.vertices;
        if (vertices == null) {
            return;
        }
        render.IndexBuffer indices = this.indices;
        if (indices == null) {
            return;
        }
        if (width <= 0) {
            return;
        }
        // Full width of each fade quad before it is narrowed to fit the band.
        float edge = 5f * density * scale;
        render.GlRenderer mesh = this.mesh;
        image.pipeline.Size size = mesh.getSurfaceSize();
        if (size == null) {
            return;
        }
        float bottom = size.height * scale + top;

        // Splits half the band width into the core half-width (in) and the fade width (out). With
        // density 2 and scale 1, edge is 10 and in is 2. Width 40 (half 20) keeps out 10; width 20
        // (half 10) gives out 8; width 3 (half 1.5) clamps in to 1.5 and out to 0. In every case
        // in + out is at most half.
        float half = width / 2f;
        float in = 2f * density * scale / 2f;
        float out = 0f;
        if (in > half) {
            in = half;
        } else if (in + edge > half) {
            out = half - in;
        } else {
            out = edge;
        }

        int shadow = SHADOW_COLOR;
        int edge2 = 0x00000000;
        // A narrowed fade gets a darker outer colour so the falloff is not a hard step. Out 8 of
        // 10 gives ratio 0.2 and outer alpha round(25.6) = 26; out 0 makes the outer colour equal
        // the shadow.
        if (out < edge) {
            float ratio = (edge - out) / edge;
            edge2 = blendColor(edge2, shadow, ratio);
        }

        // Ordered left1 <= left2 <= left <= right2 <= right1, so the whole strip spans at most the
        // given width.
        float left2 = left - in;
        float left1 = left2 - out;
        float right2 = left + in;
        float right1 = right2 + out;

        // Vertices 0-3 form the left fade, from edge2 outside to the shadow colour inside.
        vertices.setPosition(0x0, left1, top, 0);
        vertices.setColor(0x0, edge2);
        vertices.setPosition(0x1, left1, bottom, 0);
        vertices.setColor(0x1, edge2);
        vertices.setPosition(0x2, left2, top, 0);
        vertices.setColor(0x2, shadow);
        vertices.setPosition(0x3, left2, bottom, 0);
        vertices.setColor(0x3, shadow);

        // Vertices 4-7 repeat the positions of 2-3 and 8-9 with opaque black, so colours do not
        // blend across the quad seams.
        vertices.setPosition(0x4, left2, top, 0);
        vertices.setColor(0x4, 0xFF000000);
        vertices.setPosition(0x5, left2, bottom, 0);
        vertices.setColor(0x5, 0xFF000000);
        vertices.setPosition(0x6, right2, top, 0);
        vertices.setColor(0x6, 0xFF000000);
        vertices.setPosition(0x7, right2, bottom, 0);
        vertices.setColor(0x7, 0xFF000000);

        // Vertices 8-11 mirror the left fade on the right side.
        vertices.setPosition(0x8, right2, top, 0);
        vertices.setColor(0x8, shadow);
        vertices.setPosition(0x9, right2, bottom, 0);
        vertices.setColor(0x9, shadow);
        vertices.setPosition(0xA, right1, top, 0);
        vertices.setColor(0xA, edge2);
        vertices.setPosition(0xB, right1, bottom, 0);
        vertices.setColor(0xB, edge2);
        vertices.upload();

        // Blending lets the fade alpha mix with what is already drawn; texture 0 with vertex
        // colours on makes the mesh draw plain colours.
        mesh.setBlendEnabled(true);
        mesh.reset();
        mesh.setTextureId(0);
        mesh.setSecondaryColor(-1);
        mesh.setVertexColorEnabled(true);
        mesh.drawMesh(render.DrawMode.TRIANGLES, vertices, indices, 0, indices.size());
    }

    /**
     * Calls release first so a repeated init frees the previous buffers. The index table splits
     * each of the three quads into two triangles.
     */
    void init(render.GlRenderer mesh) {
        release();
        this.mesh = mesh;
        this.vertices = new render.VertexBuffer(12);
        this.indices = new render.IndexBuffer(18);
        this.indices.set(0x0, 0x0); // triangle (0,1,2)
        this.indices.set(0x1, 0x1);
        this.indices.set(0x2, 0x2);
        this.indices.set(0x3, 0x1); // triangle (1,3,2)
        this.indices.set(0x4, 0x3);
        this.indices.set(0x5, 0x2);
        this.indices.set(0x6, 0x4); // triangle (4,5,6)
        this.indices.set(0x7, 0x5);
        this.indices.set(0x8, 0x6);
        this.indices.set(0x9, 0x5); // triangle (5,7,6)
        this.indices.set(0xA, 0x7);
        this.indices.set(0xB, 0x6);
        this.indices.set(0xC, 0x8); // triangle (8,9,10)
        this.indices.set(0xD, 0x9);
        this.indices.set(0xE, 0xA);
        this.indices.set(0xF, 0x9); // triangle (9,11,10)
        this.indices.set(0x10, 0xB);
        this.indices.set(0x11, 0xA);
        this.indices.upload();
    }

    /**
     * Null checks let this run more than once; afterwards drawShadow returns early because mesh is
     * null.
     */
    void release() {
        if (this.vertices != null) {
            this.vertices.destroy();
            this.vertices = null;
        }
        if (this.indices != null) {
            this.indices.release();
            this.indices = null;
        }
        this.mesh = null;
    }
}
