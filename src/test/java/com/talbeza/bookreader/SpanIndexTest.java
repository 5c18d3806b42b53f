/*
 * Checks that SpanIndex resolves an EPUB CFI-style path in a small XHTML page to a text node and
 * writes the path back without its part before "!".
 */
package com.talbeza.bookreader;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpanIndexTest {

    @Test
    public void textAfterAnElementTakesTheStepAfterIt() throws Exception {
        String page = "<html><head/><body><p><b>x</b>yz</p></body></html>";
        SpanIndex index = SpanIndex.parse(new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8)));
        // Even steps name elements and odd steps the text between them: /4 is body (head is /2),
        // /2 is p, and /3 is the text "yz" after <b> at /2.
        SpanIndex.ElementNode text = index.findNode("/6/4!/4/2/3");
        assertEquals("/4/2/3", text.toPath());
        assertEquals(2, text.getOffset());
    }
}
