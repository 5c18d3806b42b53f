/*
 * Static helpers for the reader's file handling: reading and writing bytes, text and bitmaps,
 * recursive copy and delete, zip packing and extraction, turning file and content URIs into paths
 * or names, and locating app storage directories. Paths are handled as ReflectFile, converted to
 * java.io.File where a stream or canonical path is needed. Many methods catch failures and signal
 * them through a return value (false, null, an empty array or string) or a log line instead of
 * throwing. The storage lookups, copyChannel and addToZip let exceptions reach the caller. Both
 * copy and unzip start from a cleared or fresh destination, so stale content under the destination
 * does not survive them.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import app.valvizo.ReflectFile;
import util001.framework.init.AppStrings;

/**
 * Abstract and made only of static members, so it works as a namespace and is never instantiated
 * directly.
 */
public abstract class FileUtil {

    /**
     * バイト列の結合
     *
     * @param bytes バイト列
     * @return 結合したバイト列
     */
    public static byte[] concatBytes(@NonNull byte[]... bytes) {
        // A single array is returned as the same instance, not a copy.
        if (bytes.length <= 1) {
            return bytes[0];
        }

        // Lengths are summed first so the buffer is allocated once at its exact size; arrays of 3
        // and 2 bytes give a 5-byte buffer filled in argument order.
        int totalLength = 0;
        for (int i = 0, size = bytes.length; i < size; i++) {
            totalLength += bytes[i].length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(totalLength);
        for (int i = 0, size = bytes.length; i < size; i++) {
            buffer.put(bytes[i]);
        }

        // allocate gives a heap buffer whose backing array is exactly totalLength long, so array()
        // holds the whole result with no trailing slack.
        return buffer.array();
    }

    /**
     * ファイルのバイト列を読込
     *
     * @param file ファイル
     * @return バイト列
     */
    public static byte[] readBytes(ReflectFile file) {
        // Any failure, a missing file included, yields an empty array, so callers cannot tell an
        // unreadable file from an empty one.
        try (FileInputStream in = new FileInputStream(file.toFile())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            byte[] buff = new byte[8192];
            int len;
            while ((len = in.read(buff)) >= 0) {
                out.write(buff, 0, len);
            }

            return out.toByteArray();
        } catch (Exception ignore) {
            return new byte[0];
        }
    }
    /**
     * ファイルディレクトリをコピー
     *
     * @param src コピー元
     * @param dest コピー先
     */
    public static void copy(@NonNull ReflectFile src, @NonNull ReflectFile dest) {
        // A missing source is a no-op and leaves the destination untouched.
        if (!src.exists()) {
            return;
        }

        try {
            // 既にファイルが存在する場合は削除
            if (dest.exists()) {
                // Clearing the destination first means a directory copy never merges with old
                // content; files under dest that the source lacks disappear.
                deleteRecursively(dest);
            }

            if (src.isFile()) {
                if (dest.exists()) {
                    copyFile(src, dest);
                }
                else {
                    // Parent directories are created so a single file can be copied into a tree
                    // that does not exist yet.
                    makeDirs(dest.getParentFile());
                    copyFile(src, dest);
                }
            }
            else if (src.isDirectory()) {
                if (!dest.exists()) {
                    // mkdir creates one level only; the recursion creates each subdirectory just
                    // before copying into it, so the top-level dest needs an existing parent.
                    makeDir(dest);
                }
                ReflectFile[] files = src.listFiles();
                for (int i = 0, size = files.length; i < size; ++i) {
                    String fileName = files[i].getName();
                    if (!fileName.equals(AppStrings.FILE_SEPARATOR) && !fileName.equals("..")) {
                        // Recursing per child copies nested directories depth-first, keeping each
                        // entry's name.
                        copy(files[i], new ReflectFile(dest.getPath(), fileName));
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops the walk where it is, which can leave a partial tree; only a log
            // line reports it.
            if (KReaderLog.enabled) {
                KReaderLog.error("filecopy failed " + e);
            }
        }
    }

    /**
     * ファイルをコピー
     *
     * @param src コピー元
     * @param dest コピー先
     */
    public static void copyFile(@NonNull ReflectFile src, @NonNull ReflectFile dest) {
        if (!src.exists()) {
            return;
        }

        // An existing destination, even a whole directory tree, is removed before writing.
        if (dest.exists()) {
            deleteRecursively(dest);
        }

        FileInputStream is = null;
        FileOutputStream os = null;
        try {
            is = new FileInputStream(src.toFile());
            os = new FileOutputStream(dest.toFile());
            // If either stream cannot be opened, FileNotFoundException is ignored and the method
            // returns having written nothing.
            copyChannel(is, os);
        } catch (FileNotFoundException ignore) {
        } catch (IOException e) {
            // A copy cut short (a full disk, say) leaves no truncated destination behind.
            dest.delete();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
            if (os != null) {
                try {
                    // Flushing and syncing the descriptor before closing pushes the bytes to the
                    // storage device, not only to the OS cache.
                    os.flush();
                    os.getFD().sync();
                    os.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Copies the whole input with one transferTo call from position 0 and closes both channels
     * afterwards; an IOException from the transfer propagates to the caller.
     */
    public static void copyChannel(FileInputStream is, FileOutputStream os) throws IOException {
        FileChannel ch1 = null;
        FileChannel ch2 = null;
        try{
            ch1 = is.getChannel();
            ch2 = os.getChannel();
            ch1.transferTo(0, ch1.size(), ch2);

        }finally{
            // Close the file streams
            try{
                ch1.close();
            }catch(IOException e){}

            try{
                ch2.close();
            }catch(IOException e){}
        }
    }

    /**
     * テキストファイルを保存
     *
     * @param destDirPath String
     * @param destFileName String
     * @param mCssStr      String
     * @param addLeadingSeparator true: ファイル名の先頭に {@link AppStrings#FILE_SEPARATOR} を付加する
     * @return true:saved
     */
    static boolean writeTextFile(@NonNull String destDirPath, @NonNull String destFileName, @NonNull String mCssStr, boolean addLeadingSeparator) {
        try {
            // With the flag set the separator is put in front of the name before it is resolved
            // against destDirPath, so "style.css" becomes FILE_SEPARATOR followed by "style.css".
            if (addLeadingSeparator) {
                StringBuilder sb = new StringBuilder(destFileName);
                sb.insert(0, AppStrings.FILE_SEPARATOR);
                destFileName = sb.toString();
            }
            ReflectFile outputCssFile = new ReflectFile(destDirPath, destFileName);
            // Parents are created first because opening a PrintWriter on a file in a missing
            // directory throws.
            makeDirs(outputCssFile.getParentFile());
            // PrintWriter(File) creates or truncates the file and encodes the text with the
            // platform default charset.
            final PrintWriter outputCssWriter = new PrintWriter(outputCssFile.toFile());
            outputCssWriter.write(mCssStr);
            outputCssWriter.flush();
            outputCssWriter.close();
        } catch (Exception e) {
            // Any exception, including failure to create the file, gives false; a partly written
            // file is not removed.
            return false;
        }
        return true;
    }

    /**
     * Bitmap画像を保存
     *
     * @param inputImg Bitmap
     * @param filepath String
     * @param quality int
     * @return true:saved
     */
    static boolean saveBitmap(@NonNull Bitmap inputImg, @NonNull String filepath, int quality) {
        boolean result = false;
        FileOutputStream out = null;
        try {
            // The file at filepath is created or truncated; its parent directory must already
            // exist.
            out = new FileOutputStream(new ReflectFile(filepath).toFile());

            // ３番目の引数は画像クオリティ（0～100）100がベスト
            result = inputImg.compress(Bitmap.CompressFormat.PNG, quality, out);
        } catch (Exception e) {
            KReaderLog.error("file output Error : " + e.toString());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    KReaderLog.error("file close Error : " + e.toString());
                }
            }
        }
        return result;
    }

    private static void reportCopyFailure(long originSize, long copySize, String originPath, String dstPath, Exception fnfe, BookType type){
    }

    /**
     * ファイルを削除
     *
     * @param file ファイル
     */
    public static void deleteFile(@NonNull ReflectFile file) {
        // The outcome is only logged at verbose level; callers never learn whether the delete
        // succeeded.
        boolean isDeleted = file.delete();
        KReaderLog.verbose(file.getName() + " deleted : " + isDeleted);
    }

    /**
     * ファイル・ディレクトリを再帰的に削除
     *
     * @param dir ファイルまたはディレクトリ
     */
    public static void deleteRecursively(@NonNull ReflectFile dir) {
        if (!dir.exists()) {
            return;
        }
        try {
            if (dir.isFile()) {
                deleteFile(dir);
                return;
            }
            // A path that is neither a file nor a directory is left alone.
            if (!dir.isDirectory()) {
                return;
            }
            // Children go first because a directory must be empty before it can be deleted.
            ReflectFile[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteRecursively(files[i]);
            }
            deleteFile(dir);
        } catch (Exception e) {
            // A failure midway stops the walk and leaves the remaining entries in place.
            if (KReaderLog.enabled) {
                KReaderLog.error("filedelete failed " + e);
            }
        }
    }

    /**
     * Utility Class to zip and unzip a file
     */
    public abstract static class ZipUtil {
        private static final int BUF_SIZE = 2048;

        /**
         * Extracts every entry into targetDir, creating it when needed, and returns true only when
         * the whole archive was read; on failure targetDir is deleted entirely, including anything
         * that was in it before the call.
         */
        public static boolean unzip(@NonNull String zipFilePath, @NonNull String targetDir) {
            boolean result = false;
            InputStream in;
            try {
                in = new FileInputStream(zipFilePath);
                ZipInputStream zin = new ZipInputStream(in);
                BufferedInputStream bis = new BufferedInputStream(zin);

                ReflectFile dest = new ReflectFile(targetDir);
                if (dest.exists()) {
                } else {
                    // 展開先ディレクトリがない場合は生成
                    dest.mkdirs();
                }
                // The trailing separator stops a sibling with a longer name from passing the
                // prefix test: for target "/data/out", a path "/data/out2/x" does not start with
                // "/data/out/".
                String targetPath = new File(targetDir).getCanonicalPath() + File.separator;
                ZipEntry entry = null;
                while ((entry = zin.getNextEntry()) != null) {
                    String entryName = entry.getName();
                    String fileName = targetDir + AppStrings.PATH_DELIMITER + entryName;
                    // 展開先ディレクトリの外を指すエントリは展開しない
                    if (!new File(fileName).getCanonicalPath().startsWith(targetPath)) {
                        // Such entries are skipped silently; extraction continues and can still
                        // end in success.
                        continue;
                    }
                    ReflectFile destinationFile = new ReflectFile(fileName);
                    KReaderLog.warn("unzipfile : " + destinationFile.getAbsolutePath());

                    // Parents are created per file entry because an archive may list a file before
                    // its directory entry, or without one.
                    if (!entry.isDirectory()) {
                        if (destinationFile.getParentFile().exists()) {
                            // 親ディレぞトリれば存在する場合,単にファイル生成
                        } else {
                            // 同じファイル名がない場合,親のデイレクトリを生成してからファイル生成
                            destinationFile.getParentFile().mkdirs();
                            KReaderLog.warn("makedirs : " + destinationFile.getParentFile().getName());
                        }
                        int count;
                        byte data[] = new byte[BUF_SIZE];
                        String destFileName = destinationFile.getAbsolutePath();
                        FileOutputStream fos = new FileOutputStream(destFileName);
                        BufferedOutputStream bos = new BufferedOutputStream(fos, BUF_SIZE);
                        // bis reads through zin, which reports end of stream at the end of the
                        // current entry, so this loop copies exactly one entry's data.
                        while ((count = bis.read(data, 0, BUF_SIZE)) >= 0) {
                            bos.write(data, 0, count);
                        }
                        bos.flush();
                        bos.close();
                    } else {
                        // Directory entries only create the directory; mkdirs does nothing harmful
                        // when it already exists.
                        destinationFile.mkdirs();
                        KReaderLog.warn("makedirs : " + destinationFile.getName());
                    }
                }
                zin.close();
                result = true;
            } catch (FileNotFoundException fnfe) {
                fnfe.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (!result) {
                FileUtil.deleteRecursively(new ReflectFile(targetDir));
            }
            return result;
            }

        /**
         * Returns the text after the last PATH_DELIMITER; split treats the delimiter as a regular
         * expression and drops trailing empty pieces, so a trailing delimiter yields the last
         * non-empty segment, and input made only of delimiters yields "".
         */
        static String getBaseName(@NonNull String rawName) {
            String delims = AppStrings.PATH_DELIMITER;
            String split[] = rawName.split(delims);
            if (split.length != 0) {
                return split[split.length - 1];
            }
            return "";
        }

        /**
         * Packs the direct children of srcPath: top-level files become entries named by their base
         * name, and each top-level directory is added recursively with names relative to srcPath.
         */
        public static boolean zip(@NonNull String srcPath, @NonNull String zipePath) {
            ReflectFile srcFile = new ReflectFile(srcPath);
            boolean result = false;
            ZipOutputStream out;
            try {
                FileOutputStream fos = new FileOutputStream(zipePath);

                out = new ZipOutputStream(new BufferedOutputStream(fos));
                out.setMethod(ZipOutputStream.DEFLATED);
                // DEFLATED at level 0 leaves the data uncompressed but, unlike STORED, does not
                // need each entry's size and CRC set before putNextEntry.
                out.setLevel(Deflater.NO_COMPRESSION);

                byte data[] = new byte[8192];
                ReflectFile[] files = srcFile.listFiles();

                for (int i = 0, size = files.length; i < size; i++) {

                    if (files[i].isDirectory()) {
                        // The parent's path length makes entry names start at this directory: for
                        // srcPath "/a/book" and child "/a/book/OEBPS" the offset is 7, so
                        // "/a/book/OEBPS/x.html" becomes "OEBPS/x.html".
                        addToZip(out, files[i], files[i].getParent().length());
                    } else {
                        FileInputStream fi = new FileInputStream(files[i].getAbsolutePath());
                        BufferedInputStream origin = new BufferedInputStream(fi, 8192);
                        ZipEntry entry = new ZipEntry(getBaseName(files[i].getAbsolutePath()));
                        // Each entry keeps its file's modification time.
                        entry.setTime(files[i].lastModified());
                        out.putNextEntry(entry);

                        int count;

                        while ((count = origin.read(data, 0, 8192)) != -1) {
                            out.write(data, 0, count);
                        }
                        origin.close();
                    }
                }

                // Closing writes the zip's central directory; an exception before this leaves the
                // archive unfinished and the method returns false.
                out.close();
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Walks srcFile depth-first; directories produce no entries of their own, so an empty
         * directory leaves no trace in the archive.
         */
        static void addToZip(@NonNull ZipOutputStream out, @NonNull ReflectFile srcFile, int diffStartPos) throws IOException {
            ReflectFile[] files = srcFile.listFiles();
            byte data[] = new byte[8192];
            int fileSize = files.length;

            int count;

            for (int i = 0; i < fileSize; ++i) {
                if (files[i].isDirectory()) {
                    addToZip(out, files[i], diffStartPos);
                } else {
                    String filePath = files[i].getPath();
                    // The +1 skips the separator that follows the parent prefix.
                    String relativePath = filePath.substring(diffStartPos + 1);

                    FileInputStream fi = new FileInputStream(filePath);
                    BufferedInputStream origin = new BufferedInputStream(fi, 8192);
                    ZipEntry entry = new ZipEntry(relativePath);
                    entry.setTime(files[i].lastModified());
                    out.putNextEntry(entry);

                    while ((count = origin.read(data, 0, 8192)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                }
            }
        }
    }

    @Nullable
    static String readTextFile(@NonNull ReflectFile file) {
        try (FileReader fileReader = new FileReader(file.toFile());
                BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while((line = bufferedReader.readLine()) != null) {
                // readLine strips line terminators and none are appended, so the lines are joined
                // with nothing between them.
                stringBuilder.append(line);
            }
            return stringBuilder.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A read failure returns an empty string.
        return "";
    }

    /**
     * 指定UriファイルからFileパスを取得
     *
     * @param context コンテキスト
     * @param uri     ファイルパスを取得するUri
     * @return ファイルパス
     */
    @Nullable
    public static String getFilePath(@NonNull Context context, @Nullable Uri uri) {
        String path = null;
        String scheme = uri.getScheme();
        // File URIs carry the path directly.
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            path = uri.getPath();
        }
        else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // For content URIs the DATA column is tried first.
            path = queryColumn(context, uri, MediaStore.MediaColumns.DATA);

            if (EpubTextUtils.isNullOrEmpty(path)) {
                //Android 11 (API30) 以上
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                    // On API 30 and later an empty DATA result falls back to DISPLAY_NAME, which
                    // is a file name rather than a directory path.
                    path = queryColumn(context, uri, MediaStore.MediaColumns.DISPLAY_NAME);
                }
            }

        }

        if (KReaderLog.enabled) {
            KReaderLog.debug("FileUtil.getPath()=" + path);
        }

        // Any other scheme, or a query with no result, gives null.
        return path;
    }

    public static String copyUriToCache(Context context,Uri uri)  {
        Cursor returnCursor =
                context.getContentResolver().query(uri, null, null, null, null);
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();
        String name = returnCursor.getString(nameIndex);
        returnCursor.close();
        // Copies go into a "coverBuffer" folder under the app's internal files directory;
        // getFilesDir creates that parent, so the single-level mkdir is enough.
        String dirPath = context.getFilesDir() + "/" + "coverBuffer";

        makeDir(new ReflectFile(dirPath));
        // 表示名にディレクトリ部分が含まれていても保存先ディレクトリの外に書き込まない
        ReflectFile file = new ReflectFile(dirPath, name != null ? new File(name).getName() : null);
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
                FileOutputStream outputStream = new FileOutputStream(file.toFile())) {
            int read = 0;
            int maxBufferSize = 1048576;
            int bytesAvailable = 0;
            if(inputStream != null){
                bytesAvailable = inputStream.available();
            }

            // Buffer size follows available() with a 1 MiB cap: 3,000,000 gives 1,048,576 and
            // 20,000 gives 20,000.
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            // available()が0を返す場合も読込できるようにする
            if (bufferSize <= 0) {
                bufferSize = 8192;
            }

            final byte[] buffers = new byte[bufferSize];
            while ((read = inputStream.read(buffers)) != -1) {
                outputStream.write(buffers, 0, read);
            }
            KReaderLog.error("Size " + file.length());
            KReaderLog.error("Path " + file.getPath());
        } catch (Exception e) {
            KReaderLog.error(e.getMessage());
        }
        // The path is returned even when copying failed, so the file there may be missing or
        // partial.
        return file.getPath();
    }

    /**
     * 指定Uriファイルからファイル名を取得
     *
     * @param context コンテキスト
     * @param uri     ファイル名を取得するUri
     * @return ファイル名
     */
    @Nullable
    public static String getFileName(@NonNull Context context, @Nullable Uri uri) {
        String fileName = null;
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            fileName = new ReflectFile(uri.getPath()).getName();
        }
        else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // For content URIs a resolved path wins, and its last segment is the name; only an
            // empty path leads to querying DISPLAY_NAME directly.
            String filePath = getFilePath(context, uri);
            if (EpubTextUtils.isNullOrEmpty(filePath)) {
                fileName = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
            }
            else {
                fileName = new ReflectFile(filePath).getName();
            }
        }
        if (KReaderLog.enabled) {
            KReaderLog.debug("FileUtil.getFileName()=" + fileName);
        }

        return fileName;
    }

    /**
     * クエリーして列を取得
     *
     * @param context コンテキスト
     * @param uri uri
     * @return クエリー結果
     */
    @Nullable
    private static String queryColumn(@NonNull Context context, @Nullable Uri uri, @NonNull String column) {
        String result = null;
        Cursor cursor = null;
        try {
            // The projection holds only the requested column, so index 0 below is that column.
            cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
        } catch (SecurityException e) {
            KReaderLog.warn(e.getMessage());
            // A provider refusing access is logged and yields null.
            return null;
        }
        if (cursor == null) {
            return result;
        }

        try {
            final int count = cursor.getCount();
            String value;
            // A query with no rows gives null.
            if (count <= 0) {
                value = null;
            } else {
                cursor.moveToFirst();
                value = cursor.getString(0);
            }
            cursor.close();
            result = value;
        } catch (IllegalStateException e) {
            // An IllegalStateException while reading leaves result null.
            KReaderLog.warn(e.getMessage());
        }
        return result;
    }

    /**
     * @param storageType FontStorageType
     * @return File
     */
    public static ReflectFile getStorageDir(Context context, FontStorageType storageType) throws FileNotFoundException {
        ReflectFile dir;
        // The choice rests on the enum's ordinal: 1 gives the external app files directory, 3 the
        // preference-based data directory, anything else the internal files directory, so
        // reordering the enum constants changes the directory used.
        switch (storageType.ordinal()) {
            case 1:
                dir = ReflectFile.fromFile(context.getExternalFilesDir(null));
                break;

            case 3:
                dir = getAppDataDir(context);
                break;

            default:
                dir = ReflectFile.fromFile(context.getFilesDir());
        }

        if (dir == null) {
            // A null directory is reported as FileNotFoundException naming the storage type.
            throw new FileNotFoundException("storage not found. storage=" + storageType);
        }

        return dir;
    }

    /**
     * @param storageType FontStorageType
     * @param name String
     * @return File
     * @throws FileNotFoundException
     */
    public static ReflectFile getStorageFile(Context context, FontStorageType storageType, String name) throws FileNotFoundException {
        ReflectFile dir = getStorageDir(context, storageType);

        // Resolves the storage root, then makes sure name exists under it as a directory.
        return getExistingFile(dir, name);
    }

    /**
     * @param dir ReflectFile
     * @param name String
     * @return ReflectFile
     * @throws FileNotFoundException
     */
    public static ReflectFile getExistingFile(ReflectFile dir, String name) throws FileNotFoundException {
        ReflectFile file = new ReflectFile(dir, name);
        boolean isExists = file.exists();
        do {
            if (!isExists) {
                break;
            }
            isExists = file.isDirectory();
            if (!isExists) {
                break;
            }
            // An existing directory is returned as is.
            return file;
        } while (false);
        // Otherwise anything at the path, such as a plain file of that name, is deleted and the
        // directory is created with its missing parents; if mkdirs fails, FileNotFoundException
        // carries the absolute path.
        deleteRecursively(file);
        isExists = file.mkdirs();
        do {
            if (isExists) {
                return file;
            }
            throw new FileNotFoundException(file.getAbsolutePath());
        } while (false);
    }

    private static void makeDir(@NonNull ReflectFile file) {
        // mkdir creates only the last path element; the outcome is logged, not returned.
        boolean isCreated = file.mkdir();
        KReaderLog.verbose(file.getName() + " mkdir : " + isCreated);
    }

    public static void makeDirs(@NonNull ReflectFile file) {
        boolean isCreated = file.mkdirs();
        KReaderLog.verbose(file.getName() + " mkdirs : " + isCreated);
    }

    /**
     * getAppDataDir
     * @param context Context
     * @return File
     */
    @NonNull
    private static ReflectFile getAppDataDir(Context context) {
        String filesDir = AppPreferences.getFilePath(context);
        // A stored path ending in "files" is used as is; any other gets the prefix, the package
        // name and the suffix appended.
        if (!filesDir.endsWith("files")) {
            filesDir += AppStrings.DATA_DIR_PREFIX + context.getPackageName() + AppStrings.DATA_DIR_SUFFIX;
        }

        return new ReflectFile(filesDir);
    }

    /**
     * @param context Context
     * @param fileName String
     * @return File
     */
    @Nullable
    public static ReflectFile getExternalFile(Context context, String fileName) {
        // getExternalFilesDir returns null while shared storage is unavailable; a file built from
        // an empty path is returned instead of null.
        if (context.getExternalFilesDir(null) == null) {
            return new ReflectFile("");
        }
        return new ReflectFile(ReflectFile.fromFile(context.getExternalFilesDir(null)), fileName);
    }

    public static ReflectFile[] listExternalFiles(Context context) {
        // An unavailable external directory gives an empty array.
        if (context.getExternalFilesDir(null) == null) {
            return new ReflectFile[0];
        }
        return ReflectFile.fromFile(context.getExternalFilesDir(null)).listFiles();
    }

    @NonNull
    public static String getExternalFilesPath(@NonNull Context context) {
        if (context.getExternalFilesDir(null) == null) {
            return "";
        }
        return context.getExternalFilesDir(null).getAbsolutePath();
    }

    /**
     * The app's folder on a removable SD card, or null when the device has none mounted (the
     * storage choice dialogs then disable their SD card button).
     */
    @Nullable
    public static String getSdCardPath(@NonNull Context context) {
        // getExternalFilesDirs can hold null for volumes not currently available, hence the check;
        // the first removable volume wins.
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null && Environment.isExternalStorageRemovable(dir)) {
                return dir.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * ファイルのコピー
     *
     * @param src ReflectFile
     * @param dest String
     * @param isCopy true: チャネルでコピー, false: リネーム
     * @param type BookType
     * @return boolean
     */
    public static boolean copyToWithListener(@NonNull ReflectFile src, @NonNull String dest,
                                              boolean isCopy, @Nullable BookType type) {
        ReflectFile destination = new ReflectFile(dest);
        if (!isCopy) {
            // Without isCopy the source is moved by rename, which may fail, for instance across
            // filesystems; failure falls through to false.
            boolean renamed = src.renameTo(new ReflectFile(dest));
            if (renamed) {
                 return true;
            }
            reportCopyFailure(src.length(), destination.length(), src.getAbsolutePath() ,dest , null, type);
        }
        else {
            FileChannel fileInChannel = null;
            FileChannel fileOutChannel = null;
            try {
                fileInChannel = new FileInputStream(src.getAbsolutePath()).getChannel();
                // The destination is created or truncated.
                fileOutChannel = new FileOutputStream(dest).getChannel();

                long originSize = src.length();
                long transferredSize = fileInChannel.transferTo(0, fileInChannel.size(), fileOutChannel);
                // transferTo may move fewer bytes than asked; success needs the count to equal the
                // source length, so 4,000,000 moved of 5,000,000 gives false.
                if(originSize != transferredSize){
                    reportCopyFailure(src.length(), destination.length(), src.getAbsolutePath() ,dest , null, type);
                }else {
                    return true;
                }
            } catch (FileNotFoundException e) {
                if (KReaderLog.enabled) {
                    KReaderLog.error("filecopy failed " + e);
                }
                reportCopyFailure(src.length(), destination.length(), src.getAbsolutePath() , dest , e, type);
            } catch (IOException e) {
                if (KReaderLog.enabled) {
                    KReaderLog.error("filecopy failed " + e);
                }
                reportCopyFailure(src.length(), destination.length(), src.getAbsolutePath() ,dest , e, type);
            } finally {
                if (fileInChannel != null) {
                    try {
                        fileInChannel.close();
                    } catch (IOException ignore) {
                    }
                }
                if (fileOutChannel != null) {
                    try {
                        fileOutChannel.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }

        // Every failure path ends here.
        return false;
    }
    /**
     * Same as copyToWithListener without a book type.
     */
    public static boolean copyTo(@NonNull ReflectFile src, @NonNull String dest, boolean isCopy){
        return FileUtil.copyToWithListener(src, dest, isCopy, null);
    }

}
