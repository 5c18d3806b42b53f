/*
 * Restores an extracted entry's permissions and modification time from its book record, and picks
 * which AppVersionInfo implementation opens a book's archive.
 */
package archive;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;

import k6.AppVersionInfo;
import k6.BookSortManager;
import k6.MultiPartArchive;

import l6.BookItemView;
import l6.BookFileUtil;

public abstract class ArchiveFiles {

  public static void restoreFileAttributes(BookItemView book, File outFile) {
    try {
      Path outPath = outFile.toPath();
      FileUtils.applyPermissions(outPath, book.getFileAttributes());
      FileUtils.setPathModifiedTime(outPath, book.getLastModifiedTime());
    } catch (NoSuchMethodError e) {
      FileUtils.setFileModifiedTime(outFile, book.getLastModifiedTime());
    }
  }

  public static AppVersionInfo openArchive(BookFileUtil book) throws FileNotFoundException {
    // A name ending in .zip.001 forces split mode to true; any other name passes the book's own
    // split flag. Both branches take the disk number from the archive record.
    return book.getZipFile().getName().endsWith(".zip.001")
        ? new MultiPartArchive(book.getZipFile(), true, book.getArchiveRecord().getDiskNumber())
        : new BookSortManager(
            book.getZipFile(), book.isSplitArchive(), book.getArchiveRecord().getDiskNumber());
  }
}
