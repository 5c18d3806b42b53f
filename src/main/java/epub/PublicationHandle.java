/*
 * A publication source that also gives its current rendition and takes a display mode.
 */
package epub;

public interface PublicationHandle extends PublicationSource {
    Rendition2 getRendition();

    void setDisplayMode(PageDisplayMode mode);
}
