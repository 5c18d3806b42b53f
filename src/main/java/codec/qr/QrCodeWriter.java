package codec.qr;

import F3.d_2;
import F3.e_2;

import G3.b_2;

import M3.c_2;
import M3.f_2;

import java.util.Map;

public final class QrCodeWriter implements d_2 {
    /**
     * Centres the matrix on a canvas at least 8 units larger on each axis, using one whole-number
     * scale that fits both axes. Example: 21 wide into 100 gives padded 29, scale 3, left padding
     * (100 - 63) / 2 = 18.
     */
    private static b_2 renderMatrix(f_2 code, int width, int height) {
        M3.b_2 matrix = code.b();
        // A null matrix throws instead of producing an empty image.
        if (matrix == null) {
            throw new IllegalStateException();
        } else {
            int matrixWidth = matrix.e();
            int matrixHeight = matrix.d();
            int paddedWidth = matrixWidth + 8;
            int paddedHeight = matrixHeight + 8;
            int targetWidth = Math.max(width, paddedWidth);
            int targetHeight = Math.max(height, paddedHeight);
            // Integer division leaves the spare pixels to the padding. The scale is never below 1
            // because each target is at least its padded size.
            int scale = Math.min(targetWidth / paddedWidth, targetHeight / paddedHeight);
            int leftPadding = (targetWidth - matrixWidth * scale) / 2;
            int topPadding = (targetHeight - matrixHeight * scale) / 2;
            b_2 output = new b_2(targetWidth, targetHeight);
            int y = 0;
            int outputY = topPadding;
            while (y < matrixHeight) {
                int x = 0;
                int outputX = leftPadding;
                while (x < matrixWidth) {
                    if (matrix.b(x, y) == 1) {
                        output.f(outputX, outputY, scale, scale);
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
    public b_2 a(String contents, F3.a_2 format, int width, int height, Map hints) throws e_2 {
        if (contents.length() == 0) {
            throw new IllegalArgumentException("Found empty contents");
        } else if (format != F3.a_2.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
        } else if (width >= 0 && height >= 0) {
            // Defaults to level L. A non-null ERROR_CORRECTION hint overrides it, and hints may be
            // null.
            L3.a_2 ecLevel = L3.a_2.L;
            if (hints != null) {
                L3.a_2 hintLevel = (L3.a_2) hints.get(F3.b_2.ERROR_CORRECTION);
                if (hintLevel != null) {
                    ecLevel = hintLevel;
                }
            }
            f_2 code = new f_2();
            c_2.l(contents, ecLevel, hints, code);
            return renderMatrix(code, width, height);
        } else {
            throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
        }
    }
}
