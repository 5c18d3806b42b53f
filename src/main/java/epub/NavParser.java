/*
 * Reads an XHTML navigation document with a namespace-aware SAX parser and turns each XHTML nav
 * element into one ResourceIndex built by a TextBlockBuilder. One NavHandler per parse holds the
 * state: whether a nav is open, counts of open ol, rp, rt and link elements, and a flag set inside
 * a heading. Heading text becomes the block's text, while text and image alt inside a or span
 * elements go to a LinkBuilder, whose finished ResourceItem is added to the block. A HiddenTracker
 * sees every element, in a nav or not, so a link can record whether it sits under a hidden
 * attribute.
 */
package epub;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class NavParser
{
	/**
	 * Given for an href the resolver cannot resolve, so such a link still gets a non-null URI,
	 * while an absent href attribute gives null.
	 */
	private static final URI EMPTY_URI = URI.create("");

	private static final Pattern WHITESPACE = Pattern.compile("\\s+");

	private final SAXParser parser;

	NavParser() throws SAXException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// The handler compares namespace URIs and local names, which a parser without namespace
		// processing may leave empty.
		factory.setNamespaceAware(true);
		try {
			parser = factory.newSAXParser();
		} catch (ParserConfigurationException e) {
			// A configuration failure is rethrown unchecked, so callers only handle SAXException.
			throw new AssertionError(e);
		}
	}

	/**
	 * True only for exactly two characters, h followed by 1 to 6: h3 matches, while h7, hr and h10
	 * do not.
	 */
	private static boolean isHeadingTag(String localName)
	{
		int length = localName.length();
		if (length != 2) return false;
		char h = localName.charAt(0);
		if (h != 'h') return false;
		char k = localName.charAt(1);
		if (k < '1' || k > '6') return false;
		return true;
	}

	/**
	 * Trims the value and splits it on whitespace runs, so " toc landmarks " gives [toc,
	 * landmarks]; a null attribute stays null, which clears the types.
	 */
	private static String[] splitTypes(String value)
	{
		if (value == null) return null;
		value = value.trim();
		return WHITESPACE.split(value);
	}

	/**
	 * Each call uses a fresh handler and returns a read-only view of the blocks, one per nav that
	 * ended, in document order.
	 */
	public List parse(UriResolver resolver, InputSource source) throws IOException, SAXException
	{
		ArrayList output = new ArrayList();
		parser.parse(source, new NavHandler(resolver, output));
		return Collections.unmodifiableList(output);
	}

	private static final class NavHandler extends DefaultHandler
	{
		private final TextBlockBuilder builder = new TextBlockBuilder();
		private final LinkBuilder linkBuilder = new LinkBuilder();
		private final HiddenTracker hiddenTracker = new HiddenTracker();
		private final UriResolver resolver;
		private final List result;

		private boolean inNav = false;
		/**
		 * Set by a heading start inside a nav until any heading end; while it is set, text and alt
		 * go to the block instead of a link.
		 */
		private boolean newlinePending = false;
		private int listDepth = 0;
		private int rpDepth = 0;
		private int rtDepth = 0;
		/**
		 * Depth of open a or span elements; only the outermost one builds a link.
		 */
		private int linkDepth = 0;

		NavHandler(UriResolver resolver, List result)
		{
			this.resolver = resolver;
			this.result = result;
		}

		@Override
		public void characters(char[] chars, int start, int length)
		{
			if (rpDepth > 0) {
				// do not use text from rp elements, those are for
				// fallback rendering when ruby is not supported
				return;
			}
			// Ruby annotation text from rt is dropped in the same way, so only the base text
			// remains.
			if (rtDepth > 0) {
				return;
			}
			// Heading text wins: inside h1 to h6 it goes to the block even when a link is open, so
			// the link gets none of it.
			if (newlinePending) {
				builder.appendChars(chars, start, length);
			} else if (linkDepth > 0) {
				// link text goes in the link instead of the
				// accumulating text collection
				linkBuilder.appendChars(chars, start, length);
			}
		}

		private void breakLine(Attributes attributes)
		{
			if (inNav) {
				newlinePending = true;
				// The newline comes before the heading text, which keeps consecutive headings on
				// separate lines after build trims the ends.
				builder.appendText("\n");
			}
		}

		private void clearNewline()
		{
			newlinePending = false;
		}

		private void finishEntry()
		{
			// A nav end seen outside a nav adds nothing; otherwise the builder's text, links and
			// types become one ResourceIndex.
			if (inNav) {
				inNav = false;
				ResourceIndex entry = builder.build();
				result.add(entry);
			}
		}

		private void finishLink()
		{
			// handleLink raises the count even for nested links it ignores, so only the end of the
			// outermost a or span hands the link to the block.
			if (linkDepth > 0) {
				--linkDepth;
				if (linkDepth == 0) {
					ResourceItem link = linkBuilder.build();
					builder.addLink(link);
				}
			}
		}

		private void leaveList()
		{
			--listDepth;
		}

		private void leaveRp()
		{
			if (rpDepth > 0) --rpDepth;
		}

		private void leaveRt()
		{
			if (rtDepth > 0) --rtDepth;
		}

		private URI resolveHref(String value)
		{
			if (value == null) return null;
			URI uri = resolver.resolve(value, null);
			if (uri == null) return EMPTY_URI;
			return uri;
		}

		private void startNav(Attributes attributes)
		{
			// Starts a new block: the builder and the link and list state are reset, then the
			// nav's epub:type values are recorded.
			inNav = true;
			newlinePending = false;
			listDepth = 0;
			linkDepth = 0;
			builder.reset();
			String[] types = splitTypes(attributes.getValue("http://www.idpf.org/2007/ops", "type"));
			builder.setTypes(types);
		}

		private void enterList(Attributes attributes)
		{
			if (inNav) {
				++listDepth;
			}
		}

		private void enterRp(Attributes attributes)
		{
			if (inNav) {
				++rpDepth;
			}
		}

		private void enterRt(Attributes attributes)
		{
			if (inNav) {
				++rtDepth;
			}
		}

		private void handleImage(Attributes attributes)
		{
			String alt = attributes.getValue("alt");
			// An image without alt contributes nothing, and alt inside rp or rt is skipped just
			// like character data.
			if (alt == null) return;
			if (rpDepth > 0) return;
			if (rtDepth > 0) return;
			if (newlinePending) {
				builder.appendText(alt);
			} else if (linkDepth > 0) {
				// image ALT text goes into the link title
				linkBuilder.appendTitle(alt);
			}
		}

		private void handleLink(Attributes attributes)
		{
			if (inNav) {
				// The post-increment counts this element even when it returns early. For example,
				// a span without href that wraps an a with href takes the inner href.
				if (linkDepth++ > 0) {
					if (linkBuilder.hasHref()) {
						// nested links use the outermost link only
						return;
					}
					// the outer link has no href, take the
					// one of the nested link
					String href = attributes.getValue("href");
					linkBuilder.setHref(resolveHref(href));
				} else {
					linkBuilder.reset();
					String[] types = splitTypes(attributes.getValue("http://www.idpf.org/2007/ops", "type"));
					linkBuilder.setTypes(types);
					String href = attributes.getValue("href");
					linkBuilder.setHref(resolveHref(href));
					// Nest level is listDepth minus one, floored at zero: a link in nav > ol > li
					// > ol > li (listDepth 2) gets level 1, and a link with no enclosing ol gets
					// 0.
					linkBuilder.setNestLevel(Math.max(listDepth - 1, 0));
					// The tracker has already seen this element, so a hidden attribute on the a
					// itself counts.
					linkBuilder.setHidden(hiddenTracker.isHidden());
				}
			}
		}

		@Override
		public void startElement(String ns, String local, String name, Attributes attributes)
		{
			// We need to track all started elements,
			// no matter in nav or not
			hiddenTracker.startElement(ns, local, name, attributes);
			// Only XHTML-namespace elements are handled, and span is treated like a, as a link
			// container.
			if (ns.contentEquals("http://www.w3.org/1999/xhtml")) {
				if (isHeadingTag(local)) {
					breakLine(attributes);
				} else if (local.contentEquals("a")) {
					handleLink(attributes);
				} else if (local.contentEquals("img")) {
					handleImage(attributes);
				} else if (local.contentEquals("nav")) {
					startNav(attributes);
				} else if (local.contentEquals("ol")) {
					enterList(attributes);
				} else if (local.contentEquals("rp")) {
					enterRp(attributes);
				} else if (local.contentEquals("rt")) {
					enterRt(attributes);
				} else if (local.contentEquals("span")) {
					handleLink(attributes);
				}
			}
		}

		@Override
		public void endElement(String ns, String local, String name)
		{
			// We need to track all ended elements,
			// no matter in nav or not
			hiddenTracker.endElement(ns, local, name);
			if (ns.contentEquals("http://www.w3.org/1999/xhtml")) {
				if (isHeadingTag(local)) {
					// Any heading end clears the flag, whether or not it matches the heading that
					// set it.
					clearNewline();
				} else if (local.contentEquals("a")) {
					finishLink();
				} else if (local.contentEquals("nav")) {
					finishEntry();
				} else if (local.contentEquals("ol")) {
					leaveList();
				} else if (local.contentEquals("rp")) {
					leaveRp();
				} else if (local.contentEquals("rt")) {
					leaveRt();
				} else if (local.contentEquals("span")) {
					finishLink();
				}
			}
		}

		// never load external entities
		@Override
		public InputSource resolveEntity(String publicId, String systemId)
		{
			return new InputSource(new StringReader(""));
		}
	}

	/**
	 * Extends DefaultHandler but is fed events by NavHandler, not by the parser.
	 */
	private static final class HiddenTracker extends DefaultHandler
	{
		private boolean hidden = false;
		private int depth = 0;

		HiddenTracker()
		{
		}

		public boolean isHidden()
		{
			return hidden;
		}

		@Override
		public void startElement(String ns, String local, String name, Attributes attributes)
		{
			// Inside a hidden subtree every descendant start deepens the count, and hidden
			// attributes within it are not checked again.
			if (hidden) {
				++depth;
				return;
			}
			// The attribute's presence is enough, whatever its value, and depth 1 stands for the
			// element carrying it.
			String hiddenValue = attributes.getValue("hidden");
			if (hiddenValue != null) {
				hidden = true;
				depth = 1;
			}
		}

		@Override
		public void endElement(String ns, String local, String name)
		{
			// Example: for a hidden div > ol > li, the starts give depths 1, 2 and 3, and the
			// third end brings depth to 0 at the div, clearing hidden.
			if (hidden) {
				--depth;
				if (depth == 0) {
					hidden = false;
				}
			}
		}
	}
}
