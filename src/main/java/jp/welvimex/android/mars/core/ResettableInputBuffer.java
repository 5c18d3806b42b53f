/*
 * Reusable byte buffer read through a DataInputStream: callers copy bytes in with writeBytes, then
 * call reset to rewind before reading.
 */
package jp.welvimex.android.mars.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

class ResettableInputBuffer {

    private byte[] buffer;
    private ByteArrayInputStream byteStream;
    private DataInputStream dataStream;

    ResettableInputBuffer() {
        allocate(64);
    }

    private void allocate(int size) {
        buffer = new byte[size];
        byteStream = new ByteArrayInputStream(buffer);
        dataStream = new DataInputStream(byteStream);
    }

    DataInputStream getDataStream() {
        return dataStream;
    }

    void writeBytes(byte[] bytes) {
        if (buffer.length < bytes.length) {
            // Growing replaces the array and both streams, so fetch getDataStream again
            // afterwards; for example, writing 100 bytes into the initial 64-byte buffer allocates
            // 200.
            allocate(bytes.length * 2);
        }
        System.arraycopy(bytes, 0, buffer, 0, bytes.length);
    }

    void reset() {
        // Rewinds to the mark, which is offset zero because no mark is ever set.
        byteStream.reset();
    }
}
