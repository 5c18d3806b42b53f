/*
 * Lazily reads a publication's package document and exposes its spine, manifest items, metadata,
 * table of contents and navigation groups. The root file path given to the constructor becomes the
 * base URI, and each manifest href is resolved against it and reduced to a plain relative path, or
 * to null when that is impossible. ensureLoaded parses the package document once on first use, and
 * most getters go through it. load then parses the NCX named by the spine's toc item, while
 * getCollections reparses the navigation document on each call. Small immutable inner classes
 * carry spine entries, manifest entries, links and link groups back to callers.
 */
package epub;

import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import epub.NavSorter.SortableNavItem;
import epub.OpfParser.ManifestItem;
import epub.OpfParser.SpineItem;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class PublicationLoader implements Rendition2 {
	/**
	 * Set on the first ensureLoaded call even if opening fails, so the package document is read at
	 * most once.
	 */
	private boolean loaded = false;
	protected ResourceLoader resources;
	protected OpfParser opf;
	/**
	 * Stays null until load parses the NCX successfully; load treats a non-null value as already
	 * done.
	 */
	protected NavSorter ncx;
	private URI packageUri;
	/**
	 * Relative root file path with no query or fragment; manifest hrefs resolve against it.
	 */
	private final URI baseUri;
	
	/**
	 * Rejects a root path that is not plain relative, such as "/a.opf" or "a.opf#x", as a
	 * FileNotFoundException whose cause is the syntax error; nothing is read here.
	 */
	PublicationLoader(ResourceLoader resources, String rootUri) throws FileNotFoundException {
		super();
		this.resources = resources;
		try {
			this.baseUri = parseRootUri(rootUri);
		} catch (URISyntaxException ex) {
			FileNotFoundException fnf = new FileNotFoundException();
			fnf.initCause(ex);
			throw fnf;
		}
	}

	private String hrefPath(ManifestItem item) {
		return pathOf(resolveHref(item));
	}

	/**
	 * Returns null when the href is not valid URI syntax. Example: base "OEBPS/content.opf" and
	 * href "text/ch1.xhtml" resolve to "OEBPS/text/ch1.xhtml".
	 */
	private URI resolveHref(ManifestItem item) {
		URI ref;
		try {
			ref = new URI(item.getHref());
		} catch (URISyntaxException ex) {
			return null;
		}
		
		return baseUri.resolve(ref);
	}

	/**
	 * True only with no scheme, no authority and a path not starting with "/", so null, "//host/a"
	 * and "/a" all give false.
	 */
	private static boolean isRelativePath(final URI uri) {
		if (uri != null && !uri.isAbsolute()) {
			if (uri.getRawAuthority() != null) {
				return false;
			}
			final String rp = uri.getRawPath();
			if (rp == null) {
				return false;
			}
			return !rp.startsWith("/");
		}
		return false;
	}

	/**
	 * Adds to isRelativePath the rule that neither query nor fragment is present, so
	 * "ch1.xhtml#s1" is not plain.
	 */
	private static boolean isPlainPath(final URI uri) {
		boolean isRelative = isRelativePath(uri);
		if (!isRelative) {
			return false;
		}
		
		String part = uri.getRawQuery();
		if (part != null) {
			return false;
		}
		
		part = uri.getRawFragment();
		if (part != null) {
			return false;
		}
		
		return true;
	}

	/**
	 * Null or empty input gives the shared empty list; otherwise a read-only wrapper over a
	 * snapshot copy, so later changes to the source list don't show.
	 */
	public static List unmodifiableCopy(List list) {
		if (list == null || list.isEmpty()) {
			return Collections.emptyList();
		}
		
		return Collections.unmodifiableList(new ArrayList(list));
	}

	/**
	 * Decoded path of a plain relative URI, else null; null input also gives null.
	 */
	private static String pathOf(URI uri) {
		if (isPlainPath(uri)) {
			return uri.getPath();
		}
		
		return null;
	}

	private static URI parseRootUri(String rootFileName) throws URISyntaxException {
		URI uri = new URI(rootFileName);
		if (!isPlainPath(uri)) {
			throw new URISyntaxException(rootFileName, "Root file path must be a relative path");
		}
		return uri;
	}

	@Override
	public ScrollDirection getDirection() {
		if (!ensureLoaded()) {
			return null;
		}
		
		return opf.getScrollDirection();
	}

	@Override
	public Manifest getManifest() {
		if (!ensureLoaded()) {
			return null;
		}
		
		return opf;
	}

	@Override
	public NavLink[] getSpineItems() {
		if (!ensureLoaded()) {
			return new NavLink[0];
		}
		
		List<SpineItem> items = opf.getValidSpineItems();
		NavLink[] entries = new NavLink[items.size()];
		int index = 0;
		for (SpineItem item : items) {
			// mi is dereferenced below, so every valid spine item must map to a manifest item; its
			// resolved path may still be null.
			ManifestItem mi = opf.findItem(item);
			// spine positions are even numbers starting at 2
			entries[index] = new SpineEntryImpl(
					item.getId(),
					item.getItemId(),
					hrefPath(mi),
					mi.getMediaType(),
					item.getSettings(),
					(index + 1) * 2,
					item.isLinear(),
					item.getInsertItem()
					);
			index++;
		}
		return entries;
	}

	@Override
	public List findLinks(String uriString) {
		if (!ensureLoaded()) {
			return new ArrayList();
		}
		return opf.getMetaValues(uriString);
	}

	@Override
	public ResourceRef[] getResources() {
		// load fills ncx on demand; a missing toc item or an unreadable NCX leaves it null and
		// yields an empty array.
		load();
		if (ncx != null) {
			SortableNavItem[] items = ncx.sortedItems();
			ResourceRef[] copy = new ResourceRef[items.length];
			// Copies into a new array on each call, so changes to the returned array don't reach
			// the one sortedItems gave.
			System.arraycopy(items, 0, copy, 0, items.length);
			return copy;
		} else {
			return new ResourceRef[0];
		}
	}

	@Override
	public PageDirection getPageDirection() {
		if (!ensureLoaded()) {
			return null;
		}
		return opf.getPageProgression();
	}

	@Override
	public ResourceIndex findGroup(String className) {
		// Reparses the navigation document; the first group with an exact name match wins, and
		// null means no match.
		ResourceIndex[] collections = getCollections();
		
		for (ResourceIndex collection : collections) {
			String[] names = collection.getNames();
			for (int i = 0; i < names.length; i++) {
				if (names[i].contentEquals(className)) {
					return collection;
				}
			}
		}
		return null;
	}
	
	@Override
	public ResourceItem[] getImages() {
		// Items of the group named "toc", or an empty array when the navigation document lacks one
		// or can't be read.
		ResourceIndex collection = findGroup("toc");
		
		if (collection == null) {
			return new ResourceItem[0];
		}
		
		return collection.getItems();
	}

	@Override
	public String getIdentifier() {
		// Path of the navigation document; null when there is none or its href is not a plain
		// relative path.
		return pathOf(getPackageUri());
	}
	
	public ResourceIndex[] getCollections() {
		// The resolved navigation document URI also serves as the base for links inside that
		// document.
		URI base = getPackageUri();
		String target = pathOf(base);
		if (target != null) {
			try (InputStream input = resources.open(target)) {
				List<CollectionImpl> documents = new NavParser().parse(new BaseUriResolver(base), new InputSource(input));
				ResourceIndex[] collections = new ResourceIndex[documents.size()];
				documents.toArray(collections);
				return collections;
			} catch (IOException | SAXException ex) {
				// an unreadable navigation document yields no groups
			}
		}
		
		return new ResourceIndex[0];
	}

	/**
	 * Wraps each manifest item the iterator yields for id with its resolved path and raw href;
	 * empty when loading fails.
	 */
	public NavEntry[] getItemsFor(String id) {
		if (!ensureLoaded()) {
			return new NavEntry[0];
		}
		
		Iterator<ManifestItem> iterator = opf.manifestIterator(id);
		List<ManifestItemImpl> items = new ArrayList<ManifestItemImpl>();
		while (iterator.hasNext()) {
			ManifestItem item = iterator.next();
			items.add(
					new ManifestItemImpl(
						item.getId(),
						hrefPath(item),
						item.getHref(),
						item.getMediaType()
					));
		}
		
		return items.toArray(new NavEntry[0]);
	}

	public URI getPackageUri() {
		if (!ensureLoaded()) {
			return null;
		}
		
		ManifestItem navItem = opf.getNavItem();
		if (navItem != null) {
			return resolveHref(navItem);
		}
		
		return null;
	}

	/**
	 * Order matters: the package document must be loaded before its toc item can be looked up. A
	 * null ncx after a failed parse means later calls try again.
	 */
	protected void load() {
		if (ncx != null) {
			return;
		}

		if (!ensureLoaded()) {
			return;
		}
		
		SpineItem navTag = opf.getTocItem();
		if (navTag == null) {
			return;
		}
		ManifestItem navItem = opf.getManifestItem(navTag);
		if (navItem == null) {
			return;
		}

		URI navFile = resolveHref(navItem);
		// Recorded before the null check, so after this runs packageUri holds the NCX location or
		// null.
		packageUri = navFile;
		if (navFile == null) {
			return;
		}
		
		try (InputStream input = resources.open(navFile.getPath())) {
			BaseUriResolver resolver = new BaseUriResolver(packageUri);
			NcxParser ncxParser = new NcxParser(resolver);
			ncx = ncxParser.parse(new InputSource(input));
		} catch (IOException | SAXException ex) {
			// an unreadable NCX leaves the resources empty
		}
	}

	
	/**
	 * Opens the root file by its base path; ensureLoaded reads the package document through this.
	 */
	protected InputStream openStream() throws IOException {
		return resources.open(baseUri.getPath());
	}

	protected boolean ensureLoaded() {
		if (!loaded) {
			loaded = true;
			try {
				// A null stream or an IOException leaves opf null, and because loaded is already
				// true the read is not retried.
				InputStream in = openStream();
				if (in != null) {
					opf = new OpfParser(in);
				}
			} catch (IOException ie) {
			}
		}
		
		return opf != null;
	}

	/**
	 * Immutable spine entry whose manifest entries are looked up lazily through the enclosing
	 * loader.
	 */
	protected class SpineEntryImpl implements NavLink {
		private final boolean linear;
		private final int position;
		private final String itemId;
		private final String id;
		private final String type;
		private final String href;
		private final Rendition rendition;
		private final VersionTag insertItem;
		
		SpineEntryImpl(String id,
				String itemId,
				String href,
				String type,
				Rendition rendition,
				int position,
				boolean linear,
				VersionTag insertItem) {
			this.id = id;
			this.href = href;
			this.type = type;
			this.rendition = rendition;
			this.position = position;
			this.itemId = itemId;
			this.linear = linear;
			this.insertItem = insertItem;
		}

		@Override
		public Rendition getRendition() {
			return rendition;
		}

		@Override
		public NavEntry getEntry() {
			// Finds the entry whose id equals this spine entry's id, falling back to the first
			// entry listed for itemId.
			NavEntry[] items = getItems();
			for (NavEntry item : items) {
				if (item.getId().equals(id)) {
					return item;
				}
			}
			
			return items[0];
		}

		@Override
		public int getPosition() {
			return position;
		}

		@Override
		public boolean isLinear() {
			return linear;
		}

		public NavEntry[] getItems() {
			return getItemsFor(itemId);
		}
	}

	private static final class BaseUriResolver implements UriResolver {
		private final URI baseUri;
		
		BaseUriResolver(URI baseUri) {
			if (baseUri == null) {
				throw new NullPointerException();
			}
			
			this.baseUri = baseUri;
		}

		@Override
		public URI resolve(String link, String baseHref) {
			URI uri;
			try {
				uri = new URI(link);
			} catch (URISyntaxException ex) {
				return null;
			}

			
			// A null raw path, as in an opaque link like "mailto:a", or a non-empty path resolves
			// against the base.
			String part = uri.getRawPath();
			if (part == null || !part.isEmpty()) {
				return baseUri.resolve(uri);
			}

			part = uri.getScheme();
			if (part != null) {
				return baseUri.resolve(uri);
			}
			
			part = uri.getRawAuthority();
			if (part != null) {
				return baseUri.resolve(uri);
			}
			
			part = uri.getRawQuery();
			if (part != null) {
				return baseUri.resolve(uri);
			}
			
			part = uri.getRawFragment();
			if (part != null) {
				return baseUri.resolve(uri);
			}
			
			// A wholly empty link, "", refers to the base document itself and returns it
			// unchanged.
			return baseUri;
			
		}
	}

	/**
	 * getHref returns the resolved path, which may be null, rather than the raw href; content is
	 * always null.
	 */
	private static class ManifestItemImpl implements NavEntry {
		private final String id;
		private final String href;
		private final String rawHref;
		private final String mediaType;
		
		ManifestItemImpl(String id, String navUri, String rawHref, String mediaType) {
			this.id = id;
			this.href = navUri;
			this.rawHref = rawHref;
			this.mediaType = mediaType;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public Object getContent() {
			return null;
		}

		@Override
		public String getHref() {
			return href;
		}
	}

	public static class LinkImpl implements ResourceItem {
		private final boolean open;
		private final Uri uri;
		private final int level;
		private final List children;
		private final String label;
		
		/**
		 * Label must be non-null and level non-negative. The URI is converted to an Android Uri
		 * through its ASCII form, and children are snapshotted read-only.
		 */
		LinkImpl(String label, URI uri, int level, List children, boolean open) {
			if (label == null) {
				throw new NullPointerException();
			}
			
			if (level < 0) {
				throw new IllegalArgumentException();
			}

			this.label = label;
			this.uri = uri != null? Uri.parse(uri.toASCIIString()) : null;
			this.level = level;
			this.children = unmodifiableCopy(children);
			this.open = open;
		}

		@Override
		public Uri getUri() {
			return uri;
		}

		@Override
		public int getIndex() {
			return level;
		}

		/**
		 * Hands back the label text, not the URI.
		 */
		@Override
		public String getHref() {
			return label;
		}
		
	}
	
	public static final class CollectionImpl implements ResourceIndex {
		private final List names;
		private final List links;
		private final String name;
		
		/**
		 * Both lists are snapshotted read-only; getNames and getItems build a new array on each
		 * call.
		 */
		CollectionImpl(String className, List children, List rolesList) {
			name = className;
			links = unmodifiableCopy(children);
			names = unmodifiableCopy(rolesList);
		}

		@Override
		public String[] getNames() {
			String[] array = new String[names.size()];
			names.toArray(array);
			return array;
		}

		@Override
		public ResourceItem[] getItems() {
			ResourceItem[] array = new ResourceItem[links.size()];
			links.toArray(array);
			return array;
		}
	}
}
