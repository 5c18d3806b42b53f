/*
 * Runs ReflectFile through the java.io.File operations it wraps: making nested directories,
 * creating files, listing them with a name filter, renaming, deleting and listing again. The
 * TemporaryFolder rule gives each test run a fresh root directory, and JUnit deletes that root
 * afterwards, so paths built under it never collide between runs.
 */
package app.valvizo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReflectFileTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void makesListsRenamesAndDeletesFilesThroughJavaIoFile() throws Exception {
        ReflectFile dir = new ReflectFile(temp.getRoot().getPath(), "books/1");
        assertTrue(dir.mkdirs());
        assertTrue(new ReflectFile(dir, "a.epub").createNewFile());
        assertTrue(new ReflectFile(dir, "cover.jpg").createNewFile());
        // The filter sees each child's name, so only a.epub passes and cover.jpg is left out,
        // giving one result.
        ReflectFile[] epubs = dir.listFilesByName((parent, name) -> name.endsWith(".epub"));
        assertEquals(1, epubs.length);
        assertEquals("a.epub", epubs[0].getName());
        // A listed child's parent path equals the listing directory's own path.
        assertEquals(dir.getPath(), epubs[0].getParent());

        ReflectFile renamed = new ReflectFile(dir, "b.epub");
        assertTrue(epubs[0].renameTo(renamed));
        assertFalse(epubs[0].exists());
        assertTrue(renamed.isFile());
        assertTrue(renamed.delete());
        assertArrayEquals(new String[] {"cover.jpg"}, dir.list());
        // Listing a regular file returns null rather than an empty array.
        assertNull(new ReflectFile(dir, "cover.jpg").listFiles());
    }
}
