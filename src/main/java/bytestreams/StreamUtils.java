/*
 * Byte stream helpers: copy pumps an input stream into an output stream through an 8192-byte
 * buffer, and toByteArray reads a whole stream into one array. toByteArray hands off to
 * readChunks, which fills a queue of growing chunks until end of stream, and collectBytes joins
 * them into an array holding exactly the bytes read. rethrow lets copy pass on checked
 * IOExceptions without declaring them.
 */
package bytestreams;

import com.google.common.base.Preconditions;

import com.google.common.math.IntMath;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

public abstract class StreamUtils {
    /**
     * Discards all data but still checks arguments: a null array throws NullPointerException and
     * an off/len range outside the array throws IndexOutOfBoundsException.
     */
    private static final OutputStream nullOutputStream = new OutputStream() {
        @Override
        public String toString() {
            return "ByteStreams.nullOutputStream()";
        }

        @Override
        public void write(int b) {
        }

        @Override
        public void write(byte[] b) {
            Preconditions.checkNotNull(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            Preconditions.checkNotNull(b);
            Preconditions.checkPositionIndexes(off, off + len, b.length);
        }
    };

    /**
     * Returns the number of bytes moved; a 20000-byte stream is read in pieces of at most 8192
     * bytes and returns 20000.
     */
    public static long copy(InputStream input, OutputStream output) {
        try {
            Preconditions.checkNotNull(input);
            Preconditions.checkNotNull(output);
            byte[] buf = createBuffer();
            long total = 0L;
            while (true) {
                int r = input.read(buf);
                if (r == -1) {
                    break;
                }
                output.write(buf, 0, r);
                total += (long) r;
            }
            return total;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static byte[] createBuffer() {
        return new byte[8192];
    }

    public static byte[] toByteArray(InputStream in) throws IOException {
        Preconditions.checkNotNull(in);
        // With totalBytes 0 the chunks are 128, 512, 2048, 8192, 16384 and so on; bufSize only
        // caps the first chunk.
        return readChunks(in, new ArrayDeque<byte[]>(20), 0);
    }

    private static byte[] readChunks(InputStream in,
                                     Queue<byte[]> chunks, int totalBytes) throws IOException {
        int copied;

        int bufSize = 8192;
        // The first chunk holds between 128 and 8192 bytes; each following chunk
        // grows fourfold while below 4096 bytes and twofold after that.

        int nextSize = Math.min(bufSize, Math.max(128, Integer.highestOneBit(totalBytes) * 2));
        for (; ; ) {
            // Integer.MAX_VALUE - 8 is the largest array size that can be allocated safely
            if (totalBytes >= Integer.MAX_VALUE - 8) {
                int b = in.read();
                if (b == -1) {
                    return collectBytes(chunks, Integer.MAX_VALUE - 8);
                } else {
                    throw new OutOfMemoryError("input is too large to fit in a byte array");
                }
            }

            // Caps the chunk so totalBytes can never pass Integer.MAX_VALUE - 8.
            int bufSz = Math.min(nextSize, Integer.MAX_VALUE - 8 - totalBytes);
            byte[] buf = new byte[bufSz];

            // The chunk is queued before it is filled, so a partly filled last chunk is kept and
            // collectBytes copies only its used part.
            chunks.add(buf);
            copied = 0;
            while (copied < buf.length) {
                int read = in.read(buf, copied, buf.length - copied);
                if (read == -1) {
                    return collectBytes(chunks, totalBytes);
                }
                copied += read;
                totalBytes += read;
            }
            // saturatedMultiply stops at Integer.MAX_VALUE instead of overflowing; the cap above
            // then limits the real allocation.
            nextSize = IntMath.saturatedMultiply(nextSize, (nextSize < 4096) ? 4 : 2);
        }
    }

    private static byte[] collectBytes(Queue<byte[]> buffers, int totalLength) {
        if (buffers.isEmpty()) {
            return new byte[0];
        }
        byte[] head = buffers.remove();
        // A 128-byte stream fills the first chunk exactly, hits end of stream in the 512-byte
        // chunk, and gets the first chunk back without a copy.
        if (head.length == totalLength) {
            return head;
        }
        int totalWritten = head.length;

        // copyOf also truncates: a 100-byte stream gives a 128-byte head, a 100-byte result and
        // remaining -28, so it returns at once.
        byte[] result = Arrays.copyOf(head, totalLength);
        int remaining = totalLength - totalWritten;
        if (remaining <= 0) {
            return result;
        }
        while (true) {
            byte[] buffer = buffers.remove();
            int bytesToCopy = Math.min(remaining, buffer.length);
            System.arraycopy(buffer, 0, result, totalLength - remaining, bytesToCopy);
            remaining -= bytesToCopy;
            if (remaining <= 0) {
                return result;
            }
        }
    }

    /**
     * The unchecked cast to T lets any Throwable, checked or not, be thrown undeclared; the
     * RuntimeException return type lets callers write "throw rethrow(t)" so the compiler sees the
     * branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
