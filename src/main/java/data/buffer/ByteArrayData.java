/*
 * Wraps a byte array for v_2: get() and getBytes() return the held array, c() returns its length,
 * d() returns the byte[] class and b() does nothing.
 */
package data.buffer;

import U0.v_2;

import o1.j_2;

public class ByteArrayData
        implements v_2 {
    private final byte[] bytes;

    public ByteArrayData(byte[] paramArrayOfByte) {
        this.bytes = ((byte[]) j_2.d(paramArrayOfByte));
    }

    @Override
    public void b() {
    }

    @Override
    public int c() {
        return this.bytes.length;
    }

    @Override
    public Class d() {
        return byte[].class;
    }

    public byte[] getBytes() {
        return this.bytes;
    }

    @Override
    public Object get() {
        return getBytes();
    }
}
