/*
 * Checks that a ContentLoader built over an encrypted book whose file holds plain text instead of
 * an archive reports exactly one error, of type IO_ERROR, to its listener.
 */
package app.epub;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.galnorex.kreader.android.epub.support.UriSource;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentLoaderTest {

    /** An encrypted book whose file is no archive reaches the listener as an I/O error. */
    @Test
    public void anUnreadableEncryptedBookIsReportedAsAnIoError() throws Exception {
        File file = File.createTempFile("book", ".epub");
        Files.write(file.toPath(), "not a book".getBytes());
        List<UriSource.ErrorType> heard = new ArrayList<>();
        // The assertion follows construction directly, so the error is expected during the
        // constructor itself; the listener keeps only the error type and drops the exception.
        new ContentLoader(Uri.fromFile(file), (type, e) -> heard.add(type), "password", "key", null);
        assertEquals(Collections.singletonList(UriSource.ErrorType.IO_ERROR), heard);
    }
}
