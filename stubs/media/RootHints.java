/*
 * Stand-in for the media-home SDK's root hints: reads the root hints that a media browser client sends
 * (MediaBrowserServiceCompat.BrowserRoot's suggested and recent extras). The SDK's list of allowed media-home
 * hosts is not had here: any client that names its package is allowed.
 */
package media;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.media.MediaBrowserServiceCompat;

public final class RootHints {
    private RootHints() {
    }

    public static boolean isPackageAllowed(String packageName) {
        return !TextUtils.isEmpty(packageName);
    }

    public static boolean hasRecommendationHint(Bundle rootHints) {
        return rootHints != null && rootHints.getBoolean(MediaBrowserServiceCompat.BrowserRoot.EXTRA_SUGGESTED);
    }

    public static boolean hasResumedHint(Bundle rootHints) {
        return rootHints != null && rootHints.getBoolean(MediaBrowserServiceCompat.BrowserRoot.EXTRA_RECENT);
    }
}
