/*
 * Holds app-wide settings as public static fields that any code may read or reassign, with no
 * accessor or validation, so a new value is seen by every later reader.
 */
package app.config;

import jp.galnorex.kreader.android.epub.support.BuildVariant;

public abstract class AppConfig {
    public static String packageName = BuildVariant.getBundleId();
    /**
     * These path strings are built once, when the class initializes, from the bundle id: an id of
     * a.b gives /data/data/a.b/ and /data/data/a.b/files/libnfsans.so. Reassigning packageName
     * later does not rebuild them.
     */
    public static String dataDirectory = "/data/data/" + packageName + "/";
    public static String sansFontPath = dataDirectory + "files/libnfsans.so";
    public static String serifFontPath = dataDirectory + "files/libnfserif.so";
    public static String primaryFontTag = "e";
    public static String secondaryFontTag = "e";
    public static String contentProviderAuthority = packageName + ".ocfcontentprovider";
    public static float initialOffset = 0f;
    public static int loadingIconRes = 2131231604;
    public static int errorIconRes = 2131231603;
    public static boolean verboseLogging = false;
    public static int tapTimeoutMillis = 300;
    public static int loadTimeoutMillis = 3000;
    public static int pollIntervalMillis = 1000;
    public static float minZoomStep = 0.05f;
    public static float zoomStep = 0.05f;
    public static boolean animationsEnabled = true;
    public static boolean bookmarksEnabled = true;
    public static boolean searchEnabled = true;
    public static boolean pageTurnEnabled = true;
    public static boolean autoSaveEnabled = true;
    public static boolean nightModeEnabled = false;
    public static String appTitle = "Epub Viewer";
    /**
     * Only the array reference is final; its four entries, which decrease from 1 to 0.5, can still
     * be overwritten.
     */
    public static final float[] zoomScales = { 1f, 0.866f, 0.707f, 0.5f };
}
