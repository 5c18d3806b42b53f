/*
 * Starts the native engine once per process and registers custom fonts when a renderer process
 * starts. init stores the application context, sets the private data directory suffix, loads the
 * native library, starts the content layer and runs nativeInit. A static flag makes any later
 * calls return early. Font loading scans a fonts folder under the app files directory and
 * registers each matching file with the native side, and it installs the typeface provider only if
 * at least one font was found.
 */
package jp.welvimex.android.mars.core;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

import jp.welvimex.chromium.base.ContextUtils;
import jp.welvimex.chromium.base.PathUtils;
import jp.welvimex.chromium.base.library_loader.LibraryLoader;
import jp.welvimex.chromium.base.library_loader.ProcessInitException;
import jp.welvimex.chromium.content.app.ContentMain;

import app.util3.AppLogger;
import util001.framework.init.AppStrings;

public class Mars {

    /**
     * Set only after every init step succeeds. If any step throws, it stays false and the next
     * init call runs every step again.
     */
    private static boolean initialized;

    static void init(Context applicationContext) {
        if (applicationContext == null) {
            // The null check comes before the initialized check, so a null context is rejected
            // even after a successful init.
            throw new NullPointerException();
        }
        if (initialized) {
            return;
        }

        ContextUtils.initApplicationContext(applicationContext);
        ContextUtils.getProcessName();
        PathUtils.setPrivateDataDirectorySuffix("mars");

        // Load the library
        try {
            // A library load failure is logged and rethrown unchecked, and initialized stays
            // false.
            LibraryLoader.getInstance().ensureInitialized(1);
        } catch (ProcessInitException e) {
            AppLogger.logException(e);
            throw new RuntimeException(e);
        }

        ContentMain.start(false);

        nativeInit();
        AppLogger.logWarning("nativeInit() done");
        initialized = true;
    }

    @MaxUpdater
    private static void onRendererProcessStartup() {
        AppLogger.logWarning("onRendererProcessStartup()");
        // The path is the app files directory, then AppStrings.pathSeparator, then "fonts".
        loadFonts(
                ContextUtils.getApplicationContext().getFilesDir()
                        .getAbsolutePath() + AppStrings.pathSeparator + "fonts");
    }

    private static void loadFonts(String path) {
        File fontDir = new File(path);
        // Names ending in .ttf, .ttc or .otf, with an optional trailing .enc, are accepted,
        // ignoring case. For example, "Mincho.TTF.enc" matches, while "a.woff" and "x.ttf.bak" do
        // not.
        File[] files = fontDir.listFiles(new FilenameFilter() {
            final Pattern pattern = Pattern.compile(
                    "^.*\\.(tt[fc]|otf)(\\.enc)?$",
                    Pattern.CASE_INSENSITIVE);

            @Override
            public boolean accept(File dir, String filename) {
                return pattern.matcher(filename).matches();
            }
        });
        // listFiles returns null when the path is not a readable directory, for example when the
        // fonts folder does not exist.
        if (files == null) return;
        // フォントが 1 つもなければプロバイダーも設定しない
        if (files.length < 1) return;
        for (int i = 0, length = files.length; i < length; ++i) {
            AppLogger.logWarning("nativeRegisterCustomFont %s", files[i].getAbsolutePath());
            boolean encrypted =
                    files[i].getName().toLowerCase().endsWith(".enc");
            nativeRegisterCustomFont(files[i].getAbsolutePath(), encrypted);
        }
        nativeSetExternalTypefaceProvider();
    }

    private static native void nativeInit();

    private static native void nativeSetExternalTypefaceProvider();

    private static native void nativeRegisterCustomFont(String fontPath, boolean encrypted);

}
