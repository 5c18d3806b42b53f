/*
 * Opens a zip archive by creating a java.util.zip.ZipFile reflectively and keeping it as an
 * Object, resolving each operation by name when it is called. It follows the same exception rules
 * as ReflectFile: an IOException thrown by ZipFile is unwrapped and rethrown, and any other
 * failure is wrapped in RuntimeException. Callers open the archive, find entries with getEntry,
 * read them through getInputStream and finish with close, which also closes the streams obtained
 * from the archive.
 */
package app.valvizo;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;

public class ReflectZipFile {
    /**
     * The open java.util.zip.ZipFile, and the receiver of every reflective invoke in this class.
     */
    private final Object zipFile;
    private final Class zipFileClass;
    public ReflectZipFile(String name) throws IOException {
        try {
            zipFileClass = Class.forName("java.util.zip.ZipFile");
            Constructor constructor = zipFileClass.getConstructor(String.class);
            zipFile = constructor.newInstance(name);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            } else {
                throw new RuntimeException(e.getCause());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public ReflectZipFile(ReflectFile file) throws IOException {
        try {
            zipFileClass = Class.forName("java.util.zip.ZipFile");
            // Selects ZipFile(File), so file must wrap a java.io.File, which getRawObject
            // supplies.
            Constructor constructor = zipFileClass.getConstructor(Class.forName("java.io.File"));
            zipFile = constructor.newInstance(file.getRawObject());
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            } else {
                throw new RuntimeException(e.getCause());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public void close() throws IOException {
        try {
            Method method = zipFileClass.getMethod("close");
            method.invoke(zipFile);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            } else {
                throw new RuntimeException(e.getCause());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public ZipEntry getEntry(String name) {
        try {
            Method method = zipFileClass.getMethod("getEntry", String.class);
            // ZipFile returns null when no entry has this name, and that null is passed through.
            return (ZipEntry) method.invoke(zipFile, name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public InputStream getInputStream(Object ze) throws IOException {
        try {
            // The parameter is looked up as ZipEntry, so ze must be a ZipEntry, such as one
            // returned by getEntry.
            Method method = zipFileClass.getMethod("getInputStream", Class.forName("java.util.zip.ZipEntry"));
            return (InputStream) method.invoke(zipFile, ze);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            } else {
                throw new RuntimeException(e.getCause());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
