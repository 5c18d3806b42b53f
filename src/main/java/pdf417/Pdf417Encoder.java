package pdf417;

import com.google.zxing.WriterException;
import com.google.zxing.pdf417.encoder.PDF417;

/**
 * Lays a PDF417 symbol out row by row into a ColumnBuffer. The codewords, compaction, error
 * correction and bar patterns come from the served ZXing encoder.
 */
final class Pdf417Encoder {
   private final PDF417 symbol = new PDF417();
   private ColumnBuffer buffer;

   /** Sets compact PDF417 (no right row indicator, short stop pattern). */
   void setCompact(boolean compact) {
      this.symbol.setCompact(compact);
   }

   /** Encodes contents at the given error correction level (0 to 8). */
   void encode(String contents, int errorCorrectionLevel) throws WriterException {
      this.symbol.generateBarcodeLogic(contents, errorCorrectionLevel);
      // ZXing hands its rows back bottom-up; each holds (columns + 4) * 17 + 1 cells.
      byte[][] rows = this.symbol.getBarcodeMatrix().getMatrix();
      this.buffer = new ColumnBuffer(rows.length, (rows[0].length - 1) / 17 - 4);
      for (int row = rows.length - 1; row >= 0; --row) {
         // The buffer keeps an empty entry before the first row and after the last.
         this.buffer.advance();
         Column column = this.buffer.getCurrentColumn();
         for (int x = 0; x < rows[row].length; ++x) {
            column.setBit(x, rows[row][x] == 1);
         }
      }
   }

   ColumnBuffer getBuffer() {
      return this.buffer;
   }
}
