package jp.welvimex.android.chogazo.core;

/**
 * One page's content: the key of its image, its name, its label and the links on it.
 */
public interface PageEntry {
    String getKey();

    String getName();

    TextSource getLabel();

    ImageMap getImageMap();
}
