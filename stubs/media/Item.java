/*
 * Stand-in for the media-home SDK's built item: holds the androidx MediaItem that its builder made.
 */
package media;

import android.support.v4.media.MediaBrowserCompat;

public final class Item {
    private final MediaBrowserCompat.MediaItem mediaItem;

    Item(MediaBrowserCompat.MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    public MediaBrowserCompat.MediaItem toMediaItem() {
        return mediaItem;
    }
}
