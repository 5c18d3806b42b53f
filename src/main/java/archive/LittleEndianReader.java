/*
 * Decodes little-endian 2-, 4- and 8-byte integers from streams, random-access files or byte
 * arrays. Reads go into per-instance scratch buffers reused on every call, so one instance should
 * not be used from several threads at once. bytesToLong also overwrites the long buffer when
 * decoding some other array.
 */
package archive;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

import java.util.zip.ZipException;

public class LittleEndianReader {
  private final byte[] shortBuffer = new byte[2];
  private final byte[] intBuffer = new byte[4];
  private final byte[] longBuffer = new byte[8];

  private void readFully(InputStream input, byte[] buffer, int length) throws IOException {
    int from = CharEncoder.readFully(input, buffer, 0, length);
    // A short read raises ZipException instead of returning a partly filled value.
    if (from != length) {
      throw new ZipException("Could not fill buffer");
    }
  }

  private void clearBytes(byte[] buffer) {
    Arrays.fill(buffer, (byte) 0);
  }

  // Integer Methods

  public int readIntFromStream(InputStream input) throws IOException {
    readFully(input, intBuffer, 4);
    return bytesToInt(intBuffer);
  }

  public int readIntFromFile(RandomAccessFile file) throws IOException {
    file.readFully(intBuffer);
    return bytesToInt(intBuffer);
  }

  public int bytesToInt(byte[] buffer) {
    return bytesToIntAt(buffer, 0);
  }

  public int bytesToIntAt(byte[] buffer, int index) {
    // Byte 0 is least significant, so bytes 01 02 03 04 give 0x04030201. The result is a signed
    // int, and a top byte of 0x80 or more gives a negative value.
    return ((buffer[index] & 0xFF) | ((buffer[index + 1] & 0xFF) << 8))
        | (((buffer[index + 2] & 0xFF) | ((buffer[index + 3] & 0xFF) << 8)) << 16);
  }

  // Long Methods

  public long readLongFromStream(InputStream input) throws IOException {
    readFully(input, longBuffer, longBuffer.length);
    return bytesToLong(longBuffer, 0);
  }

  public long readLongPartialFromStream(InputStream input, int length) throws IOException {
    // Zeroing first keeps the unread high bytes at zero. For example, reading length 3 of bytes 01
    // 02 03 yields 0x030201.
    clearBytes(longBuffer);
    readFully(input, longBuffer, length);
    return bytesToLong(longBuffer, 0);
  }

  public long readLongFromFile(RandomAccessFile file) throws IOException {
    file.readFully(longBuffer);
    return bytesToLong(longBuffer, 0);
  }

  public long readLongPartialFromFile(RandomAccessFile file, int length) throws IOException {
    clearBytes(longBuffer);
    file.readFully(longBuffer, 0, length);
    return bytesToLong(longBuffer, 0);
  }

  public long bytesToLong(byte[] source, int index) {
    // When fewer than eight bytes remain after index, the buffer is zeroed and only the remaining
    // bytes are copied, so the missing high bytes read as zero. The read methods pass longBuffer
    // itself, so their copy lands on the same bytes.
    if (source.length - index < longBuffer.length) {
      clearBytes(longBuffer);
    }

    System.arraycopy(
        source,
        index,
        longBuffer,
        0,
        (source.length - index >= longBuffer.length)
            ? longBuffer.length
            : (source.length - index));

    // Assembles from byte 7 down to byte 0, shifting left eight bits at each step, so byte 0 ends
    // up least significant.
    return (((((((((long) (longBuffer[7] & 0xFF) << 8
                                | (longBuffer[6] & 0xFF)) << 8
                            | (longBuffer[5] & 0xFF)) << 8
                        | (longBuffer[4] & 0xFF)) << 8
                    | (longBuffer[3] & 0xFF)) << 8
                | (longBuffer[2] & 0xFF)) << 8
            | (longBuffer[1] & 0xFF)) << 8)
        | (longBuffer[0] & 0xFF));
  }

  // Short Methods

  public int readShortFromStream(InputStream input) throws IOException {
    readFully(input, shortBuffer, shortBuffer.length);
    return bytesToShort(shortBuffer, 0);
  }

  public int readShortFromFile(RandomAccessFile file) throws IOException {
    file.readFully(shortBuffer);
    return bytesToShort(shortBuffer, 0);
  }

  public int bytesToShort(byte[] bytes, int index) {
    // The result is unsigned, from 0 to 65535; for example, FF FF gives 65535.
    return (bytes[index] & 0xFF) | ((bytes[index + 1] & 0xFF) << 8);
  }
}
