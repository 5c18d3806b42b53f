/*
 * Stand-in for the media-home SDK's folder items: builder() starts one.
 */
package media;

public final class FolderItems {
    private FolderItems() {
    }

    public static FolderItemBuilder builder() {
        return new FolderItemBuilder();
    }
}
