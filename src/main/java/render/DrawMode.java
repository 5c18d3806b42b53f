/*
 * Pairs each way of joining vertices with its GLES20 constant, which glMode returns for GL calls.
 */
package render;

import android.opengl.GLES20;

/**
 * How vertices are joined into primitives.
 */
public enum DrawMode {
    TRIANGLES(GLES20.GL_TRIANGLES),
    TRIANGLE_STRIP(GLES20.GL_TRIANGLE_STRIP);

    private final int glMode;

    DrawMode(int glMode) {
        this.glMode = glMode;
    }

    public int glMode() {
        return glMode;
    }
}
