package pdf417;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import org.junit.Test;

public class Pdf417WriterTest {
    private static final String START = "11111111010101000";
    private static final String STOP = "111111101000101001";

    @Test
    public void everyRowRunsFromTheStartPatternToTheStopPattern() throws Exception {
        BitMatrix m = new Pdf417Writer().encode("PDF417 in a book app", BarcodeFormat.PDF_417, 0, 0);
        int rows = 0;
        // The symbol stands 30 modules in from every edge; one symbol row is 8 matrix lines of
        // modules 2 wide.
        for (int line = 30; line < m.getHeight() - 30; line++) {
            StringBuilder row = new StringBuilder();
            for (int x = 30; x < m.getWidth() - 30; x += 2) {
                row.append(m.get(x, line) ? '1' : '0');
            }
            String modules = row.toString();
            if (modules.indexOf('1') < 0) {
                continue;
            }
            rows++;
            assertEquals(START, modules.substring(0, 17));
            assertEquals(STOP, modules.substring(modules.lastIndexOf('1') - 17, modules.lastIndexOf('1') + 1));
            // Start, left indicator, data columns, right indicator: codewords of 17 modules each.
            assertEquals(0, (modules.lastIndexOf('1') + 1 - 18) % 17);
        }
        assertEquals(0, rows % 8);
        // PDF417 has 3 to 90 rows.
        assertEquals(true, rows / 8 >= 3);
    }

    @Test
    public void rejectsOtherFormats() {
        assertThrows(IllegalArgumentException.class, () -> new Pdf417Writer().encode("x", BarcodeFormat.QR_CODE, 0, 0));
    }
}
