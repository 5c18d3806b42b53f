/*
 * Answers static questions about the running device: the OS release forced into a three-part
 * dotted version, whether the API level is at least Android 10 (Q), and whether the maker is
 * Amazon with a Kindle Fire model. getOsVersion falls back to "0.0.0" when
 * EpubTextUtils.isNullOrEmpty flags the release or normalizing throws.
 */
package jp.galnorex.kreader.android.epub.support;

import android.os.Build;

import util001.framework.init.AppStrings;

public abstract class AndroidDeviceInfo {

    public static String getOsVersion() {
        String version = Build.VERSION.RELEASE;
        if (!EpubTextUtils.isNullOrEmpty(version)) {
            // Exactly three dot-separated digit runs, such as "10.0.1", pass through unchanged,
            // while "11" or "4.4.a" go to normalizeVersion.
            if (version.matches("^[0-9]+\\.[0-9]+\\.[0-9]+$")) {
                return version;
            }
            try {
                return normalizeVersion(version);
            } catch (Exception ex) {
                return "0.0.0";
            }
        }
        return "0.0.0";
    }

    // Builds a three-part version, filling missing parts and dropping extra ones.
    private static String normalizeVersion(String version) {
        String[] parts = version.split("\\.");
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < 3; i++) {
            if (i < parts.length) {
                sb.append(parts[i]);
            } else {
                sb.append(AppStrings.MISSING_VERSION_PART);
            }
            if (i < 2) {
                sb.append(AppStrings.VERSION_PART_SEPARATOR);
            }
        }

        return sb.toString();
    }

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isAndroid10OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isKindleFire() {
        if (!Build.MANUFACTURER.equals("Amazon")) {
            return false;
        }
        if (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF")) {
            return true;
        }
        return false;
    }

    public static boolean isCompatible() {
        return true;
    }
}
