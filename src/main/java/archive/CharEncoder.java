package archive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * Byte, stream and time helpers of the archive code.
 */
public abstract class CharEncoder {

  /** Encodes a password as UTF-8 bytes. */
  public static byte[] encode(char[] chars) {
    return new String(chars).getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Reads until length bytes are in buffer from offset on, or the stream ends; returns how many
   * were read.
   */
  public static int readFully(InputStream input, byte[] buffer, int offset, int length) throws IOException {
    int read = 0;
    while (read < length) {
      int n = input.read(buffer, offset + read, length - read);
      if (n == -1) {
        break;
      }
      read += n;
    }
    return read;
  }

  /**
   * Converts an MS-DOS date and time (seconds / 2 in bits 0-4, minutes 5-10, hours 11-15, day
   * 16-20, month 21-24, years since 1980 from bit 25) to milliseconds since 1970, local time.
   */
  public static long toJavaTime(long dosTime) {
    Calendar calendar = Calendar.getInstance();
    calendar.clear();
    calendar.set((int) ((dosTime >> 25) & 0x7f) + 1980, (int) ((dosTime >> 21) & 0x0f) - 1,
        (int) ((dosTime >> 16) & 0x1f), (int) ((dosTime >> 11) & 0x1f), (int) ((dosTime >> 5) & 0x3f),
        (int) (dosTime & 0x1f) * 2);
    return calendar.getTimeInMillis();
  }
}
