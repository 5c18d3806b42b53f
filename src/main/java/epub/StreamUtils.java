/*
 * Reads an input stream to its end into a byte array, copying it in 4096-byte chunks through an
 * in-memory output stream.
 */
package epub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamUtils {
    private static void checkNotNull(Object object) {
        if (object == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Loops until read returns -1 and writes only the c bytes read each time; a null argument
     * throws NullPointerException before anything is read.
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        checkNotNull(input);
        checkNotNull(output);
        final byte[] buf = new byte[0x1000];

        while (true) {
            final int c = input.read(buf);

            if (c == -1) {
                break;
            }

            output.write(buf, 0, c);
        }
    }

    public static byte[] readBytes(InputStream input) throws IOException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();

        copy(input, output);

        return output.toByteArray();
    }
}
