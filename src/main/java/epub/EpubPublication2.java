/*
 * Exposes a publication's reading order, navigation lists and manifest entries, all read from one
 * root file that is fetched through a ResourceLoader. The constructor checks that the root path is
 * a plain relative URI. That path is then both the file to open and the base against which each
 * resource href is resolved. ensureParsed builds a ManifestParser from that file once and caches
 * it, and each manifest-backed query returns an empty array, an empty list or null when parsing
 * failed. readNavLists instead reopens the same file on every call and reads its navigation lists
 * as JSON stored under the nav key.
 */
package epub;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EpubPublication2 implements Rendition2 {

    /**
     * Null until ensureParsed succeeds; it stays null if opening threw or the loader returned no
     * stream.
     */
    protected ManifestParser document;
    /**
     * Set before the parse attempt, so a failed attempt is never retried.
     */
    private boolean loaded = false;
    protected ResourceLoader opener;
    /**
     * Handed to ManifestParser and also used as the top-level JSON key in readNavLists.
     */
    private final String navKey;
    /**
     * The parsed root file path. It is the path openStream opens and the base for resolving every
     * href.
     */
    private final URI baseUri;

    /**
     * rootFile must be a plain relative URI with no scheme, authority, leading slash, query or
     * fragment. Otherwise a FileNotFoundException is thrown.
     */
    EpubPublication2(ResourceLoader opener, String navKey, String rootFile) throws FileNotFoundException {
        this.opener = opener;
        this.navKey = navKey;
        URI baseUri = null;
        try {
            baseUri = parseRelativeUri(rootFile);
        } catch (URISyntaxException e) {
            // The URISyntaxException becomes the cause of a FileNotFoundException, so callers see
            // a missing-file failure that still carries the parse error; sneakyThrow rethrows it
            // with its own type.
            FileNotFoundException exc = new FileNotFoundException();
            exc.initCause(e);
            throw sneakyThrow(exc);
        }
        this.baseUri = baseUri;
    }

    /**
     * Null when the href does not parse or does not resolve to a plain relative path.
     */
    private String resolveHref(ManifestParser.Resource res) {
        return getValidPath(resolveUri(res));
    }

    private URI resolveUri(ManifestParser.Resource res) {
        URI p = null;
        try {
            p = new URI(res.getHref());
        } catch (URISyntaxException ex) {
            return null;
        }
        return baseUri.resolve(p);
    }

    /**
     * True only when the URI has no scheme, no authority, and a path that does not start with a
     * slash. For example a/b.xhtml passes, but /a/b.xhtml and //host/a do not.
     */
    private static boolean isRelativeUri(URI uri) {
        if (uri == null) return false;
        if (uri.isAbsolute()) return false;
        if (uri.getRawAuthority() != null) return false;
        if (uri.getRawPath() == null) return false;
        if (uri.getRawPath().startsWith("/")) return false;
        return true;
    }

    /**
     * Also rejects any query or fragment, so a.xhtml#p1 fails even though its path is relative.
     */
    private static boolean isPlainRelative(URI uri) {
        boolean relative = isRelativeUri(uri);
        if (!relative) return false;
        if (uri.getRawQuery() != null) return false;
        if (uri.getRawFragment() != null) return false;
        return true;
    }

    /**
     * getPath returns the decoded path, so an href containing %20 yields a space.
     */
    private static String getValidPath(URI uri) {
        final boolean rel = isPlainRelative(uri);
        if (!rel) return null;
        return uri.getPath();
    }

    /**
     * Uses the same plain-relative rule as resolved hrefs; anything else is reported as a syntax
     * error.
     */
    private static URI parseRelativeUri(String url) throws URISyntaxException {
        URI result = new URI(url);
        boolean rel = isPlainRelative(result);
        if (!rel) throw new URISyntaxException(url, "Root file path must be a relative path");
        return result;
    }

    /**
     * Null when the document could not be parsed; getManifest and getPageDirection follow the same
     * rule.
     */
    @Override
    public ScrollDirection getDirection() {
        boolean result = ensureParsed();
        if (!result) return null;
        return document.getScrollDirection();
    }

    @Override
    public Manifest getManifest() {
        boolean result = ensureParsed();
        if (!result) return null;
        return document;
    }

    @Override
    public NavLink[] getSpineItems() {
        boolean loaded = ensureParsed();
        if (!loaded) return new NavLink[0];
        // Only the items the manifest reports as supported become links. Each link keeps the item
        // id as its nav list key and the resource's fallback as its content type.
        List<ManifestParser.SpineItem> items = document.getSupportedItems();
        NavLink[] links = new NavLink[items.size()];
        int index = 0;
        for (ManifestParser.SpineItem item : items) {
            ManifestParser.Resource resource = document.findResourceFor(item);
            // index is incremented before index * 2 is evaluated, so positions run 2, 4, 6 and
            // so on.
            links[index++] = new NavLinkImpl(
                    item.getIdref(),
                    resolveHref(resource),
                    resource.getMediaType(),
                    item.getRendition(),
                    index * 2,
                    item.getItemId(),
                    item.isLinear(),
                    resource.getFallback());
        }
        return links;
    }

    /**
     * Returns the manifest's raw list of page links, or a new empty list when parsing failed.
     */
    @Override
    public List findLinks(String wanted) {
        boolean loaded = ensureParsed();
        if (!loaded) return new ArrayList();
        return document.getPageLinks(wanted);
    }

    @Override
    public ResourceRef[] getResources() {
        return new ResourceRef[0];
    }

    @Override
    public PageDirection getPageDirection() {
        boolean loaded = ensureParsed();
        if (!loaded) return null;
        return document.getDirection();
    }

    /**
     * Rereads and reparses the nav lists on every call, then returns the first group that has a
     * name exactly equal to type, or null if none does.
     */
    @Override
    public ResourceIndex findGroup(String type) {
        ResourceIndex[] groups = readNavLists();
        for (int i = 0; i < groups.length; i++) {
            ResourceIndex group = groups[i];
            String[] names = group.getNames();
            for (int j = 0; j < names.length; j++) {
                String name = names[j];
                if (name.contentEquals(type)) return group;
            }
        }
        return null;
    }

    @Override
    public ResourceItem[] getImages() {
        // Returns the items of the first group named toc, or an empty array when no such group
        // exists or the nav lists could not be read.
        ResourceIndex index = findGroup("toc");
        if (index == null) return new ResourceItem[0];
        else return index.getItems();
    }

    @Override
    public String getIdentifier() {
        return null;
    }

    /**
     * Expects JSON of the form {navKey: {"nav-lists": [...]}} in UTF-8. Any I/O or JSON failure,
     * including a missing key, is swallowed and yields an empty array. The stream is closed by
     * try-with-resources.
     */
    public ResourceIndex[] readNavLists() {
        List<ResourceIndex> series = null;
        try (InputStream in = openStream()) {
            String key = getNavKey();
            byte[] bytes = StreamUtils.readBytes(in);
            String ts = new String(bytes, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(ts);
            JSONArray array = json.getJSONObject(key).getJSONArray("nav-lists");
            NavListParser p = new NavListParser();
            series = p.parseNavLists(array);
        } catch (IOException | JSONException ex) {
        }
        if (series == null) return new ResourceIndex[0];
        ResourceIndex[] returned = new ResourceIndex[series.size()];
        series.toArray(returned);
        return returned;
    }

    /**
     * Each entry carries the resolved href, which is null when it is not a plain relative path,
     * alongside the raw href as written in the manifest.
     */
    public NavEntry[] getNavEntries(String groupName) {
        boolean found = ensureParsed();
        if (!found) return new NavEntry[0];
        Iterator<ManifestParser.Resource> iter = document.resourceIterator(groupName);
        List<NavEntry> list = new ArrayList();
        while (iter.hasNext()) {
            ManifestParser.Resource c = iter.next();
            list.add(new NavEntryImpl(c.getId(), resolveHref(c), c.getHref(), c.getMediaType(), c.getFileInfo()));
        }
        return list.toArray(new NavEntry[0]);
    }

    /**
     * ensureParsed and readNavLists both read through this method and openStream, so overriding
     * them changes the source for both.
     */
    protected String getNavKey() {
        return navKey;
    }

    protected InputStream openStream() throws IOException {
        return opener.open(baseUri.getPath());
    }

    // Parses the document on the first call only; later calls reuse the result.
    protected boolean ensureParsed() {
        if (!loaded) {
            // Marking loaded first means an IOException or a null stream leaves the object
            // unparsed for good, and every later call just returns false.
            loaded = true;
            try {
                InputStream in = openStream();
                if (in != null) {
                    String key = getNavKey();
                    document = new ManifestParser(in, key);
                }
            } catch (IOException ex) {
            }
        }
        return document != null;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable leaves with its real runtime type; the
        // RuntimeException return type is never produced and only lets a caller write throw.
        throw (T) thrown;
    }

    /**
     * Link for one spine item. Entry lookups go back through the enclosing publication on each
     * call.
     */
    protected class NavLinkImpl implements NavLink {

        private final String entryId;
        private final String href;
        private final String mediaType;
        private final Rendition rendition;
        private final int position;
        private final String navListKey;
        private final boolean linear;
        private final String contentType;

        NavLinkImpl(String entryId, String href, String mediaType, Rendition rendition, int position, String navListKey, boolean linear, String contentType) {
            this.entryId = entryId;
            this.href = href;
            this.mediaType = mediaType;
            this.rendition = rendition;
            this.position = position;
            this.navListKey = navListKey;
            this.linear = linear;
            this.contentType = contentType;
        }

        @Override
        public Rendition getRendition() {
            return rendition;
        }

        @Override
        public NavEntry getEntry() {
            NavEntry[] entries = getEntries();
            for (NavEntry entry : entries) {
                if (entry.getId().equals(entryId)) return entry;
            }
            // Falls back to the first entry when no id matches, or null when there are none.
            if (entries.length == 0) return null;
            return entries[0];
        }

        @Override
        public int getPosition() {
            return position;
        }

        @Override
        public boolean isLinear() {
            return linear;
        }

        public NavEntry[] getEntries() {
            return getNavEntries(navListKey);
        }
    }

    /**
     * Immutable holder; getContent returns the manifest's file link info for the entry.
     */
    private static class NavEntryImpl implements NavEntry {

        private final String id;
        private final String href;
        private final String rawHref;
        private final String mediaType;
        private final ManifestParser.FileLinkInfo content;

        NavEntryImpl(String id, String href, String rawHref, String mediaType, ManifestParser.FileLinkInfo content) {
            this.id = id;
            this.href = href;
            this.rawHref = rawHref;
            this.mediaType = mediaType;
            this.content = content;
        }

        @Override
        public String getHref() {
            return href;
        }

        @Override
        public Object getContent() {
            return content;
        }

        @Override
        public String getId() {
            return id;
        }
    }
}
