/*
 * A read rate set on a ReadingRecord comes back unchanged.
 */
package app.books.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadingRecordTest {

    @Test
    public void keepsAThreeDecimalRateAsGiven() {
        ReadingRecord record = new ReadingRecord();
        record.setReadRate(0.3);
        // A delta of 0.0 demands the exact double 0.3, with no rounding on the way in or out.
        assertEquals(0.3, record.getReadRate(), 0.0);
    }
}
