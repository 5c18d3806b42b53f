/*
 * A named group of resources, giving its names and its items.
 */
package epub;

public interface ResourceIndex {
    String[] getNames();
    ResourceItem[] getItems();
}
