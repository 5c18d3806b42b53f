package jp.galnorex.kreader.android.epub.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;

import app.valvizo.ReflectFile;
import util001.framework.init.TestTokens;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    /** Whether this process still holds the file open (Linux lists the open files in /proc/self/fd). */
    static boolean isOpen(File file) throws IOException {
        Path path = file.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(path);
                } catch (IOException gone) {
                    return false;
                }
            });
        }
    }

    /** A cache folder zipped for the migration leaves the pages at its top closed. */
    @Test
    public void aZippedFolderLeavesItsFilesClosed() throws Exception {
        TestTokens.give();
        File folder = Files.createTempDirectory("book_1").toFile();
        File page = new File(folder, "page1.xhtml");
        Files.writeString(page.toPath(), "<p>One</p>");
        assertTrue(FileUtil.ZipUtil.zip(folder.getPath(), folder.getPath() + ".zip"));
        assertFalse(isOpen(page));
    }

    /** A text file read back (a font list, a key file) is left closed. */
    @Test
    public void aReadTextFileIsLeftClosed() throws Exception {
        TestTokens.give();
        File text = Files.createTempFile("fontinfo", ".json").toFile();
        Files.writeString(text.toPath(), "{\"fonts\":[]}");
        assertEquals("{\"fonts\":[]}", FileUtil.readTextFile(new ReflectFile(text.getPath())));
        assertFalse(isOpen(text));
    }

    /** A picked cover whose read breaks off mid-copy leaves its name cursor and its cache file closed. */
    @Test
    public void aBrokenCoverCopyLeavesNothingOpen() throws Exception {
        TestTokens.give();
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/7");
        boolean[] closed = { false };
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return "cover.jpg"; }
            @Override public void close() { closed[0] = true; }
        });
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new InputStream() {
            int sent;
            @Override public int read() throws IOException {
                if (sent++ < 16) {
                    return 'j';
                }
                throw new IOException("connection lost");
            }
        });
        String path = FileUtil.copyUriToCache(RuntimeEnvironment.getApplication(), uri);
        assertTrue(closed[0]);
        assertFalse(isOpen(new File(path)));
    }

    /** A copy onto a full disk reports the failure instead of ending as if it had succeeded. */
    @Test
    public void aCopyOntoAFullDiskFails() throws Exception {
        File book = Files.createTempFile("book", ".epub").toFile();
        Files.write(book.toPath(), new byte[4096]);
        try (FileInputStream in = new FileInputStream(book); FileOutputStream full = new FileOutputStream("/dev/full")) {
            assertThrows(IOException.class, () -> FileUtil.copyChannel(in, full));
        }
    }
}
