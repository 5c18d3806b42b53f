/*
 * Reads an NCX table of contents with a namespace-aware SAX parser and returns its navPoint
 * entries as one flat list inside a NavSorter. Each parse gets a new NcxHandler, which fills a
 * single reused NavPointBuilder and LabelBuilder and counts open navPoints. An entry is emitted
 * when its navPoint ends or when a nested navPoint starts, so a parent precedes its children. For
 * example, navPoint A holding B, followed by C, yields A at level 0, B at level 1 and C at level
 * 0.
 */
package epub;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

final class NcxParser {

	/**
	 * Placeholder src used when content has no src or the resolver returns null, and also the
	 * builder's default.
	 */
	private static final URI emptyUri = URI.create("");
	
	private final SAXParser parser;
	private final UriResolver resolver;
	
	NcxParser(UriResolver resolver) throws SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			parser = factory.newSAXParser();
		} catch (ParserConfigurationException e) {
			throw new AssertionError(e);
		}
		this.resolver = resolver;
	}
	
	public NavSorter parse(InputSource in) throws IOException, SAXException {
		// A fresh handler per call keeps depth, pending flags and entries from carrying over
		// between documents, while the one SAXParser is reused.
		NcxHandler handler = new NcxHandler(resolver);
		parser.parse(in, handler);
		return handler.build();
	}
	
	private static final class NcxHandler extends DefaultHandler {

		private final NavPointBuilder navPointBuilder = new NavPointBuilder();
		private final LabelBuilder labelBuilder = new LabelBuilder();
		
		private final List navPoints = new ArrayList();
		
		/**
		 * Count of open navPoint elements; a new navPoint takes it as its level before it is
		 * incremented.
		 */
		private int depth = 0;
		private boolean pendingNavPoint = false;
		private boolean pendingLabel = false;
		private final UriResolver resolver;
		
		NcxHandler(UriResolver resolver) {
			this.resolver = resolver;
		}

		/**
		 * External entities and DTDs are never loaded; they resolve to empty input.
		 */
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startElement(String namespace, String localName, String qualified, Attributes a) {
			// Only elements in this exact namespace string are handled; unqualified or foreign
			// elements are skipped.
			if(namespace.contentEquals("http://www.daisy.org/z3986/2005/ncx/")) {
				if(localName.contentEquals("navPoint")) {
					startNavPoint(a);
				}
				else if(localName.contentEquals("navLabel")) {
					startLabel(a);
				}
				else if(localName.contentEquals("content")) {
					handleContent(a);
				}
			}
		}
		
		private void handleContent(final Attributes a) {
			final String src = a.getValue("src");
			// If one navPoint has several content elements, the last one wins; the emptyUri
			// fallback keeps setSrc's non-null check from failing.
			final URI srcUri = ( src == null )? null : resolver.resolve(src, null);
			navPointBuilder.setSrc(( srcUri == null )? emptyUri : srcUri);
		}

		@Override
		public void endElement(String namespace, String localName, String qualified) {
			if(namespace.contentEquals("http://www.daisy.org/z3986/2005/ncx/")) {
				if(localName.contentEquals("navPoint")) {
					decrementDepth();
				}
				else if(localName.contentEquals("navLabel")) {
					finishLabel();
				}
			}
		}
		
		private void decrementDepth() {
			// The entry is emitted before depth drops; when a child has already forced the parent
			// out, nothing is pending and only depth changes.
			finishNavPoint();
			if(depth > 0) --depth;
		}
		
		private void finishNavPoint() {
			if(pendingNavPoint) {
				navPoints.add(navPointBuilder.build());
				pendingNavPoint = false;
			}
		}
		
		private void startNavPoint(final Attributes a) {
			// The builder is shared, so a pending parent must be emitted before reset wipes it;
			// its navLabel and content therefore count only when they come before its first child
			// navPoint.
			finishNavPoint();
			pendingNavPoint = true;
			navPointBuilder.reset();
			navPointBuilder.setLevel(depth);
			final int playOrder = parsePlayOrder(a);
			navPointBuilder.setPlayOrder(playOrder);
			
			++depth;
		}
		
		/**
		 * Missing, non-numeric or non-positive values become 1; "0", "-3" and "x" all give 1. This
		 * keeps setPlayOrder from throwing.
		 */
		private int parsePlayOrder(final Attributes a) {
			final String playOrderText = a.getValue("playOrder");
			int d = 1;
			if(playOrderText != null) {
				try {
					d = Integer.parseInt(playOrderText);
				} catch(NumberFormatException nfe) {
					d = 1;
				}
			}
			return (d <= 0)? 1 : d;
		}
		
		private void startLabel(final Attributes a) { 
			pendingLabel = true;
			labelBuilder.reset();
			labelBuilder.setLang(a.getValue("xml:lang"));
		}
		
		private void finishLabel() {
			if(pendingLabel) {
				navPointBuilder.addLabel(labelBuilder.build());
				pendingLabel = false;
			}
		}
		
		@Override
		public void characters(char[] c, int start, int length) {
			// SAX may split one text run across several calls, so pieces are appended rather than
			// replaced.
			if(pendingLabel) labelBuilder.append(c, start, length);
		}
		
		/**
		 * DO NOT USE THIS HANDLER UNTIL THE DOCUMENT HAS FINISHED PARSING!
		 */
		NavSorter build() {
			return new NavSorter(Collections.unmodifiableList(navPoints));
		}
		
	}
	
	private static final class LabelBuilder {
		
		private String lang;
		private final StringBuilder buffer = new StringBuilder();
		
		private LabelBuilder() {}
		
		public void append(final char[] c, final int start, final int len){
			buffer.append(c, start, len);
		}
		
		public void setLang(final String newLang) {
			lang = newLang;
		}
		
		public NavSorter.NavText build() {
			// Trimming drops layout whitespace, turning "\n  Chapter 1\n" into "Chapter 1".
			return new NavSorter.NavText(lang, buffer.toString().trim());
		}
		
		public void reset() { 
			lang = null;
			buffer.setLength(0);
		}
		
	}
	
	private static final class NavPointBuilder {
		
		private int level;
		private int playOrder;
		private URI src;
		private final List labels = new ArrayList(1);
		
		 NavPointBuilder() { reset(); } 
		
		public void addLabel(NavSorter.NavText s) {
			labels.add(Objects.requireNonNull(s));
		}
		
		public NavSorter.SortableNavItem build() {
			// Labels are copied because reset clears this same list for the next entry; without
			// the copy, emitted entries would lose their labels.
			return new NavSorter.SortableNavItem(level, playOrder, 
					Collections.unmodifiableList(new ArrayList(labels)), src);
		}
		
		public void reset() {
			level = 0;
			playOrder = 1;
			labels.clear();
			src = emptyUri;
		}
		
		public void setLevel(int newLevel) {
			// The handler passes only a non-negative depth and a playOrder of at least 1, so these
			// checks do not fire during parsing.
			if(newLevel < 0) throw new IllegalArgumentException();
			level = newLevel;
		}
		
		public void setPlayOrder(int order) {
			if(order <= 0) throw new IllegalArgumentException();
			playOrder = order;
		}
		
		public void setSrc(URI u) {
			this.src = Objects.requireNonNull(u);
		}
		
	}
	
}
