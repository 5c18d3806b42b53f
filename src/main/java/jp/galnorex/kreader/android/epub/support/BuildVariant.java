package jp.galnorex.kreader.android.epub.support;

// Build flavor checks; the region and config values are fixed for this build.
public abstract class BuildVariant {

    /**
     * The key is compared with a fixed "realConfig", so isRealConfig is always true and
     * isStgConfig always false.
     */
    private static boolean equalsConfigKey(String key) {
        return "realConfig".equals(key);
    }

    /**
     * The region is fixed to "tw", so only isTwBuild returns true; the bw and th checks and their
     * combinations are always false.
     */
    private static boolean equalsRegion(String region) {
        return "tw".equals(region);
    }

    public static boolean isRealConfig() {
        return equalsConfigKey("realConfig");
    }

    public static boolean isStgConfig() {
        return equalsConfigKey("stgConfig");
    }

    public static boolean isBwBuild() {
        return equalsRegion("bw");
    }

    public static boolean isBwRealConfig() {
        return isBwBuild() && isRealConfig();
    }

    public static boolean isBwStgConfig() {
        return isBwBuild() && isStgConfig();
    }

    public static boolean isThBuild() {
        return equalsRegion("th");
    }

    public static boolean isThRealConfig() {
        return isThBuild() && isRealConfig();
    }

    public static boolean isThStgConfig() {
        return isThBuild() && isStgConfig();
    }

    public static boolean isTwBuild() {
        return equalsRegion("tw");
    }

    /**
     * The partner app's build, which this region is not.
     */
    public static boolean isNico() {
        return equalsRegion("nico");
    }

    /**
     * Always false, which also keeps KReaderLog switched off.
     */
    public static boolean isDebugBuild() {
        return false;
    }

    /**
     * Flavour checks of other builds of the app (the primary and secondary builds that sync read
     * time settings, the standard build, the subscription build and the feature, external link and
     * badge flavours). This build is none of them, so each is false, as the bw and th checks are.
     */
    public static boolean isPrimaryBuild() {
        return false;
    }

    public static boolean isSecondaryBuild() {
        return false;
    }

    public static boolean isStandardBuild() {
        return false;
    }

    public static boolean isSubscriptionBuild() {
        return false;
    }

    public static boolean isSubscriptionEnabled() {
        return false;
    }

    public static boolean isFeatureEnabled() {
        return false;
    }

    public static boolean isExternalLinkEnabled() {
        return false;
    }

    public static boolean isBadgeEnabled() {
        return false;
    }

    public static String getBundleId() {
        return "tw.com.galnorex";
    }
}
