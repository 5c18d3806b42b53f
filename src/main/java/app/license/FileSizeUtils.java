/*
 * Sums the on-disk size of each book's loader file, walking directories recursively, and formats
 * the total as megabytes with two decimals. A failure on one entry is printed and that entry adds
 * nothing, so the result is a partial sum.
 */
package app.license;

import app.bookshelf.ui.BookInfoSource;

import app.valvizo.ReflectFile;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public abstract class FileSizeUtils
{
    public FileSizeUtils()
    {
    }
    
    /**
     * Recurses into subdirectories and adds fileSize for each file; an IOException anywhere drops
     * the whole directory's partial sum.
     */
    private static long directorySize(ReflectFile dir)
        throws IOException
    {
        ReflectFile files[] = dir.listFiles();
        long size = 0L;
        for (int i = 0;i < files.length;i++) {
          ReflectFile file = files[i];
          if (file.isDirectory())
            size += directorySize(file);
          else
            size += fileSize(file);
        }
        return size;
    }
    
    /**
     * unit 1 gives bytes, 2 KB, 4 GB, anything else MB; e.g. 1572864 with unit 3 gives
     * "1.50MB".
     */
    private static String formatSize(long size, int unit)
    {
        if (unit == 1) {
          // Keeps two decimals even for bytes, so 512 gives "512.00B"; String.format uses the
          // default locale, so the decimal separator may be a comma.
          return String.format("%.2f", (double) size) + "B";
        }
        if (unit == 2) {
            return String.format("%.2f", (double) size / 1024D) + "KB";
        }
        if (unit == 4) {
            return String.format("%.2f", (double) size / Math.pow(1024D, 3D)) + "GB";
        }
        return String.format("%.2f", (double) size / Math.pow(1024D, 2D)) + "MB";
    }
    
    private static long fileSize(ReflectFile file)
        throws IOException
    {
        if (file.exists()) {
            // The size comes from available() on a freshly opened stream, which is the count of
            // bytes readable from the start; a missing file counts as 0.
            try (FileInputStream in = new FileInputStream(file.toFile())) {
                return in.available();
            }
        } else {
          return 0;
        }
    }
    
    public static String totalSize(Context context, List<BookInfoSource> list)
    {
        long total = 0L;
        for (BookInfoSource bookInfoSource : list) {
            ReflectFile file = bookInfoSource.getLoader(context);
            try {
                if (file.isDirectory()) {
                    total += directorySize(file);
                } else {
                    total += fileSize(file);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Unit 3 falls through to the MB branch, so a total of 5242880 bytes gives "5.00MB".
        return formatSize(total, 3);
    }
}
