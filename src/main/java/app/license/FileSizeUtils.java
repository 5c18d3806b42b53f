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
    
    private static long directorySize(ReflectFile reflectfile)
        throws IOException
    {
        ReflectFile aobj[] = reflectfile.listFiles();
        long l = 0L;
        for (int i = 0;i < aobj.length;i++) {
          ReflectFile file = aobj[i];
          if (file.isDirectory())
            l += directorySize(file);
          else
            l += fileSize(file);
        }
        return l;
    }
    
    /**
     * i picks the unit: 1 bytes, 2 KB, 4 GB, anything else MB; e.g. 1572864 with unit 3 gives
     * "1.50MB".
     */
    private static String formatSize(long l, int i)
    {
        if (i == 1) {
          return String.format("%.2f", (double) l) + "B";
        }
        if (i == 2) {
            return String.format("%.2f", (double) l / 1024D) + "KB";
        }
        if (i == 4) {
            return String.format("%.2f", (double) l / Math.pow(1024D, 3D)) + "GB";
        }
        return String.format("%.2f", (double) l / Math.pow(1024D, 2D)) + "MB";
    }
    
    private static long fileSize(ReflectFile reflectfile)
        throws IOException
    {
        if (reflectfile.exists()) {
            try (FileInputStream fileinputstream = new FileInputStream(reflectfile.toFile())) {
                return fileinputstream.available();
            }
        } else {
          // A missing file counts as 0 bytes.
          return 0;
        }
    }
    
    public static String totalSize(Context context, List<BookInfoSource> list)
    {
        long i = 0L;
        for (BookInfoSource bookInfoSource : list) {
            // Each entry may be a single file or a directory, which is summed recursively.
            ReflectFile file = bookInfoSource.getLoader(context);
            try {
                if (file.isDirectory()) {
                    i += directorySize(file);
                } else {
                    i += fileSize(file);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The total is always reported in megabytes.
        return formatSize(i, 3);
    }
}
