package app.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Reads lines of text from an {@code InputStream}.
 */
class LineReader implements Closeable {
    /**
     * The {@code InputStream} to read from in order to refill the buffer.
     */
    private final InputStream inputStream;

    /**
     * The charset used to decode lines; only US-ASCII is accepted.
     */
    private final Charset charset;


    /**
     * Buffered data is stored in {@code buf}. As long as no exception occurs, 0 <= pos <= end
     * and the data in the range [pos,end) is buffered for reading. At end of input, if there is
     * an unterminated line, we set end == -1, otherwise end == pos. If the underlying
     * {@code InputStream} throws an {@code IOException}, end may remain as either pos or -1.
     *
     * Set to null when the reader is closed.
     */
    private byte[] buf;

    /**
     * 0 <= pos <= end.
     */
    private int pos;

    /**
     * As long as no exception occurs, 0 <= pos <= end.
     */
    private int end;

    /**
     * Constructs a new {@code LineReader} with the specified capacity and charset.
     *
     * @param in {@code InputStream} to read data from.
     * @param capacity the capacity of the buffer.
     * @param charset the encoding of the stream data.
     * @throws NullPointerException if {@code in} or {@code charset} is {@code null}.
     * @throws IllegalArgumentException if {@code capacity} is negative
     *         or the specified charset is not supported.
     */
    public LineReader(InputStream in, int capacity, Charset charset) {
        // throw null raises NullPointerException, which is the documented contract.
        if (in == null || charset == null) {
            throw null;
        }
        if (capacity < 0) {
            throw new IllegalArgumentException("capacity <= 0");
        }

        // With US-ASCII every byte is one char, so scanning raw bytes for CR and LF splits lines
        // correctly.
        if ((!charset.equals(IoUtils.US_ASCII))) {
            throw new IllegalArgumentException("Unsupported encoding");
        }

        this.inputStream = in;
        this.charset = charset;
        buf = new byte[capacity];
    }

    /**
     * Constructs a new {@code LineReader} with the specified charset and the default capacity.
     *
     * @param in the {@code InputStream} to read data from.
     * @param charset the encoding used in the {@code InputStream}.
     * @throws NullPointerException if {@code in} or {@code charset} is {@code null}.
     * @throws IllegalArgumentException if the specified charset is not supported.
     */
    public LineReader(InputStream in, Charset charset) {
        this(in, 8192, charset);
    }

    /**
     * Reads new input data into the buffer. Call only with pos == end or end == -1,
     * depending on the desired outcome if the function throws.
     */
    private void fillBuffer() throws IOException {
        // pos and end change only after a successful read. On EOF the exception leaves them as the
        // caller set them, and that value is what isEof later sees.
        int result = inputStream.read(buf, 0, buf.length);
        if (result == -1) {
            throw new EOFException();
        }
        pos = 0;
        end = result;
    }

    /**
     * Closes this {@code LineReader}. This implementation closes the underlying {@code InputStream}
     * and releases the resources used for the buffer.
     *
     * @throws IOException if an I/O error occurs while closing this {@code LineReader}.
     */
    @Override
    public void close() throws IOException {
        // Locking on the stream keeps close from interleaving with readLine. A second close
        // returns without touching the stream.
        synchronized (inputStream) {
            if (buf == null) {
                return;
            }
            buf = null;
            inputStream.close();
        }
    }

    /**
     * Returns true if the input stream reached the end.
     *
     * @return reached end of input stream.
     */
    public boolean isEof() {
        // True only when EOF came while a line was unterminated. EOF exactly at a line boundary
        // leaves end == pos, so this returns false.
        return end == -1;
    }

    /**
     * Reads the next line.
     *
     * @return the contents of the line without its line terminator.
     * @throws EOFException if the end of the stream has been reached.
     * @throws IOException if this reader is closed or a problem occurred reading from it.
     */
    public String readLine() throws IOException {
        // Same lock as close, so buf cannot become null during a read.
        synchronized (inputStream) {
            if (buf == null) {
                throw new IOException("LineReader is closed");
            }

            // Read more data if we are at the end of the buffered data.
            // Though it's an error to read after an exception, we will let {@code fillBuffer()}
            // throw again if that happens; thus we need to handle end == -1 as well as end == pos.
            if (pos >= end) {
                fillBuffer();
            }

            // Try to find LF in the buffered data and return the line if successful.
            for (int i = pos; i != end; ++i) {
                if (buf[i] == '\n') {
                    // A CR directly before the LF is dropped, so both "\n" and "\r\n" end a line.
                    // The i != pos check keeps the lookback inside this line.
                    int lineEnd = (i != pos && buf[i - 1] == '\r') ? i - 1 : i;
                    String res = new String(buf, pos, lineEnd - pos, charset.name());
                    // For example, buffered "ab\r\ncd" with pos 0 returns "ab" and leaves pos at
                    // 4.
                    pos = i + 1;
                    return res;
                }
            }

            // Let's anticipate up to 80 characters on top of those already read.
            ByteArrayOutputStream out = new ByteArrayOutputStream(end - pos + 80) {
                @Override
                public String toString() {
                    // buf and count here belong to the output stream, not the reader. The CR can
                    // end an earlier chunk than the LF, so it is stripped from the assembled
                    // bytes.
                    int length = (count > 0 && buf[count - 1] == '\r')? count - 1 : count;
                    try {
                        return new String(buf, 0, length, charset.name());
                    } catch (UnsupportedEncodingException e) {
                        throw new AssertionError(e); // Since we control the charset, this will never happen.
                    }
                }
            };

            while (true) {
                // Keeps the whole buffered remainder, which has no LF, before the buffer is
                // refilled.
                out.write(buf, pos, end - pos);
                // Mark unterminated line in case fillBuffer throws EOFException.
                end = -1;
                // If this hits EOF, the partial line collected in out is not returned, and isEof
                // reports true.
                fillBuffer();
                // Try to find LF in the buffered data and return the line if successful.
                for (int i = pos; i != end; ++i) {
                    if (buf[i] == '\n') {
                        // When the LF is the first byte, nothing new is appended, and a CR at the
                        // end of out is removed by toString.
                        if (i != pos) {
                            out.write(buf, pos, i - pos);
                        }
                        pos = i + 1;
                        return out.toString();
                    }
                }
            }
        }
    }
}
