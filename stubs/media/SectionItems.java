/*
 * Stand-in for the media-home SDK's section items: builder() starts one.
 */
package media;

public final class SectionItems {
    private SectionItems() {
    }

    public static SectionItemBuilder builder() {
        return new SectionItemBuilder();
    }
}
