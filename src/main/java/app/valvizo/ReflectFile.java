/*
 * Wraps a java.io.File that is held only as an Object and reaches every File operation through
 * reflection, looking up the method by name on each call and invoking it on the wrapped instance.
 * The public constructors mirror File's constructors, while File objects returned by reflective
 * calls (createTempFile, getParentFile, listFiles) are wrapped again through the private
 * constructor. Reflection failures and unchecked errors from File come out as RuntimeException,
 * but in methods that declare IOException, an IOException thrown by File is unwrapped and rethrown
 * unchanged. The two filtered listings build on listFiles and hand each entry to a
 * ReflectFileFilter or ReflectFilenameFilter.
 */
package app.valvizo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ReflectFile {
    /* ======================= fields ======================= */
    private final Object delegate;
    /**
     * Set in every constructor to java.io.File and used for the per-call getMethod lookups.
     */
    private final Class loadedClass;
    /**
     * Static counterpart of loadedClass, needed by createTempFile, which runs without an instance.
     */
    private final static Class fileClass;
    /* ======================= static initialization ======================= */
    static {
        // ClassNotFoundException is checked, so it must be caught here for the final static field
        // to be assigned; a RuntimeException thrown from a static initializer reaches callers as
        // ExceptionInInitializerError.
        try {
            /* init required classes */
            fileClass = Class.forName("java.io.File");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /* ======================= constructors ======================= */
    public ReflectFile(String path) {
        // An exception thrown by the File constructor itself, such as the NullPointerException for
        // a null path, arrives as InvocationTargetException and is wrapped in RuntimeException
        // like any reflection error.
        try {
            loadedClass = Class.forName("java.io.File");
            Constructor constructor = loadedClass.getConstructor(String.class);
            delegate = constructor.newInstance(path);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public ReflectFile(String directory, String filePath) {
        try {
            loadedClass = Class.forName("java.io.File");
            // Selects File(String, String); a null directory makes File treat filePath alone as
            // the path.
            Constructor constructor = loadedClass.getConstructor(String.class, String.class);
            delegate = constructor.newInstance(directory, filePath);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * The child path is resolved against parent's path. A null parent fails with a
     * NullPointerException, wrapped in a RuntimeException.
     */
    public ReflectFile(ReflectFile parent, String child) {
        try {
            loadedClass = Class.forName("java.io.File");
            // Passing loadedClass as the first parameter type selects File(File, String), so the
            // argument must be the raw File taken from parent.
            Constructor constructor = loadedClass.getConstructor(loadedClass, String.class);
            delegate = constructor.newInstance(parent.getRawObject(), child);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Wraps an object that is already a File; it stores that reference as given, so callers must
     * pass a java.io.File, or the instance methods fail when invoking on it.
     */
    private ReflectFile(Object obj) {
        try {
            loadedClass = Class.forName("java.io.File");
            delegate = obj;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /* ======================= create by static method ======================= */
    public static ReflectFile createTempFile(String prefix, String suffix, Object file) throws IOException {
        try {
            // The third parameter is the directory, so file must be a java.io.File (for example
            // from getRawObject) or null, in which case File uses its default temporary directory.
            Method method = fileClass.getMethod("createTempFile", String.class, String.class, fileClass);
            // The receiver is null because createTempFile is static.
            Object result = method.invoke(null, prefix, suffix, file);
            return new ReflectFile(result);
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
    public static ReflectFile fromFile(java.io.File file) {
        try {
            // This check throws inside the try, so the caller receives a RuntimeException whose
            // cause is the IllegalArgumentException.
            if (file == null) {
                throw new IllegalArgumentException("file is null");
            }
            return new ReflectFile(file);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public static ReflectFile[] fromFiles(java.io.File[] files) {
        try {
            if (files == null) {
                throw new IllegalArgumentException("files is null");
            }
            ReflectFile[] result = new ReflectFile[files.length];
            for (int i = 0; i < files.length; i++) {
                // One null element aborts the whole conversion: for {a, null} the
                // RuntimeException's cause carries "file at index 1 is null", and no array is
                // returned.
                if (files[i] == null) {
                    throw new IllegalArgumentException("file at index " + i + " is null");
                }
                result[i] = new ReflectFile(files[i]);
            }
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /* ======================= methods ======================= */
    public boolean renameTo(ReflectFile dest) {
        try {
            Method method = loadedClass.getMethod("renameTo", java.io.File.class);
            // invoke returns a boxed Boolean that the cast unboxes; a null dest fails earlier at
            // dest.getRawObject() and is wrapped.
            return (boolean) method.invoke(this.delegate, dest.getRawObject());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public boolean setLastModified(long time) {
        try {
            // long.class matches File's primitive parameter; a negative time makes File throw
            // IllegalArgumentException, which reaches the caller wrapped in RuntimeException.
            Method method = loadedClass.getMethod("setLastModified", long.class);
            return (boolean) method.invoke(this.delegate, time);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public java.io.File toFile() {
        // Plain cast, with no reflection, because the constructors and wrapping paths store
        // java.io.File instances.
        return (java.io.File) delegate;
    }
    public boolean canRead() {
        try {
            Method method = loadedClass.getMethod("canRead");
            return (boolean) method.invoke(delegate);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public boolean canWrite() {
        try {
            Method method = loadedClass.getMethod("canWrite");
            return (boolean) method.invoke(delegate);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public int compareTo(ReflectFile pathname) {
        try {
            Method method = loadedClass.getMethod("compareTo", loadedClass);
            // Delegates to File.compareTo, a lexicographic comparison of the two path names: "a"
            // against "b" gives a negative number.
            return (int) method.invoke(delegate, pathname.getRawObject());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public boolean createNewFile() throws IOException {
        try {
            Method method = loadedClass.getMethod("createNewFile");
            return (boolean) method.invoke(delegate);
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
    public boolean delete() {
        try {
            Method method = loadedClass.getMethod("delete");
            return (boolean) method.invoke(delegate);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public boolean exists() {
        try {
            Method method = loadedClass.getMethod("exists");
            return (boolean) method.invoke(delegate);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public String getAbsolutePath() {
        try {
            Method method = loadedClass.getMethod("getAbsolutePath");
            return (String) method.invoke(delegate);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public String getCanonicalPath() throws IOException {
        try {
            // Canonicalization may access the file system, which is why this method, unlike
            // getAbsolutePath, can throw IOException.
            Method method = loadedClass.getMethod("getCanonicalPath");
            return (String) method.invoke(delegate);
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
    public String getName() {
        try {
            Method method = loadedClass.getMethod("getName");
            return (String) method.invoke(delegate);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public String getParent() {
        try {
            Method method = loadedClass.getMethod("getParent");
            return (String) method.invoke(delegate);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public ReflectFile getParentFile() {
        try {
            Method method = loadedClass.getMethod("getParentFile");
            Object result = method.invoke(delegate);
            // File returns null when the path has no parent, as for "a.txt", and the null is
            // passed through rather than wrapped.
            if (result == null) {
                return null;
            }
            return new ReflectFile(result);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public String getPath() {
        try {
            Method method = loadedClass.getMethod("getPath");
            return (String) method.invoke(delegate);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Used wherever another reflective call needs a File argument, as in renameTo, compareTo and
     * ReflectZipFile.
     */
    public Object getRawObject() {
        return this.delegate;
    }
    public boolean isDirectory() {
        try {
            Method method = loadedClass.getMethod("isDirectory");
            return (boolean) method.invoke(delegate);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public boolean isFile() {
        try {
            Method method = loadedClass.getMethod("isFile");
            return (boolean) method.invoke(delegate);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public long lastModified() {
        try {
            Method method = loadedClass.getMethod("lastModified");
            // File reports 0 when the file does not exist or the time cannot be read.
            return (long) method.invoke(delegate);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public long length() {
        try {
            Method method = loadedClass.getMethod("length");
            // File reports 0 for a file that does not exist.
            return (long) method.invoke(delegate);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public String[] list() {
        try {
            Method method = loadedClass.getMethod("list");
            // The array from File is returned directly, including null when the path is not a
            // directory or the listing fails.
            return (String[]) method.invoke(delegate);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public ReflectFile[] listFiles() {
        try {
            Method method = loadedClass.getMethod("listFiles");
            Object result = method.invoke(delegate);
            // Keeps File's null result for a non-directory or a failed listing, which the two
            // filtered listings rely on.
            if (result == null) {
                return null;
            }
            // The cast to Object[] works because the returned File[] is an Object[].
            Object[] objs = (Object[]) result;
            ReflectFile[] javaAccessibleResult = new ReflectFile[objs.length];
            for (int i = 0; i < objs.length; i++) {
                javaAccessibleResult[i] = new ReflectFile(objs[i]);
            }
            return javaAccessibleResult;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public ReflectFile[] listFilesByFilter(ReflectFileFilter filter) {
        // A null listing stays null and a null filter returns every entry; otherwise entries keep
        // their listing order, so for x.txt and y.log with a filter accepting ".txt" the result
        // holds only x.txt.
        ReflectFile[] items = this.listFiles();
        if (items == null) {
            return null;
        }
        if (filter == null) {
            return items;
        }
        List<ReflectFile> result = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            ReflectFile item = items[i];
            if (filter.accept(item)) {
                result.add(item);
            }
        }
        return result.toArray(new ReflectFile[0]);
    }
    public ReflectFile[] listFilesByName(ReflectFilenameFilter filter) {
        ReflectFile[] items = this.listFiles();
        if (items == null) {
            return null;
        }
        if (filter == null) {
            return items;
        }
        List<ReflectFile> result = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            ReflectFile item = items[i];
            // The filter gets this directory's wrapper and the entry's bare name from getName, not
            // its full path.
            if (filter.accept(this, item.getName())) {
                result.add(item);
            }
        }
        return result.toArray(new ReflectFile[0]);
    }
    public boolean mkdir() {
        try {
            Method method = loadedClass.getMethod("mkdir");
            return (boolean) method.invoke(delegate);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public boolean mkdirs() {
        try {
            Method method = loadedClass.getMethod("mkdirs");
            // Unlike mkdir, this also creates missing parent directories; false can still mean
            // that some of them were created.
            return (boolean) method.invoke(delegate);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
