/*
 * Holds run widths for the UPC/EAN guard bars and the ten digit patterns, and at class load builds
 * a 20-entry table whose first ten entries are the very arrays of lCodes.
 */
package app.barcode;

public abstract class UpcEanPatterns extends BarcodeWriter {
   static final int[] startGuard = new int[]{1, 1, 1};
   static final int[] centerGuard = new int[]{1, 1, 1, 1, 1};
   static final int[][] lCodes = new int[][]{{3, 2, 1, 1}, {2, 2, 2, 1}, {2, 1, 2, 2}, {1, 4, 1, 1}, {1, 1, 3, 2}, {1, 2, 3, 1}, {1, 1, 1, 4}, {1, 3, 1, 2}, {1, 2, 1, 3}, {3, 1, 1, 2}};
   static final int[][] lAndGCodes = new int[20][];

   // The second half holds the L codes reversed.
   static {
      System.arraycopy(lCodes, 0, lAndGCodes, 0, 10);

      for(int index = 10; index < 20; ++index) {
         int[] widths = lCodes[index - 10];
         int[] reversed = new int[widths.length];
         int position = 0;

         while(true) {
            int length = widths.length;
            if(position >= length) {
               lAndGCodes[index] = reversed;
               break;
            }

            // For example, lCodes[0] {3,2,1,1} becomes {1,1,2,3} at index 10.
            reversed[position] = widths[widths.length - position - 1];
            ++position;
         }
      }

   }
}
