/*
 * Checks the BitMatrix that QrCodeWriter produces. The tests cover the module layout of a version
 * 1 symbol at natural size, scaling and centring into a requested size, and growth of the symbol
 * under a higher error correction hint. A last test covers rejection of bad arguments.
 * assertFinder checks a 7x7 block module by module against the finder pattern rule, and the first
 * test applies it at three corners before checking the timing lines and the light border.
 */
package codec.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import java.util.Collections;
import org.junit.Test;

public class QrCodeWriterTest {

    // A finder pattern: a dark 7x7 ring, a light 5x5 ring, a dark 3x3 core.
    private static void assertFinder(BitMatrix m, int left, int top) {
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++) {
                // ring is the module's distance from the nearest edge of the 7x7 block: 0 on the
                // outer ring, 1 on the light ring, 2 or 3 in the core. Only ring 1 must be light;
                // for x=1, y=3, min(min(1,3), min(5,3)) is 1, so that module must be false.
                int ring = Math.min(Math.min(x, y), Math.min(6 - x, 6 - y));
                assertEquals("module " + x + "," + y, ring != 1, m.get(left + x, top + y));
            }
        }
    }

    @Test
    public void encodesAVersion1SymbolWithFinderAndTimingPatterns() throws Exception {
        BitMatrix m = new QrCodeWriter().encode("HELLO WORLD", BarcodeFormat.QR_CODE, 0, 0);
        // Version 1 is 21 modules; 4 light modules of quiet zone on each side at scale 1.
        assertEquals(29, m.getWidth());
        assertEquals(29, m.getHeight());
        // Finders start 4 modules in, past the quiet zone; the other two are offset by 14 = 21 - 7
        // to reach the far edges.
        assertFinder(m, 4, 4);
        assertFinder(m, 4 + 14, 4);
        assertFinder(m, 4, 4 + 14);
        // The bottom-right corner has no finder, so its outer ring at offset 20 and the core
        // positions at 16 and 18 are not all dark together.
        assertFalse("no finder bottom right", m.get(4 + 20, 4 + 20) && m.get(4 + 16, 4 + 16) && m.get(4 + 18, 4 + 18));
        // Timing patterns run along row 6 and column 6 between the finders, over modules 8 to 12,
        // and are dark at even indexes: 8, 10 and 12 dark, 9 and 11 light.
        for (int i = 8; i <= 12; i++) {
            assertEquals(i % 2 == 0, m.get(4 + i, 4 + 6));
            assertEquals(i % 2 == 0, m.get(4 + 6, 4 + i));
        }
        // Every module on the outermost row and column of the 29x29 matrix is light, as part of
        // the quiet zone.
        for (int i = 0; i < 29; i++) {
            assertFalse(m.get(i, 0) || m.get(0, i) || m.get(i, 28) || m.get(28, i));
        }
    }

    @Test
    public void scalesAndCentresIntoTheRequestedSize() throws Exception {
        BitMatrix m = new QrCodeWriter().encode("HELLO WORLD", BarcodeFormat.QR_CODE, 100, 100);
        assertEquals(100, m.getWidth());
        // 100 / 29 gives scale 3; the 63 modules start at (100 - 63) / 2 = 18.
        assertTrue(m.get(18, 18) && m.get(20, 20));
        // The finder's first pixel is at 18, so the pixels just left of it and just above it are
        // quiet zone and light.
        assertFalse(m.get(17, 18) || m.get(18, 17));
    }

    @Test
    public void higherErrorCorrectionNeedsALargerSymbol() throws Exception {
        String text = "https://example.com/books/0123456789";
        // Without a hint the writer uses its default level; level H keeps more redundancy, so the
        // same text needs a higher version and a wider matrix.
        int low = new QrCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0).getWidth();
        int high = new QrCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0,
                Collections.singletonMap(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H)).getWidth();
        assertTrue(high > low);
    }

    @Test
    public void rejectsEmptyTextOtherFormatsAndNegativeSizes() {
        QrCodeWriter writer = new QrCodeWriter();
        // Empty contents, a format other than QR_CODE and a negative width each throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> writer.encode("", BarcodeFormat.QR_CODE, 10, 10));
        assertThrows(IllegalArgumentException.class, () -> writer.encode("x", BarcodeFormat.PDF_417, 10, 10));
        assertThrows(IllegalArgumentException.class, () -> writer.encode("x", BarcodeFormat.QR_CODE, -1, 10));
    }
}
