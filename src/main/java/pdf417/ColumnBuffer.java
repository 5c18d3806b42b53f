/*
 * Keeps one Column per symbol row plus two extra. Callers fill the current Column and call advance
 * before moving to the next; toByteArray then scales every Column into a byte matrix.
 */
package pdf417;

final class ColumnBuffer {
   private final Column[] columns;
   private final int codeWidth;
   private final int columnCount;
   private int currentColumn;

   ColumnBuffer(int columns, int rows) {
      super();
      this.columns = new Column[columns + 2];
      int nCol = this.columns.length;

      for(int i = 0; i < nCol; ++i) {
         // Each Column holds (rows + 4) * 17 + 1 modules; for example, rows 3 gives 120.
         this.columns[i] = new Column((rows + 4) * 17 + 1);
      }

      this.codeWidth = rows * 17;
      this.columnCount = columns + 2;
      this.currentColumn = 0;
   }

   Column getCurrentColumn() {
      return this.columns[this.currentColumn];
   }

   byte[][] toByteArray(int scaleX, int scaleY) {
      int matrixHeight = this.columnCount * scaleY;
      int matrixWidth = this.codeWidth * scaleX;
      byte[][] matrix = new byte[matrixHeight][matrixWidth];
      int rowNum = matrixHeight;

      // rows are written bottom-up
      for(int i = 0; i < rowNum; ++i) {
         // Each Column fills scaleY consecutive rows from the bottom. With scaleY 8, Column 0
         // becomes the last 8 matrix rows.
         matrix[rowNum - i - 1] = this.columns[i / scaleY].toBytes(scaleX);
      }

      return matrix;
   }

   void advance() {
      ++this.currentColumn;
   }
}
