package jp.welvimex.android.mars.core;


/**
 * Immutable holder of two strings and a PageFitMode. Every field is set once in the constructor
 * and never changes.
 */
public class ResourceEntry {
    private final String uri;
    private final String source;
    private final PageFitMode name;

    public ResourceEntry(String uri, String source, PageFitMode name) {
        this.uri = uri;
        this.source = source;
        this.name = name;
    }

    public String getUri() {
        return source;
    }

    public PageFitMode getSource() {
        return name;
    }

    public String getName() {
        return uri;
    }
}
