/*
 * Vertex surface: bind, select a vertex index, set its position and texture coordinate, then call
 * end.
 */
package jp.welvimex.android.mars.core;

interface PageSurface {

    void bind();

    void setMode(int mode);

    void setVertexIndex(int index);

    void setVertex(float x, float y, float z);

    void setTexCoord(float x, float y);

    void setColor(int color);

    void end();

    void destroy();
}
