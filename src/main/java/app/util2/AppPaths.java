/*
 * Resolves app-private directory paths from an Android Context, and falls back to a fixed
 * subdirectory of the data directory when the framework returns null.
 */
package app.util2;

import android.content.Context;

import java.io.File;

public abstract class AppPaths {

    private static String dataDir(final Context context) {
        return context.getDataDir().getPath();
    }

    /**
     * Prefers the code cache directory, then the regular cache directory, and finally data/cache.
     */
    public static String cacheDir(final Context context) {
        File cacheDir = context.getCodeCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        if (cacheDir == null) {
            cacheDir = new File(dataDir(context), "cache");
        }
        return cacheDir.getPath();
    }

    public static String flutterDir(final Context context) {
        // Context.getDir prefixes the name with "app_", so the fallback path uses the same
        // directory name.
        File flutterRootDir = context.getDir("flutter", Context.MODE_PRIVATE);
        if (flutterRootDir == null) {
            flutterRootDir = new File(dataDir(context), "app_flutter");
        }
        return flutterRootDir.getPath();
    }

    public static String filesDir(final Context context) {
        File filesRootDir = context.getFilesDir();
        if (filesRootDir == null) {
            filesRootDir = new File(dataDir(context), "files");
        }
        return filesRootDir.getPath();
    }
}
