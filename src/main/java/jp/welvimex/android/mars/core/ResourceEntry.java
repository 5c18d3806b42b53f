package jp.welvimex.android.mars.core;

import colors.ColorValue;

/**
 * A marker that the viewer draws: two strings and its colour. Every field is set once in the constructor
 * and never changes.
 */
public class ResourceEntry {
    private final String uri;
    private final String source;
    private final ColorValue name;

    public ResourceEntry(String uri, String source, ColorValue name) {
        this.uri = uri;
        this.source = source;
        this.name = name;
    }

    public String getUri() {
        return source;
    }

    public ColorValue getSource() {
        return name;
    }

    public String getName() {
        return uri;
    }
}
