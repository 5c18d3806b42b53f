/*
 * Stand-in for the media-home SDK's builder of a playable item (a book to resume): adds the reading progress
 * and the time of the last change to the extras.
 */
package media;

import android.support.v4.media.MediaBrowserCompat;

public final class PlayableItemBuilder extends ItemBuilder<PlayableItemBuilder> {
    PlayableItemBuilder() {
        super(MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    public PlayableItemBuilder setProgress(int progress) {
        extras.putInt("progress", progress);
        return this;
    }

    public PlayableItemBuilder setModifiedTime(long modifiedTime) {
        extras.putLong("modified_time", modifiedTime);
        return this;
    }
}
