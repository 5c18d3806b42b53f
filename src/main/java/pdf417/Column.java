/*
 * Holds one barcode row as one byte per module, 1 for black and 0 for white. A cursor fills it
 * left to right, and toBytes later widens it by repeating each module.
 */
package pdf417;

final class Column {
   private final byte[] bits;
   private int position;

   Column(int size) {
      super();
      this.bits = new byte[size];
      this.position = 0;
   }

   void fill(boolean black, int width) {
      for(int i = 0; i < width; ++i) {
         this.setBit(this.position++, black);
      }

   }

   byte[] toBytes(int multiple) {
      byte[] bytes = new byte[this.bits.length * multiple];
      int length = bytes.length;

      for(int i = 0; i < length; ++i) {
         // With multiple 2, bits [1,0] become [1,1,0,0].
         bytes[i] = this.bits[i / multiple];
      }

      return bytes;
   }

   void setBit(int index, boolean black) {
      this.bits[index] = (byte)(black ? 1 : 0);
   }
}
