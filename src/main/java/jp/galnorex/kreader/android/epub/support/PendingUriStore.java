/*
 * Keeps at most one pending Uri in the app's private shared preferences under "intentKeyScheme".
 * savePendingUri overwrites it, and getPendingUri reads it once and deletes it, so a second read
 * returns null until another Uri is saved.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

public abstract class PendingUriStore {
    public static Uri getPendingUri(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        Uri uri = null;
        String uriString = sharedPreferences.getString("intentKeyScheme", null);
        if (!EpubTextUtils.isNullOrEmpty(uriString)) {
            uri = Uri.parse(uriString);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.remove("intentKeyScheme");
            // commit writes synchronously, so the key is gone before the Uri is returned.
            edit.commit();
        }
        return uri;
    }

    public static void savePendingUri(Context context, Uri uri) {
        // A null Uri is ignored and leaves any earlier saved Uri in place.
        if (uri != null) {
            SharedPreferences.Editor edit = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
            edit.putString("intentKeyScheme", uri.toString());
            edit.commit();
        }
    }
}
