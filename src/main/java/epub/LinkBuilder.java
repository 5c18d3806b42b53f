/*
 * Accumulates one navigation link's title, target, nesting depth, types and hidden flag, then
 * turns them into a ResourceItem. Every setter and append changes state that persists between
 * builds, so callers reset the builder before each new link.
 */
package epub;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

public final class LinkBuilder {

    private final StringBuilder titleBuilder = new StringBuilder();
    private int nestLevel = 0;
    private URI href = null;
    private List types = null;
    private boolean hidden = false;

    protected LinkBuilder() {
    }

    public void appendTitle(CharSequence snippet) {
        titleBuilder.append(snippet);
    }

    public void appendChars(char ch[], int start, int length) {
        titleBuilder.append(ch, start, length);
    }

    public ResourceItem build() {
        // Runs of whitespace, newlines included, collapse to one space and the ends are trimmed,
        // so "  Chapter\n  One " becomes "Chapter One".
        String title = titleBuilder.toString().replaceAll("((\\n|\\s)+)", " ").trim();
        return new PublicationLoader.LinkImpl(title, href, nestLevel, types, hidden);
    }

    public void reset() {
        titleBuilder.setLength(0);
        setHref(null);
        setNestLevel(0);
        types = null;
        hidden = false;
    }

    public boolean hasHref() {
        if (href == null) return false;
        return true;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Negative depths throw IllegalArgumentException; zero and above are stored.
     */
    public void setNestLevel(int nestLevel) {
        if (nestLevel >= 0) {
            this.nestLevel = nestLevel;
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Null clears the types. Otherwise the list is a fixed-size view backed by the given array.
     */
    public void setTypes(String... types) {
        List t;
        if (types == null) {
            t = null;
        } else {
            t = Arrays.asList(types);
        }
        this.types = t;
    }

    public void setHref(URI href) {
        this.href = href;
    }
}
