package app.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import org.junit.Test;

public class BarcodeWritersTest {

    private static String modules(BitMatrix m, int from, int count) {
        StringBuilder row = new StringBuilder();
        for (int x = from; x < from + count; x++) {
            row.append(m.get(x, 0) ? '1' : '0');
        }
        return row.toString();
    }

    @Test
    public void upcAIsDrawnAsEan13WithItsCheckDigit() {
        // 03600029145 takes the check digit 2 and is drawn as EAN-13 0036000291452.
        BitMatrix m = new UpcAWriter().encode("03600029145", BarcodeFormat.UPC_A, 0, 10);
        assertEquals(101, m.getWidth());
        assertEquals(10, m.getHeight());
        // 95 modules, (101 - 95) / 2 = 3 light modules on the left.
        assertEquals("000101", modules(m, 0, 6));
        assertEquals("0001101", modules(m, 6, 7));       // 0, L pattern
        assertEquals("0111101", modules(m, 13, 7));      // 3, L pattern
        assertEquals("01010", modules(m, 3 + 45, 5));    // centre guard
        assertEquals("1101100", modules(m, 3 + 50, 7));  // 2, R pattern
        assertEquals("1101100", modules(m, 3 + 85, 7));  // check digit 2
        assertEquals("101000", modules(m, 3 + 92, 6));
    }

    @Test
    public void ean13FirstDigitChoosesTheLeftParities() {
        // First digit 5: L G G L L G; the third digit, 0, takes its G pattern.
        BitMatrix m = new Ean13Writer().encode("5901234123457", BarcodeFormat.EAN_13, 0, 1);
        assertEquals("0001011", modules(m, 3 + 3, 7));   // 9, L
        assertEquals("0100111", modules(m, 3 + 10, 7));  // 0, G
        assertEquals("0110011", modules(m, 3 + 17, 7));  // 1, G
        assertEquals("0111101", modules(m, 3 + 31, 7));  // 3, L
    }

    @Test
    public void ean13AndUpcARejectBadContents() {
        assertThrows(IllegalArgumentException.class, () -> new Ean13Writer().encodeContents("5901234123458"));
        assertThrows(IllegalArgumentException.class, () -> new Ean13Writer().encodeContents("590123412345"));
        assertThrows(IllegalArgumentException.class, () -> new UpcAWriter().encode("0360002914", BarcodeFormat.UPC_A, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new UpcAWriter().encode("03600029145", BarcodeFormat.EAN_13, 0, 0));
    }

    @Test
    public void codabarWritesNarrowAndWideElementsBetweenStartAndStop() {
        // Seven elements a character, a wide one two modules; T stops like A. One light module
        // between characters.
        byte[] code = new CodabarWriter().encodeContents("A1T");
        StringBuilder s = new StringBuilder();
        for (byte b : code) {
            s.append(b);
        }
        assertEquals("1011001001" + "0" + "101011001" + "0" + "1011001001", s.toString());
    }

    @Test
    public void codabarNeedsStartAndStopCharacters() {
        assertThrows(IllegalArgumentException.class, () -> new CodabarWriter().encodeContents("1234"));
        assertThrows(IllegalArgumentException.class, () -> new CodabarWriter().encodeContents("A12Z"));
    }
}
