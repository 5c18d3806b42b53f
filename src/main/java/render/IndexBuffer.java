/*
 * Holds 16-bit vertex indices in a direct buffer that set fills on the CPU side. upload copies
 * that buffer into a GL buffer object, and release frees the object. After release, upload and
 * begin do nothing.
 */
package render;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Vertex indices in an element array buffer. As the {@link DrawListener} of an indexed draw it
 * binds itself for the draw and unbinds afterwards. Needs a current GL context, like
 * {@link VertexBuffer}.
 */
public class IndexBuffer implements DrawListener {
    private final ShortBuffer data;
    private final int count;
    private int[] handle;

    public IndexBuffer(int count) {
        this.count = count;
        // Two bytes per short. Native order lets GL read the shorts as they were written.
        data = ByteBuffer.allocateDirect(2 * count).order(ByteOrder.nativeOrder()).asShortBuffer();
        handle = new int[1];
        GLES20.glGenBuffers(1, handle, 0);
    }

    public int size() {
        return count;
    }

    public void set(int index, int vertex) {
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException("Index must be between 0 and " + (count - 1) + ", index=" + index);
        }
        // The cast keeps only the low 16 bits, so vertex 65536 is stored as 0. The absolute put
        // leaves the buffer position untouched.
        data.put(index, (short) vertex);
    }

    public void upload() {
        if (handle == null) {
            return;
        }
        ((Buffer) data).position(0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, handle[0]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, 2 * count, data, GLES20.GL_STATIC_DRAW);
        // Leaves no element buffer bound. Indexed draws bind it again through begin.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    public void release() {
        if (handle != null) {
            GLES20.glDeleteBuffers(1, handle, 0);
            handle = null;
        }
    }

    @Override
    public void begin() {
        if (handle != null) {
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, handle[0]);
        }
    }

    @Override
    public void end() {
        // Unbinds even after release, when begin bound nothing.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }
}
