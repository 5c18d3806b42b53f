/*
 * Holds a shared Codabar character table and a membership test. alphabet and characterWidths are
 * parallel arrays, so the pattern of alphabet[i] is characterWidths[i]. CodabarWriter reads seven
 * bits of each pattern as narrow or wide elements.
 */
package app.barcode;

/**
 * Class encapsulating information about the available characters in a barcode.
 */
public abstract class BarcodeCharacters extends BarcodeWriter
  {
  static final char[] alphabet        = "0123456789-$:/.+ABCDTN".toCharArray();
  /**
   * The order must match alphabet, because lookups find an index there and read this entry.
   */
  static final int[]  characterWidths =
  {
  0x003,0x006,0x009,0x060,0x012,0x042,0x021,0x024,0x030,0x048,
  0x00C,0x018,0x045,0x051,0x054,0x015,0x01A,0x029,0x00B,0x00E,
  0x01A,0x029
  };
  private static final char[] startStopChars = {'E', '*', 'A', 'B', 'C', 'D', 'T', 'N'};
  
  static boolean contains(char[] a, char value)
    {
    // A null array counts as containing nothing.
    if (a == null)
      {
      return false;
      }
    
    //sequential search
    int alength = a.length;
    for (int i = 0; i < alength; i++)
      {
      char b = a[i];
      if (b == value)
        {
        return true;
        }
      }
    
    return false;
    }
  
  }
