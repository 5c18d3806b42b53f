/*
 * Parses an EPUB package document in one SAX pass and keeps what it finds: metadata text, manifest
 * items, spine entries and per-item rendering settings. The constructor adds a chain of small
 * handlers to a CompositeHandler, which passes every SAX event to each of them in the order they
 * were added. Each handler filters for its own elements and writes into this object's fields.
 * Order in the document matters: the package element's prefix declarations, the manifest and the
 * package-level meta must come before the spine. Each itemref is turned into a Rendition at once,
 * using the namespace map, the manifest and those metadata fields.
 */
package epub;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import util001.framework.init.InitStrings;

public class OpfParser implements Manifest {
	/**
	 * Maps a prefix to its namespace URI. It is seeded in the constructor and extended or
	 * overridden by the package element's prefix declarations, and every property expansion
	 * depends on it.
	 */
	private final Map namespaces = new HashMap();
	/**
	 * Manifest items by id; a later item with the same id replaces the earlier one.
	 */
	private final Map manifest = new HashMap();
	/**
	 * SpineItem entries in document order, including ones whose idref reaches no document item;
	 * getValidSpineItems filters those out.
	 */
	private final List spineItems = new ArrayList();

	/**
	 * Vendor meta values keyed by property local name with the prefix dropped, each list in
	 * document order; filled by MetaListHandler.
	 */
	final Map metaValues = new HashMap();
	private Date publicationDate;
	/**
	 * These stay empty arrays until endDocument, when the collected texts replace them. toArray on
	 * a zero-length array allocates one of the right size, or returns this same empty array when
	 * nothing was found.
	 */
	private String[] titles = new String[0];
	private String[] creators = new String[0];
	private String[] languages = new String[0];

	private String descriptionText = null;
	/**
	 * Text of the guide-version meta, written by GuideVersionHandler; if several match, the last
	 * one wins.
	 */
	String guideVersion = null;

	private SpineItem tocItem = null;
	private ManifestItem navItem = null;
	private ManifestItem metadataItem = null;
	private String coverImageHref = null;

	private PageDirection pageProgression = null;
	
	/**
	 * Package-level rendering values, written by the meta handler classes in this package, so they
	 * are not private. The resolveX methods fall back to them when an itemref has no property of
	 * its own.
	 */
	Rendition.Orientation renditionOrientation = Rendition.Orientation.UNDEFINED;
	Rendition.LayoutType renditionLayout = Rendition.LayoutType.UNDEFINED;
	Rendition.OrientationLock renditionSpread = Rendition.OrientationLock.UNDEFINED;
	Rendition.ScrollAxis scrollMode = Rendition.ScrollAxis.UNDEFINED;
	Rendition.ViewportOrientation orientationLock = Rendition.ViewportOrientation.UNDEFINED;
	private Rendition.Orientation defaultProgression = Rendition.Orientation.UNDEFINED;
	private Rendition.SpreadMode spreadMode = Rendition.SpreadMode.AUTO;
	private boolean fixedLayoutFlag = false;
	
	private boolean skipLayout = false;
	private String viewportContent = null;
	private ScrollDirection scrollDirection = null;

	/**
	 * Walks the fallback chain from idref, yielding each manifest item at most once; a missing,
	 * unknown or already visited fallback id ends the walk. Example: a falls back to b and b to a.
	 * The first call returns a and moves to b; the second returns b, finds a already visited and
	 * stops.
	 */
	private class ManifestIterator implements Iterator {
		private final Set visited = new HashSet();
		private ManifestItem current;
		private boolean currentVisited;

		private ManifestIterator(String idref) {
			visited.add(idref);
			currentVisited = false;
			// An unknown idref leaves current null, so hasNext is false from the start.
			current = (ManifestItem)manifest.get(idref);
		}

		public ManifestItem nextItem() {
			if (current == null) {
				return null;
			} else {
				ManifestItem found = current;
				String id = found.fallback;

				// Checked before moving on, so a fallback pointing back to any earlier item ends
				// the walk right after the current one.
				currentVisited = visited.contains(id);

				if (id == null) {
					current = null;
				} else {
					if (currentVisited) {
						current = null;
					} else {
						current = (ManifestItem)manifest.get(id);
						visited.add(id);
					}
				}

				return found;
			}
		}

		public boolean hasNext() {
			return current != null;
		}

		public Object next() {
			return nextItem();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Captures the text of a meta element only when its property attribute expands to exactly
	 * expectedValue, a full namespace URI followed by a local name. Example: rendition:layout
	 * expands to the rendition namespace followed by layout. A prefix not in the namespace map
	 * expands to null and the element is ignored. Subclasses outside this file create it with
	 * outer.super so that it binds to their OpfParser.
	 */
	abstract class NamespacedMetaHandler extends TextElementHandler {
		private final String expectedValue;

		NamespacedMetaHandler(String expectedValue) {
			super("meta");

			this.expectedValue = expectedValue;
		}

		public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
			String property = attributes.getValue("property");
			if (property == null) {
				return;
			} else {
				String expanded = expandProperty(property);
				if (expanded == null) {
					return;
				} else {
					boolean candidate = expanded.contentEquals(expectedValue);
					if (candidate) {
						super.startElement(namespaceURI, localName, qName, attributes);
					}
				}
			}
		}
	}

	/**
	 * Handles the name/content meta form. On a meta start tag whose name attribute equals
	 * metaName, it keeps the content attribute; on the next meta end tag it passes that value to
	 * onValue. A matching meta without a content attribute produces nothing.
	 */
	private abstract static class MetaContentHandler extends DefaultHandler {
		private final String metaName;
		private String content;

		MetaContentHandler(String metaName) {
			this.metaName = metaName;
		}

		protected abstract void onValue(String content);

		public void endElement(String namespaceURI, String localName, String qName) {
			boolean candidate = "meta".equals(localName);
			if (candidate) {
				String content = this.content;
				if (content == null) {
					return;
				} else {
					onValue(content);
					// Cleared so that a following meta end tag does not report the same value
					// again.
					this.content = null;
				}
			}
		}

		public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
			boolean candidate = "meta".equals(localName);
			if (candidate) {
				String name = attributes.getValue("name");

				candidate = metaName.equals(name);
				if (candidate) {
					content = attributes.getValue("content");
				}
			}
		}

	}

	/**
	 * Captures meta text only for properties in the two vendor layout and media namespaces, and
	 * hands it to storeMeta under the property's local name. Example: with a prefix x mapped to
	 * the layout namespace, property x:scroll is stored under the key scroll.
	 */
	abstract class MetaValueHandler extends TextElementHandler {
		String pendingProperty = null;

		MetaValueHandler() {
			super("meta");
		}

		protected abstract void storeMeta(String name, String value);

		@Override
		protected void onText(String text) {
			String property = pendingProperty;
			if (property == null) {
			} else {
				storeMeta(property, text);
				// Reset so that the next meta's text is stored under its own property.
				pendingProperty = null;
			}
		}

		public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
			String property = attributes.getValue("property");
			if (property == null) {
			} else {
				// Recorded before the namespace check, but capture only starts for the two
				// accepted namespaces, so onText runs only for those.
				pendingProperty = localNameOf(property);
				String namespace = namespaceOf(property);
				if (namespace == null) {
				} else {
					boolean candidate = namespace.contentEquals("http://www.access-company.com/2012/layout#");
					if (candidate) {
						super.startElement(namespaceURI, localName, qName, attributes);
					} else {
						candidate = namespace.contentEquals("http://www.access-company.com/2014/media#");
						if (candidate) {
							super.startElement(namespaceURI, localName, qName, attributes);
						}
					}
				}
			}
		}
	}

	/**
	 * Immutable record of one manifest item; fallback may be null and is read directly by
	 * ManifestIterator.
	 */
	public static class ManifestItem {
		private final String id;
		private final String mediaType;
		private final String href;
		private final String fallback;

		public ManifestItem(String id, String mediaType, String href, String fallback) {
			this.id = id;
			this.mediaType = mediaType;
			this.href = href;
			this.fallback = fallback;
		}

		public String getHref() {
			return href;
		}

		public String getId() {
			return id;
		}

		public String getMediaType() {
			return mediaType;
		}
	}

	/**
	 * Passes each SAX event to every added handler in insertion order and does no filtering of its
	 * own, so each handler must check element names itself. A SAXException from one handler stops
	 * the remaining handlers for that event.
	 */
	private static class CompositeHandler extends DefaultHandler {
		List handlers = new ArrayList();

		private CompositeHandler() {
		}

		private void addHandler(DefaultHandler handler) {
			handlers.add(handler);
		}

		// 外部エンティティ・DTD は読み込まない
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
			Iterator i = handlers.iterator();
			while (true) {
				boolean candidate = i.hasNext();
				if (!candidate) {
					return;
				} else {
					DefaultHandler handler = (DefaultHandler)i.next();
					handler.characters(ch, start, length);
				}
			}
		}

		public void endDocument() throws SAXException {
			Iterator i = handlers.iterator();
			while (true) {
				boolean candidate = i.hasNext();
				if (!candidate) {
					return;
				} else {
					DefaultHandler handler = (DefaultHandler)i.next();
					handler.endDocument();
				}
			}
		}

		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			Iterator i = handlers.iterator();
			while (true) {
				boolean candidate = i.hasNext();
				if (!candidate) {
					return;
				} else {
					DefaultHandler handler = (DefaultHandler)i.next();
					handler.endElement(namespaceURI, localName, qName);
				}
			}
		}

		public void startDocument() throws SAXException {
			Iterator i = handlers.iterator();
			while (true) {
				boolean candidate = i.hasNext();
				if (!candidate) {
					return;
				} else {
					DefaultHandler handler = (DefaultHandler)i.next();
					handler.startDocument();
				}
			}
		}

		public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
			Iterator i = handlers.iterator();
			while (true) {
				boolean candidate = i.hasNext();
				if (!candidate) {
					return;
				} else {
					DefaultHandler handler = (DefaultHandler)i.next();
					handler.startElement(namespaceURI, localName, qName, attributes);
				}
			}
		}
	}

	/**
	 * One itemref of the spine. getItemId returns idref, which lookups such as findItem resolve
	 * through the manifest; id is the itemref's own optional id.
	 */
	public static class SpineItem implements Manifest.Item {
		private final String id;
		private final String idref;
		private final VersionTag insertItem;
		private final boolean linear;
		private final Rendition settings;

		/**
		 * Used for the toc entry: not linear, with no insert item and the default settings.
		 */
		public SpineItem(String id, String idref) {
			this(id, idref, false);
		}

		public SpineItem(String id, String idref, boolean linear) {
			this(id, idref, null, linear, Rendition.DEFAULT_INSTANCE);
		}

		public SpineItem(String id, String idref, VersionTag insertItem, boolean linear, Rendition settings) {
			this.id = id;
			this.idref = idref;
			this.insertItem = insertItem;
			this.linear = linear;
			this.settings = settings;
		}

		@Override
		public String getItemId() {
			return idref;
		}

		public VersionTag getInsertItem() {
			return insertItem;
		}

		public String getId() {
			return id;
		}

		public boolean isLinear() {
			return linear;
		}

		public Rendition getSettings() {
			return settings;
		}
	}

	/**
	 * Fills the default prefix map, then parses the stream and closes it in the finally block; a
	 * null stream throws NullPointerException before any parsing starts. A
	 * ParserConfigurationException becomes an Error, while a SAXException from creating the parser
	 * leaves every field at its initial value.
	 */
	public OpfParser(InputStream opf) throws IOException {
		namespaces.put("dcterms", "http://purl.org/dc/terms/");
		namespaces.put("epubsc", "http://idpf.org/epub/vocab/sc/#");
		namespaces.put("marc", "http://id.loc.gov/vocabulary/");
		namespaces.put("media", "http://www.idpf.org/epub/vocab/overlays/#");
		namespaces.put("onix", "http://www.editeur.org/ONIX/book/codelists/current.html#");
		namespaces.put("rendition", "http://www.idpf.org/vocab/rendition/#");
		namespaces.put("schema", "http://schema.org/");
		namespaces.put("xsd", "http://www.w3.org/2001/XMLSchema#");
		namespaces.put("access", "http://www.access-company.com/2012/layout#");

		if (opf == null) {
			throw new NullPointerException();
		} else {
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// Namespace awareness makes SAX supply localName, which every handler here matches
				// on.
				factory.setNamespaceAware(true);
				SAXParser parser = factory.newSAXParser();
				CompositeHandler handler = new CompositeHandler();
				// Registered first so that the package element's prefix declarations enter the
				// namespace map before any later meta or itemref property is expanded. It reads
				// the attribute named by InitStrings.initValue14.
				handler.addHandler(new DefaultHandler() {
					public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
						boolean candidate = "package".equals(localName);
						if (candidate) {
							String prefixes = attributes.getValue(InitStrings.initValue14);
							parsePrefixes(prefixes);
						}
					}
				});
				// Every title text is collected; the array is built at endDocument, which also
				// runs after a parse error.
				handler.addHandler(new TextElementHandler("title") {
					private final List values = new ArrayList();

					@Override
					protected void onText(String text) {
						values.add(text);
					}

					public void endDocument() {
						titles = (String[])values.toArray(titles);
					}
				});
				handler.addHandler(new TextElementHandler("creator") {
					private final List values = new ArrayList();

					@Override
					protected void onText(String text) {
						values.add(text);
					}

					public void endDocument() {
						creators = (String[])values.toArray(creators);
					}
				});
				// markDone keeps only the first date element. Later ones no longer start a
				// capture, even when this one failed to parse and left publicationDate null.
				handler.addHandler(new TextElementHandler("date") {
					@Override
					protected void onText(String text) {
						publicationDate = parseDate(text);
						markDone();
					}
				});
				handler.addHandler(new TextElementHandler("language") {
					private final List values = new ArrayList();

					@Override
					protected void onText(String text) {
						values.add(text);
					}

					public void endDocument() {
						languages = (String[])values.toArray(languages);
					}
				});
				// Only a description whose id attribute equals the fixed guide id is captured; if
				// several match, the last one's text remains.
				handler.addHandler(new TextElementHandler("description") {
					@Override
					protected void onText(String text) {
						descriptionText = text;
					}

					public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
						String id = attributes.getValue("id");
						if (id == null) {
						} else {
							boolean candidate = "ebpaj-guide".equals(id);
							if (candidate) {
								super.startElement(namespaceURI, localName, qName, attributes);
							}
						}
					}
				});
				// Each of these captures one meta by its full expanded property and sets the
				// matching package-level field of this parser. A later meta with the same property
				// overwrites an earlier one.
				handler.addHandler(new LayoutPropertyHandler(this, "http://www.idpf.org/vocab/rendition/#layout"));
				handler.addHandler(new SpreadPropertyHandler(this, "http://www.idpf.org/vocab/rendition/#spread"));
				handler.addHandler(new GuideVersionHandler(this, "http://www.ebpaj.jp/guide-version"));
				handler.addHandler(new ScrollPropertyHandler(this, "http://www.access-company.com/2012/layout#scroll"));
				handler.addHandler(new OrientationPropertyHandler(this, "http://www.access-company.com/2012/layout#orientation"));
				handler.addHandler(new RenditionOrientationHandler(this, "http://www.idpf.org/vocab/rendition/#orientation"));
				// Only the value ttb sets a direction; any other value, or no such meta, leaves
				// scrollDirection null.
				handler.addHandler(new MetaContentHandler("scroll-direction") {
					@Override
					protected void onValue(String content) {
						if ("ttb".equals(content)) {
							scrollDirection = ScrollDirection.TOP_TO_BOTTOM;
						}
					}
				});
				handler.addHandler(new MetaListHandler(this));
				// Records a manifest item only when id, media-type and href are all present. The
				// nav property is checked before the metadata property, so an item carrying both
				// becomes only navItem. cover-image is checked separately, and for each flag the
				// last flagged item wins.
				handler.addHandler(new DefaultHandler() {
					public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
						boolean candidate = "item".equals(localName);
						if (!candidate) {
						} else {
							String id = attributes.getValue("id");
							String mediaType = attributes.getValue("media-type");
							String href = attributes.getValue("href");
							String fallback = attributes.getValue("fallback");
							if (id == null) {
							} else {
								boolean valid;

								if (mediaType == null) {
									valid = false;
								} else {
									valid = true;
								}

								if (href == null) {
									valid = false;
								}

								if (valid) {
									ManifestItem item = new ManifestItem(id, mediaType, href, fallback);
									manifest.put(id, item);

									String properties = attributes.getValue("properties");
									if (hasProperty("http://idpf.org/epub/vocab/package/#nav", properties)) {
										navItem = item;
									} else {
										if (hasProperty("http://www.access-company.com/2012/layout#metadata", properties)) {
											metadataItem = item;
										}
									}

									if (hasProperty("http://idpf.org/epub/vocab/package/#cover-image", properties)) {
										coverImageHref = item.href;
									}
								}
							}
						}
					}
				});
				// Builds one SpineItem for each itemref that has an idref and resolves its
				// settings immediately. The manifest and the package-level meta must therefore
				// already have been read.
				handler.addHandler(new DefaultHandler() {
					public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
						boolean candidate = "itemref".equals(localName);
						if (!candidate) {
						} else {
							String id = attributes.getValue("id");
							String idref = attributes.getValue("idref");
							String linear = attributes.getValue("linear");
							String properties = attributes.getValue("properties");
							boolean isLinear;
							String viewportContent = OpfParser.this.viewportContent;
							Rendition settings;

							// linear defaults to true when absent; any present value other than
							// exactly yes, such as no or YES, gives false.
							if (linear == null) {
								isLinear = true;
							} else {
								isLinear = "yes".equals(linear);
							}

							if (idref == null) {
							} else {
								ViewportConfig viewportConfig;

								// With no viewport text there is no ViewportConfig, so
								// resolveSettings cannot choose the layout from a size.
								if (viewportContent == null) {
									viewportConfig = null;
								} else {
									viewportConfig = ViewportConfig.parse(viewportContent);
								}

								VersionTag insertItem = null;

								// The insert-item property tags the entry with a VersionTag built
								// from its idref.
								candidate = hasInsertItem(properties);
								if (candidate) {
									insertItem = new VersionTag(idref);
								}

								// The document item is found through the fallback chain and is
								// null when no item in the chain has a document type.
								ManifestItem documentItem = findDocumentItem(idref);
								settings = resolveSettings(properties, documentItem, viewportConfig);

								SpineItem item = new SpineItem(id, idref, insertItem, isLinear, settings);
								OpfParser.this.spineItems.add(item);
							}
						}
					}
				});
				// Reads the spine element's toc and page-progression-direction attributes.
				handler.addHandler(new DefaultHandler() {
					private PageDirection parseDirection(String value) {
						PageDirection direction;
						boolean candidate = "ltr".equals(value);
						if (candidate) {
							direction = PageDirection.LEFT_TO_RIGHT;
						} else {
							candidate = "rtl".equals(value);
							if (!candidate) {
								direction = null;
							} else {
								direction = PageDirection.RIGHT_TO_LEFT;
							}
						}

						return direction;
					}

					public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
						boolean candidate = "spine".equals(localName);
						if (candidate) {
							String toc = attributes.getValue("toc");
							if (toc == null) {
							} else {
								// The toc entry keeps only the idref and is not added to
								// spineItems.
								tocItem = new SpineItem(null, toc);
							}

							String pageDirection = attributes.getValue("page-progression-direction");
							if (pageDirection == null) {
							} else {
								// Any value other than ltr or rtl, for example default, stores
								// null.
								pageProgression = parseDirection(pageDirection);
							}
						}
					}
				});
				try {
					parser.parse(opf, handler);
				} catch (SAXException e) {
					// Keep the values collected before parsing stopped.
					handler.endDocument();
				}
			} catch (ParserConfigurationException e) {
				throw new Error(e);
			} catch (SAXException e) {
			} finally {
				opf.close();
			}
		}
	}

	/**
	 * Returns the values stored under a local property name in document order, or null when none
	 * was seen.
	 */
	public List getMetaValues(String property) {
		return (List)metaValues.get(property);
	}

	/**
	 * Combines the itemref's own properties with the fallbacks chosen by resolveSettings. Each
	 * resolveX method tries the itemref property first, then the package-level field, then the
	 * given fallback. spreadMode and the package-level renditionLayout are also passed through
	 * unchanged.
	 */
	private Rendition createSettings(String properties, ViewportConfig viewport, Rendition.LayoutType layout, Rendition.OrientationLock spread, Rendition.ScrollAxis scrollAxis, Rendition.ViewportOrientation viewportOrientation) {
		Rendition.PageAlignment pageSpread = resolvePageSpread(properties);
		Rendition.Orientation orientation = resolveOrientation(properties);
		Rendition.LayoutType resolvedLayout = resolveLayout(properties, layout);
		Rendition.OrientationLock resolvedSpread = resolveSpread(properties, spread);
		Rendition.ScrollAxis resolvedScroll = resolveScrollMode(properties, scrollAxis);
		Rendition.ViewportOrientation resolvedLock = resolveOrientationLock(properties, viewportOrientation);

		return new Rendition(spreadMode, pageSpread, orientation, viewport, resolvedLayout, resolvedSpread, resolvedScroll, resolvedLock, renditionLayout);
	}

	/**
	 * Chooses fallback values for one spine item before createSettings applies itemref and
	 * package-level properties. Without skipLayout it starts from reflowable, auto spread, no
	 * scroll and both orientations. It switches to pre-paginated on the first of: a viewport with
	 * positive width or height, an image document item, or fixedLayoutFlag. Example: an image/png
	 * item with no viewport gets pre-paginated here, but a package-level layout that is not
	 * UNDEFINED still wins in resolveLayout.
	 */
	private Rendition resolveSettings(String properties, ManifestItem manifestItem, ViewportConfig viewport) {
		Rendition.LayoutType layout;
		Rendition.OrientationLock spread;
		Rendition.ScrollAxis scrollAxis;
		Rendition.ViewportOrientation viewportOrientation;
		boolean decided = false;

		if (skipLayout) {
			layout = Rendition.LayoutType.PREPAGINATED;
			spread = Rendition.OrientationLock.NONE;
			scrollAxis = Rendition.ScrollAxis.BOTH;
			viewportOrientation = Rendition.ViewportOrientation.BOTH;
		} else {
			layout = Rendition.LayoutType.REFLOWABLE;
			spread = Rendition.OrientationLock.AUTO;
			scrollAxis = Rendition.ScrollAxis.NONE;
			viewportOrientation = Rendition.ViewportOrientation.BOTH;

			// 修飾子から viewport サイズが判断できるケース

			boolean candidate = false;

			if (viewport == null) {
				candidate = false;
			} else {
				// Width is checked first; height is read only when width is zero or negative.
				double width = viewport.getWidth();
				if (width > 0) {
					candidate = true;
				} else {
					double height = viewport.getHeight();
					if (height > 0) {
						candidate = true;
					}
				}
			}
			if (candidate) {
				layout = Rendition.LayoutType.PREPAGINATED;
				decided = true;
			}

			// 画像コンテンツで、修飾子から viewport サイズが判断できないケース

			if (!decided) {
				candidate = false;

				if (manifestItem != null) {
					String mediaType = manifestItem.getMediaType();
					candidate = isImageType(mediaType);
					if (candidate) {
						layout = Rendition.LayoutType.PREPAGINATED;
						decided = true;
					}
				}
			}

			// 修飾子から viewport サイズが判断できないケース

			candidate = !decided;
			if (candidate) {
				candidate = fixedLayoutFlag;
				if (candidate) {
					layout = Rendition.LayoutType.PREPAGINATED;
				}
			}

			// FULL maps to NONE and DOUBLE to BOTH; any other mode keeps the AUTO fallback.
			switch (spreadMode) {
				case FULL:
					spread = Rendition.OrientationLock.NONE;
					break;
				case DOUBLE:
					spread = Rendition.OrientationLock.BOTH;
					break;
				default:
					break;
			}
		}

		return createSettings(properties, viewport, layout, spread, scrollAxis, viewportOrientation);
	}

	/**
	 * Exact, case-sensitive match against four image media types; null gives false.
	 */
	private boolean isImageType(String mediaType) {
		boolean result;
		boolean candidate = "image/jpeg".equals(mediaType);
		if (candidate) {
			result = true;
		} else {
			candidate = "image/png".equals(mediaType);
			if (candidate) {
				result = true;
			} else {
				candidate = "image/gif".equals(mediaType);
				if (candidate) {
					result = true;
				} else {
					candidate = "image/svg+xml".equals(mediaType);
					if (candidate) {
						result = true;
					} else {
						result = false;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Looks for the insert-item property among the itemref's whitespace-separated properties.
	 */
	private boolean hasInsertItem(String properties) {
		final String property = "https://mw-pf.jp/insert-item";
		return hasProperty(property, properties);
	}

	/**
	 * Counts XHTML, DTBook, OEB1 and PDF as documents, plus every image type accepted by
	 * isImageType.
	 */
	private boolean isDocumentType(String mediaType) {
		boolean result;
		boolean candidate = "application/xhtml+xml".equals(mediaType);
		if (candidate) {
			result = true;
		} else {
			candidate = "application/x-dtbook+xml".equals(mediaType);
			if (candidate) {
				result = true;
			} else {
				candidate = "text/x-oeb1-document".equals(mediaType);
				if (candidate) {
					result = true;
				} else {
					candidate = "application/pdf".equals(mediaType);
					if (candidate) {
						result = true;
					} else {
						candidate = isImageType(mediaType);
						if (candidate) {
							result = true;
						} else {
							result = false;
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Tries each format of Manifest.DATE_FORMATS in order and returns the first successful parse,
	 * or null when no format accepts the text.
	 */
	private Date parseDate(String text) {
		Date result = null;
		DateFormat[] formats = Manifest.DATE_FORMATS;
		for (int i = 0, length = formats.length; i < length; i++) {
			DateFormat format = formats[i];
			try {
				result = format.parse(text);
				break;
			} catch (ParseException e) {
				// try next format
			}
		}

		return result;
	}

	/**
	 * Splits the properties on whitespace, expands each token and compares it with the full
	 * property; tokens with an unknown prefix are skipped. Example: nav cover-image gives two
	 * unprefixed tokens, each expanded in the package vocabulary, so the package nav property
	 * matches. Null properties give false.
	 */
	boolean hasProperty(String property, String properties) {
		boolean result;
		if (properties == null) {
			result = false;
		} else {
			result = false;
			String[] parts = properties.split("\\s+");
			for (int i = 0, n = parts.length; i < n; ++i) {
				String expanded = expandProperty(parts[i]);
				if (expanded == null) {
				} else {
					boolean candidate = expanded.contentEquals(property);
					if (candidate) {
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Joins the prefix's namespace with the local name, or returns null when the prefix is not in
	 * the namespace map.
	 */
	String expandProperty(String property) {
		String result;
		String namespace = namespaceOf(property);
		if (namespace == null) {
			result = null;
		} else {
			result = namespace + localNameOf(property);
		}

		return result;
	}

	/**
	 * Splits at the first colon. With no colon the package vocabulary namespace is used; otherwise
	 * the part before the colon is looked up in the map and may give null.
	 */
	String namespaceOf(String property) {
		String result;
		int colon = property.indexOf(':');
		if (colon < 0) {
			result = "http://idpf.org/epub/vocab/package/#";
		} else {
			String prefix = property.substring(0, colon);
			result = (String)namespaces.get(prefix);
		}

		return result;
	}

	/**
	 * Returns the text after the first colon, or the whole text when there is no colon; for
	 * rendition:layout-pre-paginated that is layout-pre-paginated.
	 */
	String localNameOf(String property) {
		String result;
		int colon = property.indexOf(':');
		if (colon < 0) {
			result = property;
		} else {
			result = property.substring(colon + 1);
		}

		return result;
	}

	/**
	 * Follows ref's fallback chain and returns the first item with a document media type. It
	 * returns null when the chain has none or when ref is not in the manifest.
	 */
	public ManifestItem findDocumentItem(String ref) {
		ManifestIterator i = new ManifestIterator(ref);
		ManifestItem result;
		while (true) {
			boolean candidate = i.hasNext();
			if (!candidate) {
				result = null;
				break;
			} else {
				ManifestItem item = i.nextItem();
				candidate = isDocumentType(item.getMediaType());
				if (candidate) {
					result = item;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Resolves any Manifest.Item through its item id, so fallbacks apply.
	 */
	public ManifestItem findItem(Manifest.Item item) {
		String ref = item.getItemId();
		return findDocumentItem(ref);
	}
	
	public SpineItem getTocItem() {
		return tocItem;
	}

	public PageDirection getPageProgression() {
		return pageProgression;
	}

	public ScrollDirection getScrollDirection() {
		return scrollDirection;
	}

	public ManifestItem getNavItem() {
		return navItem;
	}

	/**
	 * Direct lookup by idref without following fallbacks, unlike findItem; returns null for an
	 * unknown idref.
	 */
	public ManifestItem getManifestItem(SpineItem item) {
		return (ManifestItem)manifest.get(item.idref);
	}

	/**
	 * Keeps, in spine order, the entries whose idref reaches a document item through findItem.
	 */
	public List getValidSpineItems() {
		Iterator i = spineItems.iterator();
		List result = new ArrayList();
		while (true) {
			boolean candidate = i.hasNext();
			if (!candidate) {
				break;
			} else {
				SpineItem spine = (SpineItem)i.next();
				ManifestItem item = findItem(spine);
				if (item == null) {
				} else {
					result.add(spine);
				}
			}
		}

		return result;
	}

	/**
	 * Returns a fresh iterator on each call; its next yields ManifestItem objects and its remove
	 * throws UnsupportedOperationException.
	 */
	public Iterator manifestIterator(String idref) {
		return new ManifestIterator(idref);
	}

	/**
	 * Order: the itemref's rendition orientation property, then package renditionOrientation, then
	 * defaultProgression, and BOTH when all of them are UNDEFINED.
	 */
	Rendition.Orientation resolveOrientation(String properties) {
		Rendition.Orientation orientation;
		String rendition_orientation = findPrefixedValue("http://www.idpf.org/vocab/rendition/#orientation", properties);
		orientation = Rendition.Orientation.fromValue(rendition_orientation);

		if (orientation == Rendition.Orientation.UNDEFINED) {
			orientation = renditionOrientation;

			if (orientation == Rendition.Orientation.UNDEFINED) {
				orientation = defaultProgression;
				if (orientation == Rendition.Orientation.UNDEFINED) {
					orientation = Rendition.Orientation.BOTH;
				}
			}
		}

		return orientation;
	}

	/**
	 * Left is tested before right and right before center, so the first one found decides. Left
	 * and right are package-vocabulary properties, while center is in the rendition namespace;
	 * with none of them the result is DEFAULT.
	 */
	Rendition.PageAlignment resolvePageSpread(String properties) {
		Rendition.PageAlignment pageSpread = Rendition.PageAlignment.DEFAULT;

		boolean candidate = hasProperty("http://idpf.org/epub/vocab/package/#page-spread-left", properties);
		if (candidate) {
			pageSpread = Rendition.PageAlignment.LEFT;
		} else {
			candidate = hasProperty("http://idpf.org/epub/vocab/package/#page-spread-right", properties);
			if (candidate) {
				pageSpread = Rendition.PageAlignment.RIGHT;
			} else {
				candidate = hasProperty("http://www.idpf.org/vocab/rendition/#page-spread-center", properties);
				if (candidate) {
					pageSpread = Rendition.PageAlignment.CENTER;
				}
			}
		}

		return pageSpread;
	}

	/**
	 * The itemref layout property comes first, then the package-level renditionLayout, then the
	 * fallback from resolveSettings.
	 */
	Rendition.LayoutType resolveLayout(String properties, Rendition.LayoutType fallback) {
		Rendition.LayoutType layout;
		String rendition_layout = findPrefixedValue("http://www.idpf.org/vocab/rendition/#layout", properties);
		layout = Rendition.LayoutType.fromValue(rendition_layout);

		if (layout == Rendition.LayoutType.UNDEFINED) {
			layout = renditionLayout;

			if (layout == Rendition.LayoutType.UNDEFINED) {
				layout = fallback;
			}
		}

		return layout;
	}

	/**
	 * Same order as resolveLayout: the itemref spread property, then package renditionSpread, then
	 * the fallback.
	 */
	Rendition.OrientationLock resolveSpread(String properties, Rendition.OrientationLock fallback) {
		Rendition.OrientationLock spread;
		String rendition_spread = findPrefixedValue("http://www.idpf.org/vocab/rendition/#spread", properties);
		spread = Rendition.OrientationLock.fromValue(rendition_spread);

		if (spread == Rendition.OrientationLock.UNDEFINED) {
			spread = renditionSpread;

			if (spread == Rendition.OrientationLock.UNDEFINED) {
				spread = fallback;
			}
		}

		return spread;
	}

	/**
	 * Reads the orientation property in the vendor layout namespace, then the package-level
	 * orientationLock field, then the fallback.
	 */
	Rendition.ViewportOrientation resolveOrientationLock(String properties, Rendition.ViewportOrientation fallback) {
		Rendition.ViewportOrientation lock;
		String viewport_orientation = findPrefixedValue("http://www.access-company.com/2012/layout#orientation", properties);
		lock = Rendition.ViewportOrientation.fromValue(viewport_orientation);

		if (lock == Rendition.ViewportOrientation.UNDEFINED) {
			lock = orientationLock;

			if (lock == Rendition.ViewportOrientation.UNDEFINED) {
				lock = fallback;
			}
		}

		return lock;
	}

	/**
	 * The vendor scroll property comes first, then the package-level scrollMode field, which this
	 * local variable shadows, then the fallback.
	 */
	Rendition.ScrollAxis resolveScrollMode(String properties, Rendition.ScrollAxis fallback) {
		Rendition.ScrollAxis scrollMode;
		String viewport_scroll = findPrefixedValue("http://www.access-company.com/2012/layout#scroll", properties);
		scrollMode = Rendition.ScrollAxis.fromValue(viewport_scroll);

		if (scrollMode == Rendition.ScrollAxis.UNDEFINED) {
			scrollMode = this.scrollMode;

			if (scrollMode == Rendition.ScrollAxis.UNDEFINED) {
				scrollMode = fallback;
			}
		}

		return scrollMode;
	}

	/**
	 * Returns what follows prefix plus a dash in the first expanded token that starts with it, or
	 * null. Example: with the rendition layout prefix, rendition:layout-pre-paginated expands to
	 * that prefix, a dash and pre-paginated, so pre-paginated is returned.
	 */
	String findPrefixedValue(String prefix, String properties) {
		String candidate;
		if (properties == null) {
			candidate = null;
		} else {
			candidate = null;
			prefix = prefix + "-";
			String[] parts = properties.split("\\s+");
			for (int i = 0, n = parts.length; i < n; ++i) {
				String expanded = expandProperty(parts[i]);
				if (expanded == null) {
				} else {
					boolean startsWith = expanded.startsWith(prefix);
					if (startsWith) {
						candidate = expanded.substring(prefix.length());
						break;
					}
				}
			}
		}

		return candidate;
	}

	/**
	 * Rejects only a rendition prefix declared with the rendition vocabulary URI lacking its
	 * trailing #, so the built-in mapping with # stays in place. Every other declaration,
	 * including rendition with any other URI, is accepted.
	 */
	boolean acceptsMetaProperty(String prefix, String uri) {
		boolean result;
		boolean candidate = "rendition".equals(prefix);
		if (candidate) {
			candidate = uri.equals("http://www.idpf.org/vocab/rendition/");
			if (candidate) {
				result = false;
			} else {
				result = true;
			}
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * The package-level spread from the rendition spread meta, not a per-item value.
	 */
	@Override
	public Rendition.OrientationLock getSpread() {
		return renditionSpread;
	}

	@Override
	public Rendition.LayoutType getRenditionLayout() {
		return renditionLayout;
	}

	/**
	 * Reads pairs of a token followed by a colon, one or more spaces and a URI token. Each
	 * accepted pair goes into the namespace map, overriding any default with the same prefix; null
	 * input does nothing. Example: a: u1 b: u2 yields prefix a mapped to u1 and prefix b mapped to
	 * u2.
	 */
	void parsePrefixes(String prefixes) {
		if (prefixes == null) {
		} else {
			Pattern pattern = Pattern.compile("(\\S+): +(\\S+)");
			Matcher matcher = pattern.matcher(prefixes);
			while (true) {
				boolean found = matcher.find();
				if (!found) {
					break;
				} else {
					String prefix = matcher.group(1);
					String uri = matcher.group(2);
					boolean candidate = acceptsMetaProperty(prefix, uri);
					if (candidate) {
						namespaces.put(prefix, uri);
					}
				}
			}
		}
	}

	/**
	 * Collects the character data of elements with a given local name in any namespace and passes
	 * it to onText, trimmed of leading and trailing spaces, tabs, CR and LF. A buffer exists only
	 * between a matching start tag and end tag, so text elsewhere is ignored. Text of nested child
	 * elements is included, because characters appends everything that arrives while the buffer is
	 * open.
	 */
	private abstract static class TextElementHandler extends DefaultHandler {
		private final String elementName;
		private boolean active;
		private StringBuffer text;

		private TextElementHandler(String elementName) {
			this.elementName = elementName;
			active = true;
		}

		/**
		 * After this no new capture starts; a capture already open still completes.
		 */
		protected void markDone() {
			active = false;
		}

		protected abstract void onText(String text);

		public void characters(char[] ch, int start, int length) {
			StringBuffer text = this.text;
			if (text == null) {
			} else {
				text.append(ch, start, length);
			}
		}

		/**
		 * End tags are matched even after markDone, but by then the buffer is null unless a
		 * capture was already open.
		 */
		public void endElement(String namespaceURI, String localName, String qName) {
			boolean match = localName.equals(elementName);
			if (!match) {
			} else {
				StringBuffer text = this.text;
				if (text == null) {
				} else {
					// Example: a newline, two spaces, Title and a newline become Title, while
					// inner whitespace is kept.
					onText(text.toString().replaceAll("^[ \\n\\r\\t]+|[ \\n\\r\\t]+$", ""));
					this.text = null;
				}
			}
		}

		public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
			boolean active = this.active;
			if (!active) {
			} else {
				boolean equals = localName.equals(elementName);
				if (!equals) {
				} else {
					StringBuffer text = this.text;
					// An open buffer is kept, so a nested element with the same name does not drop
					// the text gathered so far.
					if (text != null) {
					} else {
						this.text = new StringBuffer();
					}
				}
			}
		}
	}

}
