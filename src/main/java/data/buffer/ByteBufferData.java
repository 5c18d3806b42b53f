/*
 * Wraps a ByteBuffer and hands it out rewound to position 0 on each access; the nested factory
 * casts an Object to ByteBuffer and wraps it.
 */
package data.buffer;

import S0.e_2;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferData
        implements e_2 {
    private final ByteBuffer buffer;

    public ByteBufferData(ByteBuffer paramByteBuffer) {
        this.buffer = paramByteBuffer;
    }

    @Override
    public Object a() {
        return getBuffer();
    }

    @Override
    public void b() {
    }

    /**
     * Rewinds the held buffer itself, so any earlier reader's position is reset too; the Buffer
     * cast links the call to Buffer.position rather than the ByteBuffer override that only Java 9
     * and later have.
     */
    public ByteBuffer getBuffer() {
        ((Buffer) this.buffer).position(0);
        return this.buffer;
    }

    public static class ByteBufferDataFactory
            implements e_2.a_2 {
        @Override
        public Class a() {
            return ByteBuffer.class;
        }

        @Override
        public e_2 b(Object paramObject) {
            return create((ByteBuffer) paramObject);
        }

        public e_2 create(ByteBuffer paramByteBuffer) {
            return new ByteBufferData(paramByteBuffer);
        }
    }
}
