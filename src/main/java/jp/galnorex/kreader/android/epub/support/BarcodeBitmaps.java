/*
 * Encodes a string as a Code 128 barcode with ZXing and copies the bit matrix into an ARGB bitmap
 * one pixel at a time. Set modules become black and the rest take the chosen background colour.
 * Any failure is printed and returned to the caller as null.
 */
package jp.galnorex.kreader.android.epub.support;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.MultiFormatWriter;

/**
 * Utility for creating bitmaps used as barcodes.
 */
public abstract class BarcodeBitmaps {

  /**
   * バーコード画像作成
   * 幅330px、高さ1pxで作成します
   *
   * @param contents 文字列
   * @param inverted <code>true</code> なら暗い灰色の背景、<code>false</code> なら白い背景に黒いバーコード。
   * @return {@link Bitmap} コード128、失敗時は <code>null</code>
   */
  public static Bitmap createCode128Bitmap(String contents, boolean inverted) {
    // 0xFF202020 または白
    int backgroundColor = inverted ? -14671840 : -1;
    try {
      MultiFormatWriter writer = new MultiFormatWriter();
      BitMatrix result = writer.encode(contents, BarcodeFormat.CODE_128, 330, 1);
      // Width and height are read back from the matrix rather than reusing 330 and 1, so the pixel
      // array always matches what the encoder produced.
      int width = result.getWidth();
      int height = result.getHeight();
      int[] pixels = new int[width * height];
      for (int y = 0; y < height; y++) {
        int offset = y * width;
        for (int x = 0; x < width; x++) {
          // バーは黒
          pixels[offset + x] = result.get(x, y) ? Color.BLACK : backgroundColor;
        }
      }

      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
      return bitmap;
    } catch (Exception e) {
      // Any failure, such as content that Code 128 cannot represent, ends here and makes the
      // method return null.
      e.printStackTrace();
    }
    return null;
  }
}
