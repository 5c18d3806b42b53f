/*
 * Encodes UPC-A by rewriting the digits as EAN-13 contents with a leading zero and passing them to
 * an Ean13Writer. Any format other than UPC_A throws before the contents are looked at.
 */
package app.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;

import java.util.Map;

public class UpcAWriter implements Writer {
   private final Ean13Writer subWriter = new Ean13Writer();

   // Turns 11 or 12 UPC-A digits into EAN-13 contents, appending the check digit for 11 digits.
   private static String toEAN13UPCAFormat(String contents) {
      int length = contents.length();
      if(length != 11 && length != 12) {
         throw new IllegalArgumentException("Requested contents should be 11 or 12 digits long, but got " + contents.length());
      } else {
         if(length == 11) {
            int sum = 0;

            for(int index = 0; index < 11; ++index) {
               // Subtracting 48, the character code of '0', gives the digit value.
               int digit = contents.charAt(index) - 48;
               int weight;
               // Digits at even indexes, which are the 1st, 3rd and so on, weigh 3 and the rest
               // weigh 1.
               if(index % 2 == 0) {
                  weight = 3;
               } else {
                  weight = 1;
               }
               sum += digit * weight;
            }

            // The appended check digit brings the weighted sum up to a multiple of 10; e.g. a sum
            // of 57 gives (1000 - 57) % 10 = 3. Starting from 1000 keeps the value positive, since
            // 11 digits sum to at most 207.
            contents = contents + (1000 - sum) % 10;
         }
         // The leading '0' turns 12 UPC-A digits into 13 EAN-13 digits, and 12-digit input goes on
         // with its own last digit.
         return '0' + contents;
      }
   }

   @Override
   public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
      return this.encode(contents, format, width, height, null);
   }

   @Override
   public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map hints) {
      if(format != BarcodeFormat.UPC_A) {
         throw new IllegalArgumentException("Can only encode UPC-A, but got " + format);
      } else {
         return this.subWriter.encode(toEAN13UPCAFormat(contents), BarcodeFormat.EAN_13, width, height, hints);
      }
   }
}
