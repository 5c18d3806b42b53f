package render;

import static android.opengl.GLES20.GL_ARRAY_BUFFER;
import static android.opengl.GLES20.GL_DYNAMIC_DRAW;
import static android.opengl.GLES20.GL_FLOAT;
import static android.opengl.GLES20.GL_UNSIGNED_BYTE;
import static android.opengl.GLES20.glBindBuffer;
import static android.opengl.GLES20.glBufferData;
import static android.opengl.GLES20.glBufferSubData;
import static android.opengl.GLES20.glDeleteBuffers;
import static android.opengl.GLES20.glDisableVertexAttribArray;
import static android.opengl.GLES20.glEnableVertexAttribArray;
import static android.opengl.GLES20.glGenBuffers;
import static android.opengl.GLES20.glVertexAttribPointer;

import android.graphics.Color;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stores vertices (3D position, texture coordinate, and color) in VBO.
 *
 * <p>Position is a 3D vector of type float.
 * </p><p>
 * Texture coordinate is a 2D vector of type float.
 * </p><p>
 * {@link Color} is encoded with 4 bytes in RGBA byte order.
 * </p>
 */
public class VertexBuffer {

    private static final int POSITION_ELEMENTS = 3;
    private static final int TEX_COORD_ELEMENTS = 2;
    private static final int COLOR_ELEMENTS = 4;

    /**
     * 3 floats * 4 = 12, 2 floats * 4 = 8 and 4 bytes make a 24-byte stride. Every offset derives
     * from these, so a count change needs a matching size change.
     */
    private static final int POSITION_BYTES = 12;
    private static final int TEX_COORD_BYTES = 8;
    private static final int COLOR_BYTES = 4;

    /** Bytes per interleaved vertex. */
    private static final int VERTEX_BYTES = POSITION_BYTES + TEX_COORD_BYTES + COLOR_BYTES;

    /**
     * Length cannot be changed once VertexBuffer is created.
     */
    private final int capacity;

    /**
     * Stored interleaved data of {x (4 bytes), y (4 bytes), z (4 bytes), u (4 bytes), v (4 bytes),
     * color (4 bytes)} for each vertex.
     */
    private final ByteBuffer data;

    /**
     * Set to true if vertex data or vertex color changed and needs to be uploaded. Cleared after
     * upload.
     */
    private boolean dirty;

    /**
     * Contains handle to VBO containing vertices and their attributes.
     * Set to null after {@link #destroy()}.
     */
    private int[] handle;

    /**
     * Creates VBO, allocates buffers.
     *
     * @param length Number of vertices to contain, non-negative value.
     */
    public VertexBuffer(int length) {
        // A length of 0 is allowed; every later index check then fails.
        if (length < 0) {
            throw new IllegalArgumentException("Length cannot be negative.");
        }
        capacity = length;
        // GL reads floats in platform byte order, and the GLES20 buffer calls read from direct
        // buffers.
        data =
                ByteBuffer.allocateDirect(VERTEX_BYTES * length)
                        .order(ByteOrder.nativeOrder());

        // Allocate graphics resources.
        handle = new int[1];
        // GL calls here require a current context on the calling thread.
        glGenBuffers(handle.length, handle, 0);
        glBindBuffer(GL_ARRAY_BUFFER, handle[0]);
        // Null data reserves storage without contents; upload fills it.
        glBufferData(
                GL_ARRAY_BUFFER,
                VERTEX_BYTES * length,
                null,
                GL_DYNAMIC_DRAW
        );
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        // Marked dirty so the first upload sends the whole buffer even if no setter ran.
        dirty = true;
    }

    /**
     * Performs boundary check on given index into vertex list.
     *
     * @throws IndexOutOfBoundsException If the check fails.
     */
    private void checkIndex(int index) {
        if (index < 0 || index >= capacity) {
            throw new IndexOutOfBoundsException("Index must be between 0 and " + (capacity - 1)
                    + ", index=" + index);
        }
    }

    /**
     * Defines how attributes are stored in this VBO by defining an interleaving shared by all
     * attributes.
     * The id of each attribute is provided in {@link VertexLayout}.
     *
     * @param layout A VertexLayout referencing the ids of all the attributes that will be provided.
     */
    public void enableAttributes(VertexLayout layout) {
        // The VBO stays bound after this returns; pair it with disableAttributes, which unbinds
        // it.
        if (handle == null) {
            throw new IllegalStateException("Buffer not initialized or destroyed.");
        }
        // Shared configuration for all vertices
        int stride = VERTEX_BYTES;

        // Pointer into the buffer
        int offset;

        // Sequence vertices one after the other
        glBindBuffer(GL_ARRAY_BUFFER, handle[0]);

        // Define position attribute configuration
        offset = 0;
        // -1 marks an absent attribute. It is skipped, but the offset still advances so later
        // attributes keep their byte positions.
        if (layout.position != -1) {
            glEnableVertexAttribArray(layout.position);
            glVertexAttribPointer(
                    layout.position,
                    POSITION_ELEMENTS,
                    GL_FLOAT,
                    false,
                    stride,
                    offset
            );
        }

        // Define texture coordinate attribute configuration
        offset += POSITION_BYTES;
        if (layout.texCoord != -1) {
            glEnableVertexAttribArray(layout.texCoord);
            glVertexAttribPointer(
                    layout.texCoord,
                    TEX_COORD_ELEMENTS,
                    GL_FLOAT,
                    false,
                    stride,
                    offset
            );
        }

        // Define color attribute configuration
        offset += TEX_COORD_BYTES;
        // Offset is 20 here. Normalized bytes map 0..255 to 0.0..1.0, so 128 reads as about 0.502.
        if (layout.color != -1) {
            glEnableVertexAttribArray(layout.color);
            glVertexAttribPointer(
                    layout.color,
                    COLOR_ELEMENTS,
                    GL_UNSIGNED_BYTE,
                    true,
                    stride,
                    offset
            );
        }
    }

    /**
     * Deletes the VBO; the handle is cleared afterwards.
     */
    public void destroy() {
        // A second call does nothing. A null handle also makes upload a no-op and enableAttributes
        // throw.
        if (handle == null) return;
        glDeleteBuffers(handle.length, handle, 0);
        handle = null;
    }

    /**
     * Sets color of vertex at position {@code index} to {@code color}.
     * Does not take full effect unless {@link #upload()} is called.
     */
    public void setColor(int index, int color) {
        checkIndex(index);
        // Index 2 gives 24 * 2 + 12 + 8 = 68. The cast calls Buffer.position(int), because
        // ByteBuffer's covariant override is missing on older runtimes.
        int offset = VERTEX_BYTES * index + POSITION_BYTES + TEX_COORD_BYTES;
        ((Buffer) data).position(offset);
        // Bytes are written R, G, B, A, unlike the ARGB order of Android color ints, to match the
        // four-component color attribute.
        data.put((byte) Color.red(color))
                .put((byte) Color.green(color))
                .put((byte) Color.blue(color))
                .put((byte) Color.alpha(color));
        dirty = true;
    }

    /**
     * Sets position of vertex at position {@code index}.
     * Does not take full effect unless {@link #upload()} is called.
     */
    public void setPosition(int index, float x, float y, float z) {
        checkIndex(index);
        // Index 1 gives offset 24.
        int offset = VERTEX_BYTES * index;
        ((Buffer) data).position(offset);
        data.putFloat(x).putFloat(y).putFloat(z);
        dirty = true;
    }

    /**
     * Sets texture coordinate of vertex at position {@code index}.
     * <p>
     * Does not take full effect unless {@link #upload()} is called.
     */
    public void setTexCoord(int index, float u, float v) {
        checkIndex(index);
        // Index 1 gives offset 24 + 12 = 36.
        int offset = VERTEX_BYTES * index + POSITION_BYTES;
        ((Buffer) data).position(offset);
        data.putFloat(u).putFloat(v);
        dirty = true;
    }

    /**
     * Disables provided attributes and unbinds VBO.
     *
     * @param layout Referencing the ids of all the attributes to disable.
     */
    public void disableAttributes(VertexLayout layout) {
        // Use the same layout passed to enableAttributes so exactly those attributes are disabled.
        if (layout.position != -1) {
            glDisableVertexAttribArray(layout.position);
        }
        if (layout.texCoord != -1) {
            glDisableVertexAttribArray(layout.texCoord);
        }
        if (layout.color != -1) {
            glDisableVertexAttribArray(layout.color);
        }
        glBindBuffer(GL_ARRAY_BUFFER, 0);
    }

    /**
     * If vertex buffer set dirty, uploads VBO back to GPU.
     * In particular, after modifying the contents of the upload buffer, you must explicitly call
     * upload to make the contents part of the shader state.
     */
    public void upload() {
        // If the buffer is destroyed, dirty stays set and nothing is sent.
        if (!dirty) return;
        if (handle == null) return;
        ((Buffer) data).position(0);
        // Position was reset to 0 above because setters leave it mid-buffer and glBufferSubData
        // reads from the current position.
        glBindBuffer(GL_ARRAY_BUFFER, handle[0]);
        // The whole buffer is sent even when a single vertex changed.
        glBufferSubData(GL_ARRAY_BUFFER, 0, data.capacity(), data);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        dirty = false;
    }
}
