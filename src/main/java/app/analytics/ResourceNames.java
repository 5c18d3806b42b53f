/*
 * Helpers that look up resource package names and string resources by name at runtime, returning a
 * fallback when a lookup fails.
 */
package app.analytics;

import android.content.Context;
import android.content.res.Resources;

public abstract class ResourceNames {
    public static String getResourcePackageName2(Context context) {
        String str;
        try {
            // If resource id q2.g_2.a cannot be found, the context's own package name is returned
            // instead.
            str = context.getResources().getResourcePackageName(q2.g_2.a);
        } catch (Resources.NotFoundException unused) {
            str = context.getPackageName();
        }
        return str;
    }

    public static final String getStringResource(String str, Resources resources, String str2) {
        // getIdentifier returns 0 when package str2 has no string resource with that name, so null
        // is returned without a lookup. The catch covers an id that resolves but whose string
        // cannot be loaded.
        int identifier = resources.getIdentifier(str, "string", str2);
        if (identifier == 0) {
            return null;
        }
        try {
            return resources.getString(identifier);
        } catch (Resources.NotFoundException unused) {
            return null;
        }
    }
}
