/*
 * One rendition of a package, giving its identifier, resources, spine, images and manifest, plus
 * lookups of resource groups and of links by relation.
 */
package epub;

import java.util.List;

public interface Rendition2 extends PackSource {
    String getIdentifier();
    ResourceRef[] getResources();
    NavLink[] getSpineItems();
    ResourceItem[] getImages();
    Manifest getManifest();

    ScrollDirection getDirection();
    ResourceIndex findGroup(String name);
    List findLinks(String rel);
    PageDirection getPageDirection();
}
