/*
 * Tests one bit of a byte, counting bitIndex from the lowest bit, 0.
 */
package archive;

public abstract class BitUtils {
  public static boolean isBitSet(byte b, int bitIndex) {
    return ((1L << bitIndex) & b) != 0;
  }
}
