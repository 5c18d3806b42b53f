/*
 * Contract for a drawing target that can be bound, unbound, resized and destroyed, and that
 * reports a handle.
 */
package jp.welvimex.android.mars.core;

interface RenderTarget {

    void bind();

    void unbind();

    void destroy();

    void setSize(int w, int h);

    int getHandle();

}
