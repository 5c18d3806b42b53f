package jp.galnorex.kreader.android.epub.support;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
