package jp.galnorex.kreader.android.epub.support;

import android.content.Context;

public abstract class ScreenUtils {
    // 0 = not yet computed, 1 = small or normal screen size, 2 = any other size
    private static int cachedLayoutType;

    public static boolean isLandscape(Context context) {
        // 2 is the platform's landscape orientation value.
        return context.getResources().getConfiguration().orientation == 2;
    }

    public static boolean isTablet(Context context) {
        // Computed once from the first context given and kept in a static field. Later
        // configuration changes do not refresh it.
        if (cachedLayoutType == 0) {
            // 15 masks the screen size bits of screenLayout
            cachedLayoutType = (context.getResources().getConfiguration().screenLayout & 15) == 2 || (context.getResources().getConfiguration().screenLayout & 15) == 1 ? 1 : 2;
        }
        if (cachedLayoutType == 2) {
            return true;
        }
        return false;
    }
}
