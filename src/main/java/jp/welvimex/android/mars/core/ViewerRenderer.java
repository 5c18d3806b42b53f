/*
 * Drawing backend handed to PageFlipController: per-page render targets and surfaces, blending,
 * rotation, translation, clearing, primitive drawing and flush.
 */
package jp.welvimex.android.mars.core;

interface ViewerRenderer {

    RenderTarget createRenderTarget(int pageNum);

    void bindTarget(int target);

    PageSurface getSurface(int pageNum);

    void setBlendEnabled(boolean enabled);

    void setPageCount(int count);

    void setRotation(RotationDirection direction);

    void translate(float x, float y, float z);

    void clear();

    void setClearColor(float r, float g, float b);

    void drawPrimitives(PrimitiveType type, int offset, int count);

    void flush();
}
