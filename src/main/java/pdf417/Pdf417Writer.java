/*
 * Implements the ZXing Writer for PDF417. Both encode overloads use a non-compact encoder and turn
 * its row buffer into a byte matrix. They rotate and integer-scale that matrix to suit the
 * requested size, then copy it into a BitMatrix with a 30-module margin on every side.
 */
package pdf417;

import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public final class Pdf417Writer implements Writer {
   @Override
   public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map hints) throws WriterException {
      return this.encodeString(contents, format, width, height);
   }

   @Override
   public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
      return this.encodeString(contents, format, width, height);
   }

   public BitMatrix encodeString(String contents, BarcodeFormat format, int width, int height) throws WriterException {
      return encodeMatrix(createEncoder(format, false), contents, width, height);
   }

   private static Pdf417Encoder createEncoder(BarcodeFormat format, boolean compact) {
      if (format != BarcodeFormat.PDF_417) {
         throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
      }

      Pdf417Encoder encoder = new Pdf417Encoder();
      encoder.setCompact(compact);
      return encoder;
   }

   private static BitMatrix encodeMatrix(Pdf417Encoder encoder, String contents, int width, int height) throws WriterException {
      encoder.encode(contents, 2);
      // This base matrix uses 2 columns per module and 8 rows per stored Column. It sets
      // orientation and scale, and is returned when scale is 1 or less.
      byte[][] originalMatrix = encoder.getBuffer().toByteArray(2, 8);
      boolean isHorizontalOriginal = height <= width;
      boolean isHorizontal = originalMatrix[0].length >= originalMatrix.length;
      // rotate when the requested orientation differs from the symbol's
      if (isHorizontalOriginal ^ isHorizontal) {
         // Rotation happens when a landscape request (height <= width) meets a portrait symbol, or
         // the reverse. isHorizontal then marks that the rescaled matrix needs rotating too.
         originalMatrix = rotate(originalMatrix);
         isHorizontal = true;
      } else {
         isHorizontal = false;
      }

      // The smaller integer fit wins; for example, a 200x100 matrix for 700x250 gives scaleX 3,
      // scaleY 2, and scale 2.
      int scaleX = width / originalMatrix[0].length;
      int scaleY = height / originalMatrix.length;
      int scale;
      if (scaleX >= scaleY) {
         scale = scaleY;
      } else {
         scale = scaleX;
      }

      byte[][] resizedMatrix;
      // Above 1, the buffer is rendered again at the larger factors rather than stretching the
      // base matrix.
      if (scale > 1) {
         resizedMatrix = encoder.getBuffer().toByteArray(scale * 2, scale * 8);
         if (isHorizontal) {
            resizedMatrix = rotate(resizedMatrix);
         }

         return toBitMatrix(resizedMatrix);
      } else {
         return toBitMatrix(originalMatrix);
      }
   }

   /**
    * Turns the matrix 90 degrees clockwise: input (y, x) goes to output (x, height - 1 - y), so
    * the top row becomes the rightmost column.
    */
   private static byte[][] rotate(byte[][] input) {
      byte[][] result = new byte[input[0].length][input.length];

      for(int y = 0; y < input.length; ++y) {
         int start = input.length - y - 1;

         for(int x = 0; x < input[0].length; ++x) {
            result[x][start] = input[y][x];
         }
      }

      return result;
   }

   /**
    * Only bytes equal to 1 are set; width and height each gain 60 for the margin.
    */
   private static BitMatrix toBitMatrix(byte[][] input) {
      int whiteSpace = 30;
      BitMatrix output = new BitMatrix(2 * whiteSpace + input[0].length, 2 * whiteSpace + input.length);
      output.clear();

      for(int y = 0; y < input.length; ++y) {
         for(int x = 0; x < input[0].length; ++x) {
            if (input[y][x] == 1) {
               output.set(whiteSpace + x, whiteSpace + y);
            }
         }
      }

      return output;
   }
}
