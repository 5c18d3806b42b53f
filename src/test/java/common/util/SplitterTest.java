/*
 * Checks Splitter with a single-comma matcher. By default, empty pieces between and after
 * separators are kept, omitEmptyStrings drops them, and an empty input gives one empty piece.
 */
package common.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class SplitterTest {

    @Test
    public void splitsOnTheSeparatorKeepingOrOmittingEmptyPieces() {
        Splitter splitter = Splitter.on(CharMatcher.is(','));
        assertEquals(Arrays.asList("a", "", "b c", ""), splitter.splitToList("a,,b c,"));
        assertEquals(Arrays.asList("a", "b c"), splitter.omitEmptyStrings().splitToList("a,,b c,"));
        assertEquals(Arrays.asList(""), splitter.splitToList(""));
    }
}
