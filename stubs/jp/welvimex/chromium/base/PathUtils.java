/*
 * Stand-in for the embedded browser engine's base library (not served, not rebuilt): it keeps the
 * suffix of the engine's data directory. Only the members the project calls.
 */
package jp.welvimex.chromium.base;

public final class PathUtils {
    private static String privateDataDirectorySuffix;

    private PathUtils() {
    }

    public static void setPrivateDataDirectorySuffix(String suffix) {
        privateDataDirectorySuffix = suffix;
    }
}
