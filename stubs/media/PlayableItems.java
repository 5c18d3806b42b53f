/*
 * Stand-in for the media-home SDK's playable items: builder() starts one.
 */
package media;

public final class PlayableItems {
    private PlayableItems() {
    }

    public static PlayableItemBuilder builder() {
        return new PlayableItemBuilder();
    }
}
