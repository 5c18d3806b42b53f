/*
 * Reading an EPUB info JSON that has no info1 key still works. It gives zero pages and no page
 * structs, but the base URL is read.
 */
package app.books.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpubInfoTest {

    @Test
    public void readsAResponseWithoutInfo1() throws Exception {
        EpubInfo info = new EpubInfo(new JSONObject("{\"direction\":\"ltr\",\"signedInfo\":{},\"baseUrl\":\"u\"}"));
        assertEquals(0, info.getTotalPage());
        assertTrue(info.getPageStructs().isEmpty());
        assertEquals("u", info.getBaseUrl());
    }
}
