/*
 * Checks that DrmUnitUtils.deleteUnits removes the file named after a book's version inside a unit
 * directory and leaves a file named for another book in the same directory.
 */
package app.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookDataStoreTest;
import app.db.DatabaseHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrmUnitUtilsTest {

    /** A book's unit in a unit directory goes with the book; another book's unit beside it stays. */
    @Test
    public void deletingABooksUnitsDeletesItsUnitInAUnitDirectoryOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        BookDataStoreTest.recordBook(context, "book-1", "First Book");
        BookInfoSource book = DatabaseHelper.getShelfStore(context).getBook("book-1");
        File unitDir = new File(context.getFilesDir(), "unit_3");
        assertTrue(unitDir.mkdirs());
        // The book's own file is named unit_ followed by the version read back from the shelf
        // store, so it matches whatever version recordBook stored.
        File own = new File(unitDir, "unit_" + book.getVersion());
        File other = new File(unitDir, "unit_book-2");
        // Both creations must succeed, so the later checks start from two files that exist.
        assertTrue(own.createNewFile() && other.createNewFile());

        DrmUnitUtils.deleteUnits(context, book);

        assertFalse(own.exists());
        assertTrue(other.exists());
    }
}
