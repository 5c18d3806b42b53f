/*
 * Turns text into a one-dimensional barcode image in two steps. The subclass's encodeContents
 * yields one byte per module, where 1 marks a bar, and renderBits scales those modules into a
 * BitMatrix centred with spare space on both sides. Subclasses can use fillRuns to build the
 * module array from run widths. encode rejects empty contents and negative sizes before any
 * encoding.
 */
package app.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;

import java.util.Map;

public abstract class OneDimensionalWriter implements Writer {
   /**
    * Extra modules counted in with the code width when choosing the scale; after scaling, the
    * space left over is split evenly to the left and right.
    */
   private final int sidesMargin;

   protected OneDimensionalWriter(int sidesMargin) {
      this.sidesMargin = sidesMargin;
   }

   // Writes alternating runs of the given widths starting at pos; returns how many modules were written.
   protected static int fillRuns(byte[] target, int pos, int[] runs, int startColor) {
      if(startColor != 0 && startColor != 1) {
         throw new IllegalArgumentException("startColor must be either 0 or 1, but got: " + startColor);
      } else {
         // Colours alternate after each run; e.g. runs {3,2} with start colour 1 write 1,1,1,0,0
         // and return 5. target needs room for the sum of the runs after pos.
         byte color = (byte)startColor;
         int runCount = runs.length;
         int added = 0;
         for(int run = 0; run < runCount; ++run) {
            int module = 0;
            for(int width = runs[run]; module < width; ++module) {
               target[pos] = color;
               ++pos;
               ++added;
            }
            color = (byte)(color ^ 1);
         }
         return added;
      }
   }

   private BitMatrix renderBits(byte[] code, int width, int height) {
      int inputWidth = code.length;
      int fullWidth = inputWidth + this.sidesMargin;
      // A requested width smaller than code plus margin is raised to that, and a height of 0
      // becomes 1.
      int outputWidth = Math.max(width, fullWidth);
      int outputHeight = Math.max(1, height);
      // Whole columns per module; e.g. a 95-module code, margin 6 and width 200 give fullWidth
      // 101, multiple 1 and leftPadding (200 - 95) / 2 = 52.
      int multiple = outputWidth / fullWidth;
      int leftPadding = (outputWidth - multiple * inputWidth) / 2;
      BitMatrix output = new BitMatrix(outputWidth, outputHeight);
      int index = 0;
      while(index < inputWidth) {
         if(code[index] == 1) {
            // Each bar module fills multiple columns over the full height, and zero modules leave
            // their columns unset.
            output.setRegion(leftPadding, 0, multiple, outputHeight);
         }
         leftPadding += multiple;
         ++index;
      }
      return output;
   }

   public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
      return this.encode(contents, format, width, height, (Map)null);
   }

   @Override
   public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map hints) {
      if(contents.length() == 0) {
         throw new IllegalArgumentException("Found empty contents");
      } else if(width >= 0 && height >= 0) {
         byte[] code = this.encodeContents(contents);
         return this.renderBits(code, width, height);
      } else {
         throw new IllegalArgumentException("Negative size is not allowed. Input: " + width + 'x' + height);
      }
   }

   public abstract byte[] encodeContents(String contents);
}
