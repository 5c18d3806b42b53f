/*
 * Turns a packaged publication into pages for display. getRendition loads the pack description
 * once. createHandle then reads its spine into page entries keyed by href plus "/0.jpeg" and
 * groups them into two-page spreads or single pages. The handle and the shared image cache call
 * each other: cache.readInfo fetches page sizes through the handle returned by getOrCreate, while
 * each entry's image map asks the cache for the decoded image size. The display mode is read only
 * while a handle is built, and close empties both of the cache's stores.
 */
package epub;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import errors.ErrorCodeException;
import errors.WrapException;
import image.pipeline.Size;
import jp.welvimex.android.chogazo.core.Alignment;
import jp.welvimex.android.chogazo.core.CachingPageView;
import jp.welvimex.android.chogazo.core.ImageLoader;
import jp.welvimex.android.chogazo.core.ImageMap;
import jp.welvimex.android.chogazo.core.Orientation;
import jp.welvimex.android.chogazo.core.PageEntry;
import jp.welvimex.android.chogazo.core.PageLayout;
import jp.welvimex.android.chogazo.core.ScrollDirection;
import jp.welvimex.android.chogazo.core.TextSource;
import text.IndexTextSource;

public abstract class PackBook extends LazyHandleHolder implements ResourceLoader, PublicationHandle {

    /**
     * A page entry that keeps its spine link, so that layout and size lookups can reach the link's
     * rendition and manifest content.
     */
    private interface PackPageEntry extends PageEntry {
        NavLink getPage();
    }

    /**
     * The handle type built by createHandle; cache.readInfo casts the handle from getOrCreate to
     * this type to get page sizes by key.
     */
    private abstract static class PackPageSizes extends PageLayout {
        abstract Size getPageSize(String href) throws WrapException;
    }

    private PageDisplayMode displayMode = PageDisplayMode.SHOWN_AS_NORMAL_PAGES;
    private String baseName;
    private String packName;
    private Rendition2 pack;
    /**
     * One cache is shared by every handle this book creates, so it outlives any single handle and
     * is only emptied by close.
     */
    private final CachingPageView cache = new CachingPageView() {
        @Override
        protected Size readInfo(String key) throws WrapException {
            try {
                // Keys here are entry keys (href plus "/0.jpeg"), which match the keys stored in
                // the handle's entryMap.
                return ((PackPageSizes) PackBook.this.getOrCreate()).getPageSize(key);
            } catch (WrapException e) {
                throw e;
            } catch (ErrorCodeException e) {
                // Other error codes from creating the handle are rewrapped with the key, so
                // callers of readInfo only see WrapException.
                throw new WrapException(e.errorCode, key, e);
            }
        }

        @Override
        public void close() {
            // caches are released by PackBook.close()
        }

        @Override
        public InputStream openStream(String key) throws IOException {
            // Image bytes come from the book's own open, so the cache reads through this book
            // rather than from the file system.
            return PackBook.this.open(key);
        }
    };

    public PackBook() {
        cache.setMemoryCacheSize(20 * 1024);
    }

    @Override
    public void setDisplayMode(PageDisplayMode mode) {
        // collectEntries reads this field only while a handle is being built, so the new mode
        // takes effect through a handle created after this call.
        displayMode = mode;
        reset();
    }

    @Override
    public PackSource getPublication() {
        return getRendition();
    }

    @Override
    public Rendition2 getRendition() {
        // Only a successful load is kept; after a failure pack stays null and the next call tries
        // again.
        if (pack != null) {
            return pack;
        }
        String baseName = this.baseName;
        String packName = this.packName;
        // Missing names get defaults: with neither set the pack is "configuration" with
        // "configuration_pack.json". With baseName "book" and no packName it is "book_pack.json".
        // An explicit packName is kept as is.
        if (baseName == null) {
            baseName = "configuration";
            if (packName == null) {
                packName = baseName + "_pack.json";
            }
        } else if (packName == null) {
            packName = baseName + "_pack.json";
        }
        try {
            pack = new EpubPublication2(this, baseName, packName);
        } catch (IOException e) {
            // leave unset; callers get null
        }
        return pack;
    }

    @Override
    public void close() throws IOException {
        cache.clearCaches();
        cache.clearMemory();
    }

    @Override
    PageLayout createHandle() throws ErrorCodeException {
        Rendition2 rendition = getRendition();
        if (rendition == null) {
            // A pack that failed to load yields error 1010. An empty spine yields 1007, and a
            // spine with no shown entries yields 3002.
            throw new ErrorCodeException(1010);
        }
        final NavLink[] spine = rendition.getSpineItems();
        if (spine.length == 0) {
            throw new ErrorCodeException(1007);
        }
        return new PackPageSizes() {
            private final HashMap entryMap = new HashMap();
            private final ArrayList entries = new ArrayList();

            {
                // This runs in the anonymous class's initializer, so a failure here aborts
                // createHandle. Entries can be empty when every spine item is non-linear and the
                // mode is HIDDEN.
                collectEntries(spine);
                if (entries.isEmpty()) {
                    throw new ErrorCodeException(3002);
                }
            }

            @Override
            public List getPages() {
                // The spread list is rebuilt from entries on every call and then cut to the begin
                // and end page indexes.
                return buildPages().subList(getBeginPageIndex(), getEndPageIndex());
            }

            @Override
            protected ImageLoader getCache() {
                return PackBook.this.cache;
            }

            @Override
            public int getPageCount() {
                // This counts page entries, not the spreads or singles that buildPages produces.
                return entries.size();
            }

            // true when the pages run right to left
            @Override
            public boolean isSpread() {
                return rendition.getPageDirection() == PageDirection.RIGHT_TO_LEFT;
            }

            @Override
            Size getPageSize(String key) throws WrapException {
                // The map holds every spine item, including non-linear ones left out of entries,
                // so hidden pages still have sizes.
                PackPageEntry entry = (PackPageEntry) entryMap.get(key);
                if (entry == null) {
                    throw new WrapException(1010, key);
                }
                Object content = entry.getPage().getEntry().getContent();
                if (content instanceof ManifestParser.FileLinkInfo) {
                    List pages = ((ManifestParser.FileLinkInfo) content).getLinks().getLinks();
                    if (!pages.isEmpty()) {
                        // The first page's bounds give the size: bounds left 0, top 0, right 1200
                        // and bottom 1800 yield 1200 by 1800.
                        PageBounds rect = ((ManifestParser.Page) pages.get(0)).getSize();
                        return new Size(rect.right - rect.left, rect.bottom - rect.top);
                    }
                }
                // Content that is not a file-link record, or a record with no pages, has no known
                // size.
                throw new WrapException(1010, key);
            }

            // index is the spine position, so labels count hidden pages too.
            private PackPageEntry createEntry(NavLink link, final int index) {
                final NavEntry entry = link.getEntry();
                return new PackPageEntry() {
                    private final TextSource textSource = new IndexTextSource(index);
                    private final NavLink navLink = link;
                    private ImageMap imageMap;

                    @Override
                    public NavLink getPage() {
                        return navLink;
                    }

                    @Override
                    public TextSource getLabel() {
                        return textSource;
                    }

                    @Override
                    public ImageMap getImageMap() {
                        // A null result is not stored, so a map that could not be built is tried
                        // again on the next call.
                        if (imageMap != null) {
                            return imageMap;
                        }
                        imageMap = buildImageMap();
                        return imageMap;
                    }

                    @Override
                    public String getName() {
                        return entry.getHref();
                    }

                    @Override
                    public String getKey() {
                        // The key names the first image under the item's href and is the key used
                        // by entryMap and the cache.
                        return entry.getHref() + "/0.jpeg";
                    }

                    private ImageMap buildImageMap() {
                        Object content = entry.getContent();
                        if (!(content instanceof ManifestParser.FileLinkInfo)) {
                            return null;
                        }
                        Size pageSize;
                        Size imageSize;
                        // Any missing size leaves the page without an image map instead of failing
                        // the caller.
                        try {
                            pageSize = getPageSize(getKey());
                            imageSize = PackBook.this.cache.getInfo(getKey());
                            if (imageSize == null) {
                                return null;
                            }
                        } catch (WrapException e) {
                            return null;
                        }
                        // link rectangles are given in page units; scale them to the decoded image
                        float scale = ((float) imageSize.width) / pageSize.width;
                        ImageMap imageMap = new ImageMap();
                        Iterator<ManifestParser.Page> iterator =
                                ((ManifestParser.FileLinkInfo) content)
                                    .getLinks().getLinks().iterator();
                        // Links from all pages of the record are added, each scaled by the one
                        // factor taken from the first page's size.
                        while (iterator.hasNext()) {
                            ManifestParser.PageLink[] links = iterator.next().getContentLinks();
                            for (ManifestParser.PageLink link : links) {
                                if (link == null) continue;
                                try {
                                    URI uri = link.getUri();
                                    String href = uri.toASCIIString();
                                    // Absolute URIs become an Android Uri target, while relative
                                    // hrefs stay strings to be resolved against the book.
                                    ImageMap.MapArea area = uri.isAbsolute() ?
                                            new ImageMap.MapArea(Uri.parse(href)) :
                                            new ImageMap.MapArea(href);
                                    PageBounds rect = link.getRect();
                                    area.addRect(
                                            rect.left * scale,
                                            rect.top * scale,
                                            (rect.right - rect.left) * scale,
                                            (rect.bottom - rect.top) * scale);
                                    imageMap.addArea(area);
                                } catch (IllegalArgumentException e) {
                                    // skip links with an unusable target
                                }
                            }
                        }
                        return imageMap;
                    }
                };
            }

            private void collectEntries(NavLink[] spine) {
                // Duplicate keys keep the later spine item in the map, while both may still appear
                // in entries.
                for (int i = 0, end = spine.length; i < end; ++i) {
                    NavLink link = spine[i];
                    PageEntry entry = createEntry(link, i);
                    entryMap.put(entry.getKey(), entry);
                    // Linear items are always listed, and non-linear ones only when the mode is
                    // not HIDDEN.
                    if (link.isLinear() || displayMode != PageDisplayMode.HIDDEN) {
                        entries.add(entry);
                    }
                }
            }

            private ArrayList buildPages() {
                Manifest manifest = rendition.getManifest();
                // Without a manifest the book-wide lock is UNDEFINED, so AUTO pages then match
                // none of the single-page locks below.
                Rendition.OrientationLock lock = manifest == null ?
                        Rendition.OrientationLock.UNDEFINED : manifest.getSpread();
                ArrayList pages = new ArrayList();
                // left and right hold the halves of a spread still being filled. Each addSpread
                // call takes the running index and returns the one passed to the next addSpread or
                // addSingle call.
                PackPageEntry left = null, right = null;
                Iterator iterator = entries.iterator();
                int index = 0;
                while (iterator.hasNext()) {
                    PackPageEntry item = (PackPageEntry) iterator.next();
                    NavLink page = item.getPage();
                    Rendition.PageAlignment alignment = page.getRendition().getPageAlignment();
                    Rendition.OrientationLock pageLock = page.getRendition().getOrientationLock();
                    if (pageLock == Rendition.OrientationLock.AUTO) {
                        // an AUTO page follows the book-wide lock
                        pageLock = lock;
                    }
                    // Pages locked to NONE or PORTRAIT are always laid out alone, overriding their
                    // own alignment.
                    if (pageLock == Rendition.OrientationLock.NONE || pageLock == Rendition.OrientationLock.PORTRAIT) {
                        alignment = Rendition.PageAlignment.CENTER;
                    }
                    Alignment margin = getPageAlignment();
                    // Only DEFAULT pages follow the layout's page alignment; an alignment they set
                    // themselves wins.
                    if (alignment == Rendition.PageAlignment.DEFAULT && margin != null) {
                        switch (margin) {
                            case RIGHT:
                                alignment = Rendition.PageAlignment.RIGHT;
                                break;
                            case LEFT:
                                alignment = Rendition.PageAlignment.LEFT;
                                break;
                            case CENTER:
                                alignment = Rendition.PageAlignment.CENTER;
                                break;
                        }
                    }
                    switch (alignment) {
                        case DEFAULT:
                            // right-to-left books fill the right page first
                            if (isSpread()) {
                                if (left != null) {
                                    index = addSpread(pages, left, right, index);
                                    right = item;
                                    left = null;
                                } else if (right == null) {
                                    right = item;
                                } else {
                                    left = item;
                                }
                            } else {
                                if (right != null) {
                                    index = addSpread(pages, left, right, index);
                                    left = item;
                                    right = null;
                                } else if (left == null) {
                                    left = item;
                                } else {
                                    right = item;
                                }
                            }
                            // Filling a half only records the page; the spread is emitted when the
                            // next page needs a slot, or after the loop.
                            continue;
                        case LEFT:
                            // A LEFT page in right-to-left order closes the spread with any
                            // pending right page. In left-to-right order it flushes the pending
                            // pages and opens a new spread.
                            if (isSpread()) {
                                index = addSpread(pages, item, right, index);
                                right = null;
                            } else {
                                index = addSpread(pages, left, right, index);
                                right = null;
                                left = item;
                            }
                            continue;
                        case RIGHT:
                            // In right-to-left order a RIGHT page starts a new spread, so any
                            // pending right page is emitted alone first. In left-to-right order it
                            // closes the spread with the pending left page.
                            if (isSpread()) {
                                index = addSpread(pages, null, right, index);
                                right = item;
                            } else {
                                index = addSpread(pages, left, item, index);
                                left = null;
                            }
                            continue;
                        case CENTER:
                            // A centred page first flushes whatever is pending, so it never shares
                            // a spread.
                            index = addSpread(pages, left, right, index);
                            left = right = null;
                            index = addSingle(pages, item, index,
                                    toScrollDirection(page),
                                    toOrientation(page));
                            continue;
                    }
                }
                // Pages still pending when the loop ends form the final spread.
                addSpread(pages, left, right, index);
                return pages;
            }

            private Orientation toOrientation(NavLink link) {
                // Viewport values other than LANDSCAPE and PORTRAIT map to BOTH.
                switch (link.getRendition().getViewportOrientation()) {
                    case LANDSCAPE:
                        return Orientation.LANDSCAPE;
                    case PORTRAIT:
                        return Orientation.PORTRAIT;
                    case BOTH:
                    default:
                        return Orientation.BOTH;
                }
            }

            private ScrollDirection toScrollDirection(NavLink link) {
                // Scroll axes other than HORIZONTAL, VERTICAL and BOTH map to NONE.
                switch (link.getRendition().getScrollAxis()) {
                    case HORIZONTAL:
                        return ScrollDirection.HORIZONTAL;
                    case VERTICAL:
                        return ScrollDirection.VERTICAL;
                    case BOTH:
                        return ScrollDirection.BOTH;
                    case NONE:
                    default:
                        return ScrollDirection.NONE;
                }
            }
        };
    }
}
