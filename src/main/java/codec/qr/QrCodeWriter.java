/*
 * Encodes a text string as a QR code with the ZXing encoder and scales the module grid into a
 * BitMatrix at least as large as requested. Both encode overloads end in the five-argument one,
 * which checks the input, picks the error-correction level and passes the encoded code to
 * renderMatrix for layout.
 */
package codec.qr;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

public final class QrCodeWriter implements Writer {
    /**
     * Adds a blank border four modules wide on every side (the +8), picks the largest whole-number
     * scale that fits, and centres the grid. For example, a 21x21 grid at 100x100 gives a padded
     * size of 29, a scale of 100/29 = 3 and an offset of (100-63)/2 = 18, and the output stays
     * 100x100.
     */
    private static BitMatrix renderMatrix(QRCode code, int width, int height) {
        ByteMatrix matrix = code.getMatrix();
        if (matrix == null) {
            throw new IllegalStateException();
        } else {
            int matrixWidth = matrix.getWidth();
            int matrixHeight = matrix.getHeight();
            int paddedWidth = matrixWidth + 8;
            int paddedHeight = matrixHeight + 8;
            // A requested size below the padded grid is raised to it, so a width or height of 0
            // gives scale 1 with a 4-pixel border.
            int targetWidth = Math.max(width, paddedWidth);
            int targetHeight = Math.max(height, paddedHeight);
            int scale = Math.min(targetWidth / paddedWidth, targetHeight / paddedHeight);
            int leftPadding = (targetWidth - matrixWidth * scale) / 2;
            int topPadding = (targetHeight - matrixHeight * scale) / 2;
            BitMatrix output = new BitMatrix(targetWidth, targetHeight);
            int y = 0;
            int outputY = topPadding;
            while (y < matrixHeight) {
                int x = 0;
                int outputX = leftPadding;
                while (x < matrixWidth) {
                    // Only dark modules are painted, each as a scale-by-scale square; the new
                    // BitMatrix starts with every bit clear.
                    if (matrix.get(x, y) == 1) {
                        output.setRegion(outputX, outputY, scale, scale);
                    }
                    ++x;
                    outputX += scale;
                }
                ++y;
                outputY += scale;
            }
            return output;
        }
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map hints) throws WriterException {
        if (contents.length() == 0) {
            throw new IllegalArgumentException("Found empty contents");
        } else if (format != BarcodeFormat.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
        } else if (width >= 0 && height >= 0) {
            // Level L is used unless the hints map has an ERROR_CORRECTION entry, which must be an
            // ErrorCorrectionLevel or the cast fails.
            ErrorCorrectionLevel ecLevel = ErrorCorrectionLevel.L;
            if (hints != null) {
                ErrorCorrectionLevel hintLevel = (ErrorCorrectionLevel) hints.get(EncodeHintType.ERROR_CORRECTION);
                if (hintLevel != null) {
                    ecLevel = hintLevel;
                }
            }
            QRCode code = Encoder.encode(contents, ecLevel, hints);
            return renderMatrix(code, width, height);
        } else {
            throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
        }
    }
}
