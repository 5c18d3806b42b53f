package app.barcode;

/**
 * Writes a barcode in EAN-13 format: 13 digits, the last one the check digit. The first digit is
 * not drawn; it chooses which of the next six digits take the G patterns instead of the L ones.
 */
public final class Ean13Writer extends DigitCodeWriter {
   // One bit a digit of the left half, the second digit first; a set bit selects its G pattern.
   private static final int[] firstDigitParities = {0x00, 0x0B, 0x0D, 0x0E, 0x13, 0x19, 0x1C, 0x15, 0x16, 0x1A};
   private static final int codeWidth = 3 + 7 * 6 + 5 + 7 * 6 + 3;

   @Override
   public byte[] encodeContents(String contents) {
      if (contents.length() != 13 || !contents.matches("[0-9]+")) {
         throw new IllegalArgumentException("Requested contents should be 13 digits long, but got " + contents);
      }
      // Weights 1 and 3 alternate from the left; the check digit brings the sum to a multiple of 10.
      int sum = 0;
      for (int index = 0; index < 12; ++index) {
         sum += (contents.charAt(index) - '0') * (index % 2 == 0 ? 1 : 3);
      }
      if ((sum + contents.charAt(12) - '0') % 10 != 0) {
         throw new IllegalArgumentException("Contents do not pass checksum");
      }

      int parities = firstDigitParities[contents.charAt(0) - '0'];
      byte[] result = new byte[codeWidth];
      int pos = fillRuns(result, 0, UpcEanPatterns.startGuard, 1);
      for (int index = 1; index <= 6; ++index) {
         int digit = contents.charAt(index) - '0';
         if (((parities >> (6 - index)) & 1) == 1) {
            digit += 10;
         }
         pos += fillRuns(result, pos, UpcEanPatterns.lAndGCodes[digit], 0);
      }
      pos += fillRuns(result, pos, UpcEanPatterns.centerGuard, 0);
      // The right half draws the L widths starting dark, which gives the R patterns.
      for (int index = 7; index <= 12; ++index) {
         pos += fillRuns(result, pos, UpcEanPatterns.lCodes[contents.charAt(index) - '0'], 1);
      }
      fillRuns(result, pos, UpcEanPatterns.startGuard, 1);
      return result;
   }
}
