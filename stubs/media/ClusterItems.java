/*
 * Stand-in for the media-home SDK's cluster items (a recommendation cluster): builder() starts one, a browsable
 * item whose children the browser loads.
 */
package media;

import android.support.v4.media.MediaBrowserCompat;

public final class ClusterItems {
    private ClusterItems() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends ItemBuilder<Builder> {
        Builder() {
            super(MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
        }
    }
}
