/*
 * Reads a JSON book manifest from a stream and turns it into resources, spine items and per-item
 * rendition settings behind the Manifest interface. The constructor does all the parsing.
 * Top-level sections other than the one matching the target name are parsed into PageEntry records
 * of page links, bookmarks and fixed-layout codes. The target section's "contents" list is then
 * turned into Resources and SpineItems, which pick up those records by file name, and the same
 * section supplies the page progression and scroll direction. Parse errors are swallowed at each
 * level, so missing or malformed data leaves nulls, empty lists or defaults, and later lookups
 * walk the resource map through ResourceIterator and filter by media type.
 */
package epub;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is filled in by the constructor; the public methods after it only read that state.
 */
public class ManifestParser implements Manifest {
    private final Map resourceIndex = new HashMap();
    /**
     * Keyed by the decimal string of each contents item's "index"; a later item with the same
     * index replaces the earlier Resource here, while both stay in spine.
     */
    private final Map resourcesById = new HashMap();
    /**
     * Keyed by the exact top-level section name; parseContents looks entries up by each item's
     * "file" value, so the two must match, including case.
     */
    private final Map entriesById = new HashMap();
    /**
     * SpineItems in the order of the target section's "contents" array.
     */
    private final List spine = new ArrayList();
    private final Map pageLinks = new HashMap();
    private Resource toc = null;
    private Resource navigation = null;
    private String[] fileNames = new String[0];
    private String[] pageNames = new String[0];
    private String[] anchorNames = new String[0];
    private String packageId = null;
    private String rootDir = null;
    private SpineItem cover = null;
    private String title = null;
    /**
     * Stays null unless the target section gives "ltr" or "rtl".
     */
    private PageDirection direction = null;
    /**
     * Stays null unless the target section gives "ttb".
     */
    private ScrollDirection scrollDirection = null;
    private Rendition.Orientation orientation = Rendition.Orientation.UNDEFINED;
    private Rendition.Orientation defaultOrientation;
    /**
     * Overwritten by resolveLayout for each contents item with a FixedLayoutSpec, so after
     * construction it holds the layout resolved for the last such item in contents order.
     */
    private Rendition.LayoutType layout;
    private Rendition.OrientationLock spread;
    private Rendition.ScrollAxis bookmarkMode;
    private Rendition.ViewportOrientation accessOrientation;
    private Rendition.SpreadMode zoom;
    private boolean linearDefault;
    private boolean hasFixedLayout;
    private String language = null;

    /**
     * Parses the whole stream eagerly and closes it in every case; targetFile names the section
     * holding the contents list and is matched against section keys without regard to case.
     */
    public ManifestParser(InputStream in, String targetFile) {
        // Defaults are assigned before the null check and the parsing, so a manifest whose JSON
        // fails to parse still reports UNDEFINED layout and spread rather than null.
        this.layout = Rendition.LayoutType.UNDEFINED;
        this.spread = Rendition.OrientationLock.UNDEFINED;
        this.bookmarkMode = Rendition.ScrollAxis.UNDEFINED;
        this.accessOrientation = Rendition.ViewportOrientation.UNDEFINED;
        // Copies UNDEFINED from the field initializer, which runs before the constructor body.
        this.defaultOrientation = this.orientation;
        this.zoom = Rendition.SpreadMode.AUTO;
        this.linearDefault = false;
        this.hasFixedLayout = false;
        Objects.requireNonNull(in);

        try {
            // A JSONException or IOException from reading or from the section loop abandons the
            // remaining steps, leaving whatever was parsed so far plus the defaults.
            try {
                // The whole stream is read into memory and decoded as UTF-8 before parsing.
                byte[] data = StreamUtils.readBytes(in);
                String json = new String(data, StandardCharsets.UTF_8);
                JSONObject root = new JSONObject(json);
                JSONArray sectionNames = root.names();
                // names() gives null for an object with no keys, which is mapped to zero
                // iterations here.
                int keyCount = sectionNames == null ? 0 : sectionNames.length();

                String spineId;
                // Starts as the caller's spelling, so later lookups still have a key when no
                // section matches; they then fail with JSONException and leave the defaults.
                String targetKey = targetFile;
                for (int i = 0; i < keyCount; ++i) {
                    spineId = sectionNames.getString(i);
                    // every section other than the target one describes a single content file
                    if (targetFile.compareToIgnoreCase(spineId) != 0) {
                        JSONObject payload = optObject(root, spineId);
                        BookmarkList bookmarks = parseBookmarks(payload);
                        // The section name is passed as the base path that relative link Hrefs are
                        // resolved against.
                        FileLinkInfo fileLinks = parseFileLinkInfo(payload, spineId);
                        PageIndex index = parsePageIndex(payload);
                        PageBookmarks pageBookmarks = parsePageBookmarks(payload);
                        FixedLayoutSpec fixedLayout = parseFixedLayoutSpec(payload);
                        boolean linear = this.readLinear(payload);
                        this.entriesById.put(spineId, new PageEntry(bookmarks, fileLinks, index, pageBookmarks, fixedLayout, linear));
                    } else {
                        // Keeps the key's actual spelling, because the later getJSONObject lookups
                        // are case-sensitive and need it to find the section.
                        targetKey = spineId;
                    }
                }

                // Runs after the loop because parseContents reads entriesById, which must already
                // be filled from the per-file sections.
                this.parseContents(root, targetKey);
                // Each of these three target-section readers catches its own JSONException, so a
                // missing contents list does not stop the directions from being read.
                this.readPageDirection(root, targetKey);
                this.parseScrollDirection(root, targetKey);
            } catch (JSONException | IOException ignored) {
            }
        } finally {
            // Closes the caller's stream whether parsing succeeded or not; a failing close is
            // ignored.
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }

    }

    private PageIndex parsePageIndex(JSONObject entry) {
        try {
            entry.getJSONObject("IdToPage");
        } catch (JSONException ex) {
        }

        return null;
    }

    /**
     * Returns 0 when the key is absent or getInt cannot turn its value into an int, so callers
     * cannot tell a missing field from an explicit 0.
     */
    private int readInt(JSONObject obj, String name) {
        int value;
        try {
            value = obj.getInt(name);
        } catch (JSONException ex) {
            value = 0;
        }

        return value;
    }

    /**
     * Any nonzero "Linear" value means linear and 0 means non-linear; for example 2 gives true.
     */
    private boolean readLinear(JSONObject entry) {
        boolean linear;
        try {
            linear = entry.getInt("Linear") != 0;
        } catch (JSONException ex) {
            // entries without the flag are linear
            linear = true;
        }

        return linear;
    }

    /**
     * Collects links in array order. A JSONException, from a missing "LinkList" or a non-object
     * element, ends the loop but keeps the links gathered before it, and null results from
     * parseLink are kept as elements. For example, a three-element list whose second element is a
     * number yields an array of one link.
     */
    private PageLink[] readLinkList(JSONObject pageInfoJson, String dir) {
        final List records = new ArrayList();
        JSONArray linkArray;
        int numLinks;

        try {
            linkArray = pageInfoJson.getJSONArray("LinkList");
            numLinks = linkArray.length();
            for (int a = 0; a < numLinks; ++a) {
                JSONObject linkJson = linkArray.getJSONObject(a);
                records.add(parseLink(linkJson, dir));
            }
        } catch (JSONException ex) {
        }

        return (PageLink[]) records.toArray(new PageLink[0]);
    }

    /**
     * Returns null when "Link" or its "Href" is missing or the Href is not a valid URI; "Rect" is
     * optional and becomes a null bound.
     */
    private PageLink parseLink(JSONObject json, String dir) {
        URI uri;
        PageLink linkObject = null;

        try {
            PageBounds rect = null;
            JSONObject linkRoot = json.getJSONObject("Link");
            String url = this.readString(linkRoot, "Href");
            if (url == null) {
                return null;
            }
            rect = this.parseRect(linkRoot, "Rect");
            // The base path becomes a path-only URI; the multi-argument constructor quotes
            // characters that are illegal in a path instead of rejecting them.
            uri = new URI(null, null, dir, null, null);
            URI target = new URI(url);
            // resolve works from the base path's directory and normalizes: base "book/p1.html"
            // with Href "p2.html" gives "book/p2.html", and with "../img/a.png" gives "img/a.png".
            // An Href that has its own scheme comes back as it is.
            linkObject = new PageLink(uri.resolve(target).normalize(), rect);
        } catch (JSONException | URISyntaxException ex) {
            linkObject = null;
        }

        return linkObject;
    }

    /**
     * Only a missing or non-object "Page" yields null; each sub-field falls back on its own
     * default (null bounds, empty link array, 0 or 0.0).
     */
    private Page parsePage(JSONObject root, String basePath) {
        Page p = null;
        try {
            JSONObject pageRoot = root.getJSONObject("Page");
            PageBounds contentArea = this.parseRect(pageRoot, "ContentArea");
            PageLink[] links = this.readLinkList(pageRoot, basePath);
            int index = this.readInt(pageRoot, "No");
            PageBounds rect = this.parseRect(pageRoot, "Rect");
            double shrink = this.readDouble(pageRoot, "Shrink");
            PageBounds size = this.parseSize(pageRoot, "Size");
            p = new Page(contentArea, links, index, rect, shrink, size);

        } catch (JSONException ex) {
            p = null;
        }

        return p;
    }

    /**
     * Returns an empty PageLinks rather than null when "PageLinkInfoList" is missing. A non-object
     * element stops the loop but keeps earlier pages, and null pages from parsePage are added as
     * they are.
     */
    private PageLinks parsePageLinkInfo(JSONObject root, String bookBase) {
        final PageLinks pageInfo = new PageLinks();
        JSONArray entries;
        int numPages;
        JSONObject entryRoot;

        try {
            entries = root.getJSONArray("PageLinkInfoList");
            numPages = entries.length();
            for (int i = 0; i < numPages; i++) {
                entryRoot = entries.getJSONObject(i);
                pageInfo.add(this.parsePage(entryRoot, bookBase));
            }
        } catch (JSONException ex) {
        }

        return pageInfo;
    }

    /**
     * Only the exact lowercase strings "ltr" and "rtl" are recognized; any other value, or a
     * missing key, leaves direction unchanged.
     */
    private void readPageDirection(JSONObject rootObj, String sectionKey) {
        try {
            JSONObject container = rootObj.getJSONObject(sectionKey);
            String direction = container.getString("page-progression-direction");

            if ("ltr".equals(direction)) {
                this.direction = PageDirection.LEFT_TO_RIGHT;
            } else if ("rtl".equals(direction)) {
                this.direction = PageDirection.RIGHT_TO_LEFT;
            }
        } catch (JSONException ex) {
        }
    }

    /**
     * Each element must be an array of [page, level, label]. A malformed triple adds null, while
     * an element that is not an array ends the loop, keeping earlier bookmarks; a missing key
     * gives an empty list.
     */
    private PageBookmarks parsePageBookmarks(JSONObject entry) {
        final PageBookmarks list = new PageBookmarks();
        JSONArray pages;
        int total;

        try {
            pages = entry.getJSONArray("PageToBookmark");
            total = pages.length();
            for (int i = 0; i < total; i++) {
                JSONArray pair = pages.getJSONArray(i);
                list.add(this.parseBookmark(pair));
            }
        } catch (JSONException ex) {
        }

        return list;
    }

    /**
     * Reads positions 0, 1 and 2; a short array or a wrong type at any of them gives null.
     */
    private Bookmark parseBookmark(JSONArray arr) {
        Bookmark bookmark = null;

        try {
            int page = arr.getInt(0);
            int level = arr.getInt(1);
            String label = arr.getString(2);
            bookmark = new Bookmark(page, level, label);
        } catch (JSONException ex) {
            bookmark = null;
        }

        return bookmark;
    }

    /**
     * Turns an X/Y/Width/Height object into edge coordinates: X 10, Y 20, Width 100, Height 50
     * gives left 10, top 20, right 110, bottom 70. Missing sub-fields count as 0, the sums are
     * plain int additions that wrap past Integer.MAX_VALUE, and a missing or non-object key yields
     * null.
     */
    private PageBounds parseRect(JSONObject json, String key) {
        PageBounds rect = null;

        try {
            JSONObject dims = json.getJSONObject(key);
            int height = this.readInt(dims, "Height");
            int width = this.readInt(dims, "Width");
            int left = this.readInt(dims, "X");
            int top = this.readInt(dims, "Y");
            int right = left + width;
            int bottom = top + height;
            rect = new PageBounds(left, top, right, bottom);
        } catch (JSONException ex) {
            rect = null;
        }

        return rect;
    }

    /**
     * Passes width then height to the two-argument PageBounds constructor; missing sub-fields
     * count as 0, and a missing or non-object key yields null.
     */
    private PageBounds parseSize(JSONObject json, String key) {
        PageBounds bounds = null;
        try {
            JSONObject dims = json.getJSONObject(key);
            int h = this.readInt(dims, "Height");
            int w = this.readInt(dims, "Width");
            bounds = new PageBounds(w, h);
        } catch (JSONException ex) {
            bounds = null;
        }

        return bounds;
    }


    /**
     * Returns null for a missing key or a value getString rejects; parseContents relies on this
     * null to fall back from "original-file-path" to "file".
     */
    private String readString(JSONObject obj, String name) {
        String str;
        try {
            str = obj.getString(name);
        } catch (JSONException ex) {
            str = null;
        }

        return str;
    }

    /**
     * Maps the entry's fixed-layout codes onto a Rendition, using the given defaults for codes
     * outside each mapped range. pageSide 1, 2 and 3 give LEFT, RIGHT and CENTER, and anything
     * else, including the 0 of a missing key, gives DEFAULT.
     */
    private Rendition createRendition(PageEntry entry, Rendition.LayoutType defaultLayout, Rendition.OrientationLock defaultSpread, Rendition.ScrollAxis defaultMode, Rendition.ViewportOrientation defaultAccess, ViewportConfig fixed) {
        Rendition.PageAlignment alignment = Rendition.PageAlignment.DEFAULT;
        int pageSide = entry.fixedLayout.pageSide;
        if (pageSide == 1) {
            alignment = Rendition.PageAlignment.LEFT;
        } else if (pageSide == 2) {
            alignment = Rendition.PageAlignment.RIGHT;
        } else if (pageSide == 3) {
            alignment = Rendition.PageAlignment.CENTER;
        }

        Rendition.Orientation resolvedOrientation = this.resolveOrientation(entry);
        // resolveLayout also stores its result in this.layout, so it must run before the
        // constructor call below, which passes this.layout as its last argument and so repeats
        // resolvedLayout.
        Rendition.LayoutType resolvedLayout = this.resolveLayout(entry, defaultLayout);
        Rendition.OrientationLock resolvedSpread = this.resolveSpread(entry, defaultSpread);
        Rendition.ScrollAxis resolvedMode = this.resolveOverflow(entry, defaultMode);
        Rendition.ViewportOrientation resolvedAccess = this.resolveAccessOrientation(entry, defaultAccess);
        // zoom stays at the AUTO set in the constructor for each rendition built here.
        return new Rendition(this.zoom, alignment, resolvedOrientation, fixed, resolvedLayout, resolvedSpread, resolvedMode, resolvedAccess, this.layout);
    }

    /**
     * Only entries with a FixedLayoutSpec get a Rendition. The defaults passed here (PREPAGINATED,
     * AUTO, NONE, BOTH) apply where the resolve methods do not recognize a spec code, and no
     * ViewportConfig is given.
     */
    private Rendition buildRendition(Resource resource, PageEntry page) {
        if (page.fixedLayout == null) {
            return null;
        }
        return this.createRendition(page, Rendition.LayoutType.PREPAGINATED, Rendition.OrientationLock.AUTO, Rendition.ScrollAxis.NONE, Rendition.ViewportOrientation.BOTH, null);
    }

    /**
     * Codes 1, 2 and 3 map to BOTH, LANDSCAPE and PORTRAIT; 0 from a missing key, or any other
     * value, keeps the default passed in, which buildRendition sets to BOTH.
     */
    private Rendition.ViewportOrientation resolveAccessOrientation(PageEntry page, Rendition.ViewportOrientation av) {
        int access = page.fixedLayout.accessOrientation;
        if (access == 1) {
            av = Rendition.ViewportOrientation.BOTH;
        } else if (access == 2) {
            av = Rendition.ViewportOrientation.LANDSCAPE;
        } else if (access == 3) {
            av = Rendition.ViewportOrientation.PORTRAIT;
        }
        return av;
    }

    /**
     * Codes 1 to 4 map to NONE, HORIZONTAL, VERTICAL and BOTH; any other value, such as 0 for a
     * missing key, keeps the caller's default.
     */
    private Rendition.ScrollAxis resolveOverflow(PageEntry page, Rendition.ScrollAxis ov) {
        int scroll = page.fixedLayout.accessScroll;
        if (scroll == 1) {
            ov = Rendition.ScrollAxis.NONE;
        } else if (scroll == 2) {
            ov = Rendition.ScrollAxis.HORIZONTAL;
        } else if (scroll == 3) {
            ov = Rendition.ScrollAxis.VERTICAL;
        } else if (scroll == 4) {
            ov = Rendition.ScrollAxis.BOTH;
        }
        return ov;
    }

    /**
     * Returns null instead of throwing when the key is absent or its value is not an object.
     */
    private JSONObject optObject(JSONObject container, String key) {
        JSONObject obj;
        try {
            obj = container.getJSONObject(key);
        } catch (JSONException ex) {
            obj = null;
        }

        return obj;
    }

    /**
     * Unlike the other resolvers, code 0 has a meaning here: it gives LANDSCAPE, so a spec without
     * "DeviceOrientation" (read as 0) is treated as landscape. 1 gives PORTRAIT, 2 gives BOTH, and
     * other values give UNDEFINED.
     */
    private Rendition.Orientation resolveOrientation(PageEntry entry) {
        Rendition.Orientation o = Rendition.Orientation.UNDEFINED;
        int deviceOrientation = entry.fixedLayout.deviceOrientation;
        if (deviceOrientation == 0) {
            return Rendition.Orientation.LANDSCAPE;
        } else if (deviceOrientation == 1) {
            return Rendition.Orientation.PORTRAIT;
        } else if (deviceOrientation == 2) {
            return Rendition.Orientation.BOTH;
        } else {
            return o;
        }
    }

    /**
     * Code 0 maps to UNDEFINED, so a spec missing "RenditionLayout" overrides the PREPAGINATED
     * default; only codes outside 0 to 2 keep the default. The result is also stored in
     * this.layout.
     */
    private Rendition.LayoutType resolveLayout(PageEntry entry, Rendition.LayoutType defaultVal) {
        int renditionLayout = entry.fixedLayout.renditionLayout;
        if (renditionLayout == 0) {
            defaultVal = Rendition.LayoutType.UNDEFINED;
        } else if (renditionLayout == 1) {
            defaultVal = Rendition.LayoutType.REFLOWABLE;
        } else if (renditionLayout == 2) {
            defaultVal = Rendition.LayoutType.PREPAGINATED;
        }
        this.layout = defaultVal;
        return defaultVal;
    }

    /**
     * Codes 1 to 5 map to NONE, PORTRAIT, LANDSCAPE, BOTH and AUTO; 0 or any other value keeps the
     * default, which is AUTO when called from buildRendition.
     */
    private Rendition.OrientationLock resolveSpread(PageEntry entry, Rendition.OrientationLock defaultVal) {
        int renditionSpread = entry.fixedLayout.renditionSpread;
        if (renditionSpread == 1) {
            defaultVal = Rendition.OrientationLock.NONE;
        } else if (renditionSpread == 2) {
            defaultVal = Rendition.OrientationLock.PORTRAIT;
        } else if (renditionSpread == 3) {
            defaultVal = Rendition.OrientationLock.LANDSCAPE;
        } else if (renditionSpread == 4) {
            defaultVal = Rendition.OrientationLock.BOTH;
        } else if (renditionSpread == 5) {
            defaultVal = Rendition.OrientationLock.AUTO;
        }
        return defaultVal;
    }

    /**
     * Exact, case-sensitive match against four image media types.
     */
    private boolean isImageType(String mt) {
        return "image/jpeg".equals(mt)
                || "image/png".equals(mt)
                || "image/gif".equals(mt)
                || "image/svg+xml".equals(mt);
    }

    /**
     * Calls equals on mt itself, so unlike the other checks it needs a non-null argument;
     * resources built by parseContents always carry a non-null media type.
     */
    private boolean isPackedPdfType(String mt) {
        return mt.equals("x-application/x-packedjson+pdf");
    }

    /**
     * parseContents only assigns "application/comic", the packed PDF type or the empty string, so
     * among the resources it builds only jpeg, bmp and pdf items pass this check.
     */
    private boolean isSupportedType(String mt) {
        return "application/xhtml+xml".equals(mt)
                || "application/x-dtbook+xml".equals(mt)
                || "text/x-oeb1-document".equals(mt)
                || "application/comic".equals(mt)
                || this.isPackedPdfType(mt)
                || "application/advertisement".equals(mt)
                || this.isImageType(mt);
    }

    /**
     * Reads [page, order, offset] triples from "BookmarkPositionToPage". There is no per-element
     * catch, so the first malformed element ends the loop and only the positions before it are
     * kept; a missing key gives an empty list.
     */
    private BookmarkList parseBookmarks(JSONObject entry) {
        final BookmarkList list = new BookmarkList();
        JSONArray pages;
        int total;

        try {
            pages = entry.getJSONArray("BookmarkPositionToPage");
            total = pages.length();
            for (int i = 0; i < total; i++) {
                JSONArray pair = pages.getJSONArray(i);
                int page = pair.getInt(0);
                int order = pair.getInt(1);
                int offset = pair.getInt(2);
                PagePosition position = new PagePosition(page, order, offset);
                list.add(position);
            }
        } catch (JSONException ex) {
        }

        return list;
    }

    /**
     * Only the exact string "ttb" is recognized; any other value leaves scrollDirection null.
     */
    private void parseScrollDirection(JSONObject rootObj, String sectionKey) {
        try {
            JSONObject container = rootObj.getJSONObject(sectionKey);
            String direction = container.getString("scroll-direction");

            if ("ttb".equals(direction)) {
                this.scrollDirection = ScrollDirection.TOP_TO_BOTTOM;
            }
        } catch (JSONException ex) {
        }
    }

    /**
     * Builds resourcesById and spine from the target section's "contents" array, attaching link
     * info, a Rendition and the linear flag from the matching per-file PageEntry when one exists.
     */
    private void parseContents(JSONObject json, String filename) {
        try {
            JSONObject obj = json.getJSONObject(filename);

            try {
                // Caught on its own, so a missing "rich-navigation-path" still lets the contents
                // list be read.
                String fileName = obj.getString("rich-navigation-path");
                this.navigation = new Resource("", "", fileName, "", null, null);
            } catch (JSONException ex) {
            }

            // A missing "contents" array ends the method with an empty spine, while navigation may
            // already be set.
            JSONArray list = obj.getJSONArray("contents");
            int total = list.length();

            for (int i = 0; i < total; i++) {
                // A non-object element ends the loop, keeping the spine items added before it.
                JSONObject item = list.getJSONObject(i);
                String fileName = this.readString(item, "file");
                // The item's "index" becomes its id; a missing index reads as 0 and so gives id
                // "0".
                int index = this.readInt(item, "index");
                String href = this.readString(item, "original-file-path");
                String typeName = this.readString(item, "type");
                String fallback = this.readString(item, "fallback-type");
                // For {"file":"p1","index":3,"type":"JPEG"} the id is "3", href falls back to
                // "p1", and the media type becomes "application/comic".
                String id = Integer.toString(index);

                if (href == null) {
                    href = fileName;
                }

                // Types other than jpeg, bmp and pdf, matched without regard to case, keep the
                // empty media type, which isSupportedType rejects.
                String mediaType = "";
                if ("jpeg".equalsIgnoreCase(typeName) || "bmp".equalsIgnoreCase(typeName)) {
                    mediaType = "application/comic";
                } else if ("pdf".equalsIgnoreCase(typeName)) {
                    mediaType = "x-application/x-packedjson+pdf";
                }

                // A null file name or no matching section leaves links null, gives no rendition
                // and keeps linear true.
                PageEntry page = (PageEntry) this.entriesById.get(fileName);
                FileLinkInfo links = page == null ? null : page.fileInfo;
                Resource resource = new Resource(id, mediaType, href, "", links, fallback);
                // A duplicate index replaces the earlier Resource in the map, but both items still
                // get a SpineItem below.
                this.resourcesById.put(id, resource);
                Rendition rendition = null;
                boolean linear = true;
                if (page != null) {
                    rendition = this.buildRendition(resource, page);
                    linear = page.linear;
                }

                // Item id and idref are the same string, the resource id, which is how
                // findResourceFor links a spine item back to its Resource.
                SpineItem spineItem = new SpineItem(id, id, linear, rendition);
                this.spine.add(spineItem);
            }
        } catch (JSONException ex) {
        }
    }

    /**
     * Returns 0.0 for a missing or non-numeric value, so a page's shrink defaults to 0.0.
     */
    private double readDouble(JSONObject obj, String name) {
        double value = 0.0;
        try {
            value = obj.getDouble(name);
        } catch (JSONException ex) {
        }

        return value;
    }

    /**
     * Returns null when "FileLinkInfo" is absent; otherwise PageCount defaults to 0 and the page
     * list may be empty. resPath, the section name, is the base for resolving each link.
     */
    private FileLinkInfo parseFileLinkInfo(JSONObject entry, String resPath) {
        FileLinkInfo result = null;
        int fileCount;
        JSONObject info;
        try {
            info = entry.getJSONObject("FileLinkInfo");
            fileCount = this.readInt(info, "PageCount");
            PageLinks pageLinks = this.parsePageLinkInfo(info, resPath);
            result = new FileLinkInfo(fileCount, pageLinks);
        } catch (JSONException ex) {
            result = null;
        }

        return result;

    }

    /**
     * Each of the six codes defaults to 0 when missing, and each resolve method treats 0 in its
     * own way; a missing "FixedLayoutSpec" object yields null and so no Rendition for the item.
     */
    private FixedLayoutSpec parseFixedLayoutSpec(JSONObject obj) {
        FixedLayoutSpec spec = null;
        try {
            JSONObject fixed = obj.getJSONObject("FixedLayoutSpec");
            int pageSide = this.readInt(fixed, "PageSide");
            int renditionLayout = this.readInt(fixed, "RenditionLayout");
            int deviceOrientation = this.readInt(fixed, "DeviceOrientation");
            int renditionSpread = this.readInt(fixed, "RenditionSpread");
            int accessOrientation = this.readInt(fixed, "AccessOrientation");
            int accessScroll = this.readInt(fixed, "AccessScroll");
            spec = new FixedLayoutSpec(pageSide, renditionLayout, deviceOrientation, renditionSpread, accessOrientation, accessScroll);
        } catch (JSONException ex) {
            spec = null;
        }
        return spec;
    }

    @Override
    public Rendition.OrientationLock getSpread() {
        return this.spread;
    }

    /**
     * Returns the layout resolved for the last contents item that had a FixedLayoutSpec, or
     * UNDEFINED if none did.
     */
    @Override
    public Rendition.LayoutType getRenditionLayout() {
        return this.layout;
    }

    public List getPageLinks(String id) {
        return (List) this.pageLinks.get(id);
    }

    public ScrollDirection getScrollDirection() {
        return this.scrollDirection;
    }

    /**
     * The iterator follows anchor links starting from the given resource id; see ResourceIterator.
     */
    public Iterator resourceIterator(String startResourceId) {
        return new ResourceIterator(startResourceId);
    }

    /**
     * Uses getItemId, which on a SpineItem built here returns the resource id.
     */
    public Resource findResourceFor(Manifest.Item reference) {
        return this.findSupportedResource(reference.getItemId());
    }

    /**
     * Returns the first resource along the chain from startResourceId whose media type is
     * supported, or null if none is or the id is unknown. With resources built by parseContents
     * the anchor is always the empty string, which no Integer.toString id equals, so the chain
     * holds just the starting resource.
     */
    public Resource findSupportedResource(String startResourceId) {
        ResourceIterator it = new ResourceIterator(startResourceId);
        while (it.hasNext()) {
            Resource rs = it.advance();
            if (this.isSupportedType(rs.getMediaType())) {
                return rs;
            }
        }

        return null;
    }

    public PageDirection getDirection() {
        return this.direction;
    }

    /**
     * Keeps spine order and drops items whose resource is missing or of an unsupported type; for
     * this manifest that means items whose contents type was not jpeg, bmp or pdf.
     */
    public List getSupportedItems() {
        final List results = new ArrayList();
        Iterator it = this.spine.iterator();
        while (it.hasNext()) {
            SpineItem item = (SpineItem) it.next();
            Resource rs = this.findResourceFor(item);
            if (rs != null) {
                results.add(item);
            }
        }

        return results;
    }

    /**
     * One element of "PageToBookmark": page number, nesting level and label, in the triple's
     * order.
     */
    public static class Bookmark {
        private final int pageIndex;
        private final int level;
        private final String label;

        public Bookmark(int pageIndex, int level, String label) {
            this.pageIndex = pageIndex;
            this.level = level;
            this.label = label;
        }
    }

    /**
     * Holds bookmarks in array order, null entries included.
     */
    public static class PageBookmarks {
        private final ArrayList bookmarks = new ArrayList();

        public void add(Bookmark bookmark) {
            this.bookmarks.add(bookmark);
        }
    }

    public abstract static class PageIndex {
    }

    /**
     * Immutable; rendition is null for items without a FixedLayoutSpec.
     */
    public static class SpineItem implements Manifest.Item {
        private final String itemId;
        private final String idref;
        private final boolean linear;
        private final Rendition rendition;

        public SpineItem(String itemId, String idref, boolean linear, Rendition rendition) {
            this.itemId = itemId;
            this.idref = idref;
            this.linear = linear;
            this.rendition = rendition;
        }

        @Override
        public String getItemId() {
            return this.idref;
        }

        public String getIdref() {
            return this.itemId;
        }

        public boolean isLinear() {
            return this.linear;
        }

        public Rendition getRendition() {
            return this.rendition;
        }
    }

    /**
     * Pages in "PageLinkInfoList" order; the list is exposed directly, so callers share it and can
     * change it.
     */
    public static class PageLinks {
        public final ArrayList links = new ArrayList();

        public void add(Page page) {
            this.links.add(page);
        }

        public ArrayList getLinks() {
            return this.links;
        }
    }

    /**
     * Parsed content of one per-file section, which parseContents uses for link info, fixed-layout
     * codes and the linear flag.
     */
    private static class PageEntry {
        public BookmarkList bookmarkPositions;
        public FileLinkInfo fileInfo;
        public PageBookmarks pageBookmarks;
        public FixedLayoutSpec fixedLayout;
        public boolean linear;

        PageEntry(BookmarkList bookmarkPositions, FileLinkInfo fileInfo, PageIndex pageIndex, PageBookmarks pageBookmarks, FixedLayoutSpec fixedLayout, boolean linear) {
            this.bookmarkPositions = bookmarkPositions;
            this.fileInfo = fileInfo;
            this.pageBookmarks = pageBookmarks;
            this.fixedLayout = fixedLayout;
            this.linear = linear;
        }
    }

    /**
     * A link target resolved against its section name, with an optional hit rectangle that may be
     * null.
     */
    public static class PageLink {
        private final URI uri;
        private final PageBounds rect;

        public PageLink(URI uri, PageBounds rect) {
            this.uri = uri;
            this.rect = rect;
        }

        public PageBounds getRect() {
            return this.rect;
        }

        public URI getUri() {
            return this.uri;
        }
    }

    /**
     * Resources built by parseContents have an empty anchor; the navigation resource has an empty
     * id and media type and no link info.
     */
    public static class Resource {
        private final String id;
        private final String mediaType;
        private final String href;
        /**
         * Read by ResourceIterator as the id of the next resource in the chain.
         */
        private final String anchor;
        private FileLinkInfo fileInfo;
        private final String fallback;

        public Resource(String id, String mediaType, String href, String anchor, FileLinkInfo fileInfo, String fallback) {
            this.id = id;
            this.mediaType = mediaType;
            this.href = href;
            this.anchor = anchor;
            this.fileInfo = fileInfo;
            this.fallback = fallback;
        }

        public String getFallback() {
            return this.fallback;
        }

        public FileLinkInfo getFileInfo() {
            return this.fileInfo;
        }

        public String getHref() {
            return this.href;
        }

        public String getId() {
            return this.id;
        }

        public String getMediaType() {
            return this.mediaType;
        }
    }

    public static class Page {
        private final PageBounds contentArea;
        private final PageLink[] links;
        private final int index;
        private final PageBounds pageRect;
        private final double shrink;
        private final PageBounds size;

        public Page(PageBounds contentArea, PageLink[] links, int index, PageBounds pageRect, double shrink, PageBounds size) {
            this.contentArea = contentArea;
            this.links = links;
            this.index = index;
            this.pageRect = pageRect;
            this.shrink = shrink;
            this.size = size;
        }

        public PageLink[] getContentLinks() {
            return this.links;
        }

        public PageBounds getSize() {
            return this.size;
        }
    }

    /**
     * One [page, order, offset] triple from "BookmarkPositionToPage"; the order value is stored as
     * blockIndex.
     */
    public static class PagePosition {
        private final int pageIndex;
        private final int blockIndex;
        private final int offset;

        public PagePosition(int pageIndex, int blockIndex, int offset) {
            this.pageIndex = pageIndex;
            this.blockIndex = blockIndex;
            this.offset = offset;
        }
    }

    /**
     * Walks resources by following each one's anchor as the next id, recording ids in visited so
     * that a cycle ends the walk. If A links to B and B back to A, starting at A returns A, then
     * B, and stops because A was already visited.
     */
    private class ResourceIterator implements Iterator {
        private final Set visited = new HashSet();
        private boolean seen;
        private Resource current;

        private ResourceIterator(String initialId) {
            // The start id is marked visited up front, so a chain that leads back to it stops
            // there.
            this.visited.add(initialId);
            this.seen = false;
            this.current = (Resource) ManifestParser.this.resourcesById.get(initialId);
        }

        public Resource advance() {
            Resource result = this.current;
            // Once the chain is done, advance and next return null.
            if (result == null) {
                return null;
            }

            // follow the chain of linked resources, stopping at a missing or already visited id
            String nextId = result.anchor;
            this.seen = this.visited.contains(nextId);
            if (nextId == null || this.seen) {
                this.current = null;
                return result;
            }

            // An unknown nextId sets current to null, ending the walk after this result.
            this.current = (Resource) ManifestParser.this.resourcesById.get(nextId);
            this.visited.add(nextId);
            return result;
        }

        @Override
        public boolean hasNext() {
            return this.current != null;
        }

        @Override
        public Object next() {
            return this.advance();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Raw integer codes from "FixedLayoutSpec", translated by createRendition and the resolve
     * methods.
     */
    public static class FixedLayoutSpec {
        private final int pageSide;
        private final int renditionLayout;
        private final int deviceOrientation;
        private final int renditionSpread;
        private final int accessOrientation;
        private final int accessScroll;

        public FixedLayoutSpec(int pageSide, int renditionLayout, int deviceOrientation, int renditionSpread, int accessOrientation, int accessScroll) {
            this.pageSide = pageSide;
            this.renditionLayout = renditionLayout;
            this.deviceOrientation = deviceOrientation;
            this.renditionSpread = renditionSpread;
            this.accessOrientation = accessOrientation;
            this.accessScroll = accessScroll;
        }
    }

    /**
     * Page positions in array order.
     */
    public static class BookmarkList {
        private final ArrayList positions = new ArrayList();

        public void add(PagePosition position) {
            this.positions.add(position);
        }
    }

    /**
     * pageCount comes from "PageCount" and is stored separately from the number of parsed pages.
     */
    public static class FileLinkInfo {
        private final int pageCount;
        private final PageLinks links;

        public FileLinkInfo(int pageCount, PageLinks links) {
            this.pageCount = pageCount;
            this.links = links;
        }

        public PageLinks getLinks() {
            return this.links;
        }
    }
}
