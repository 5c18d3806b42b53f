/*
 * Classifies an incoming deep-link Uri by its host, then gates each kind on the current build
 * variant. appScheme holds the scheme chosen once when the class loads. Each check returns false
 * unless the host matches exactly.
 */
package jp.galnorex.kreader.android.epub.support;

import android.net.Uri;

public abstract class DeepLinkMatcher {
    public static String appScheme;

    static {
        // Fixed once at class load: TW and TH builds get their own scheme, and all other builds
        // use "galnorex3".
        appScheme = BuildVariant.isTwBuild() ? "twbwapp3" : BuildVariant.isThBuild() ? "thbwapp3" : "galnorex3";
    }

    public static boolean isSubscriptionDownloadUri(Uri uri) {
        // The constant is compared first, so a Uri with no host simply yields false here.
        if (!"ksubscription_download".equals(uri.getHost())) {
            return false;
        }
        return BuildVariant.isBwBuild();
    }

    public static boolean isSubscriptionReadUri(Uri uri) {
        // Calls equals on the host itself, so this and the two checks below require a Uri that has
        // a host.
        if (!uri.getHost().equals("ksubscription_read")) {
            return false;
        }
        return BuildVariant.isBwBuild();
    }

    public static boolean isBookStoreUri(Uri uri) {
        if (!uri.getHost().equals("book_store")) {
            return false;
        }
        return !BuildVariant.isTwBuild();
    }

    public static boolean isTransitionUri(Uri uri) {
        if (!uri.getHost().equals("transition_url")) {
            return false;
        }
        return !BuildVariant.isTwBuild();
    }
}
