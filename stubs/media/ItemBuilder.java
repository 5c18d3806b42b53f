/*
 * Stand-in for the media-home SDK's item builder (no registry serves the SDK): the fields that every kind of
 * item shares. build() makes an androidx MediaItem from what was set: a description with the media id, title,
 * subtitle, icon, uri and extras, and the browsable or playable flag of the builder's kind.
 */
package media;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

public abstract class ItemBuilder<B extends ItemBuilder<B>> {
    private final int mediaFlags;
    private String mediaId;
    private CharSequence title;
    private CharSequence subtitle;
    private Uri iconUri;
    private Uri uri;
    final Bundle extras = new Bundle();

    ItemBuilder(int mediaFlags) {
        this.mediaFlags = mediaFlags;
    }

    @SuppressWarnings("unchecked")
    final B self() {
        return (B) this;
    }

    public B setMediaId(String mediaId) {
        this.mediaId = mediaId;
        return self();
    }

    public B setTitle(CharSequence title) {
        this.title = title;
        return self();
    }

    public B setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
        return self();
    }

    public B setIconUri(Uri iconUri) {
        this.iconUri = iconUri;
        return self();
    }

    public B setUri(Uri uri) {
        this.uri = uri;
        return self();
    }

    /** The item's own type flags (for a book: 3 a comic, 1 any other), carried in the extras. */
    public B setFlags(int flags) {
        extras.putInt("flags", flags);
        return self();
    }

    public Item build() {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(mediaId)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setIconUri(iconUri)
                .setMediaUri(uri)
                .setExtras(new Bundle(extras))
                .build();
        return new Item(new MediaBrowserCompat.MediaItem(description, mediaFlags));
    }
}
