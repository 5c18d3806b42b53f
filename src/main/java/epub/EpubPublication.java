/*
 * Reads META-INF/container.xml once, on first use, and collects each package root file it lists,
 * building and caching a rendition for each root file only when asked. Lookups by rendition id,
 * the current index and the default rendition all start the parse, and the parsed list then stays
 * for the object's lifetime. A comment in the container naming an old enough converter release
 * turns on a rewrite in the file provider, which turns a lone alternate stylesheet link in XHTML
 * into a regular one. Subclasses supply entry sizes, and display mode and page direction are
 * simple settable state.
 */
package epub;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import app.reader.view.LinkFilter;

import jp.welvimex.android.mars.core.FileProvider;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public abstract class EpubPublication
    implements TocListener, ResourceLoader {

    /**
     * Matches a link whose rel is exactly stylesheet, allowing spaces inside the quotes;
     * rel="alternate stylesheet" does not match, because only whitespace may come before the word.
     */
    private static final Pattern stylesheetPattern = Pattern.compile(
        "<link\\s+rel\\s*=\\s*\\\"\\s*stylesheet\\s*\\\"", Pattern.DOTALL);

    /**
     * Matches rel="alternate stylesheet"; the same expression is written out again in the
     * replaceFirst call in getInputStream.
     */
    private static final Pattern alternateStylesheetPattern = Pattern.compile(
        "<link\\s+rel\\s*=\\s*\\\"\\s*(alternate)\\s+stylesheet\\s*\\\"",
        Pattern.DOTALL);

    private final OpfStreamOpener archive = new OpfStreamOpener(this);

    /**
     * Null means container.xml has not been read yet; once the list is set it is never parsed
     * again.
     */
    private List<RootFile> rootFiles = null;
    private String currentRenditionId;
    /**
     * Set from the container's comments and read by the file provider to decide whether XHTML is
     * rewritten.
     */
    private boolean legacyConverter = false;
    private PageDisplayMode displayMode = PageDisplayMode.SHOWN_AS_NORMAL_PAGES;
    private PageDirection pageDirection = PageDirection.LEFT_TO_RIGHT;

    /**
     * Joins lines with "\n", so CRLF endings become LF and a trailing newline is always added; the
     * input is closed through the reader, and a failure on close is ignored.
     */
    private static String readText(InputStream input) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        final StringBuilder text = new StringBuilder();

        for (;;) {
            final String line = reader.readLine();

            if (line == null) {
                break;
            }

            text.append(line).append("\n");
        }

        try {
            reader.close();
        } catch (IOException exc) {
        }

        return text.toString();
    }

    private Rendition2 createRendition(String href) {
        try {
            return new PublicationLoader(archive, href);
        } catch (FileNotFoundException exc) {
            // A root file path that is not a plain relative path gives no rendition.
            return null;
        }
    }

    private void parseContainer() {
        if (rootFiles != null) {
            return;
        }

        rootFiles = new ArrayList<>();

        // Any SAX or I/O failure is swallowed, leaving rootFiles with the entries added before the
        // error, and because the list is already non-null no retry happens.
        try (InputStream input = open("META-INF/container.xml")) {
            final DefaultHandler2 handler = new DefaultHandler2() {
                @Override
                public InputSource resolveEntity(String name, String publicId, String baseURI,
                        String systemId) {
                    // External entities are never loaded
                    return new InputSource(new StringReader(""));
                }

                @Override
                public void comment(char[] text, int start, int length) throws SAXException {
                    super.comment(text, start, length);

                    // Each comment overwrites the flag, so the last comment in the document
                    // decides its value.
                    legacyConverter = isSupportedConverter(new String(text, start, length));
                }

                @Override
                public void startElement(String uri, String localName, String name,
                        Attributes attributes) throws SAXException {
                    super.startElement(uri, localName, name, attributes);

                    // Namespace awareness, set below, is what fills uri and localName here; only
                    // rootfile elements in the OCF container namespace count.
                    if (!uri.equals("urn:oasis:names:tc:opendocument:xmlns:container")) {
                        return;
                    } else if (!"rootfile".equals(localName)) {
                        return;
                    }

                    final String href = attributes.getValue("full-path");
                    final String mediaType = attributes.getValue("media-type");

                    // Entries without full-path or with another media type are skipped; the xml:id
                    // may be null, and an entry with a null id can never be found by id.
                    if (href == null) {
                        return;
                    } else if (!"application/oebps-package+xml".equals(mediaType)) {
                        return;
                    }

                    final String id =
                        attributes.getValue("http://www.w3.org/XML/1998/namespace", "id");

                    // Document order is kept, so the first valid rootfile becomes the default
                    // rendition.
                    rootFiles.add(new RootFile(id, href));
                }
            };
            final SAXParserFactory factory = SAXParserFactory.newInstance();

            factory.setNamespaceAware(true);

            final SAXParser parser = factory.newSAXParser();

            // Registering the handler as lexical handler is what makes comment() fire; without it
            // legacyConverter stays false.
            parser.getXMLReader().setProperty(
                "http://xml.org/sax/properties/lexical-handler", handler);

            parser.parse(input, handler);
        } catch (SAXException | IOException exc) {
        } catch (ParserConfigurationException exc) {
            // A parser configuration failure is treated as unrecoverable.
            throw new Error(exc);
        }
    }

    /**
     * Example: a page with only rel="alternate stylesheet" gives true, while a page that also has
     * rel="stylesheet" gives false, as does a page with neither.
     */
    private static boolean hasOnlyAlternateStylesheet(String xhtml) {
        final boolean stylesheet = stylesheetPattern.matcher(xhtml).find();

        if (stylesheet) {
            return false;
        }

        final boolean alternateStylesheet =
            alternateStylesheetPattern.matcher(xhtml).find();

        return alternateStylesheet;
    }

    private static boolean isSupportedConverter(String comment) {
        // The literal prefix " Converter: release_" is 20 characters, so substring(20, 28) is
        // exactly the eight digits the pattern matched.
        final boolean match = comment.matches(" Converter: release_[1-9][0-9]{7} .*");

        if (!match) {
            return false;
        }

        int time = Integer.parseInt(comment.substring(20, 28));

        // Example: " Converter: release_12345678 x" parses to 12345678, which is not above
        // 20121122, so the result is true; release_30000000 gives false.
        if (time > 20121122) {
            return false;
        }

        return true;
    }

    /**
     * The rewrite happens only if legacyConverter was already set, which needs parseContainer to
     * have run through findRendition, getCurrentIndex or getRendition before the stream is opened.
     */
    public FileProvider createFileProvider(final LinkFilter linkFilter) {
        return new FileProvider() {
            @Override
            public long getContentSize(String href) {
                return getEntrySize(href);
            }

            @Override
            public InputStream getInputStream(String href) throws IOException {
                try {
                    final InputStream input = archive.open(href);

                    if (legacyConverter) {
                        // The suffix test is case-sensitive; the whole document is read into
                        // memory and returned re-encoded as UTF-8.
                        if (href.endsWith("xhtml")) {
                            String text = readText(input);

                            // Turn a lone alternate stylesheet link into a regular one
                            if (hasOnlyAlternateStylesheet(text)) {
                                // Only the first alternate link is changed.
                                text = text.replaceFirst(
                                    "<link\\s+rel\\s*=\\s*\\\"\\s*(alternate)\\s+stylesheet\\s*\\\"",
                                        "<link rel=\"stylesheet\"");
                            }

                            return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
                        }
                    }

                    return input;
                } catch (FileNotFoundException exc) {
                    // A missing entry gives null instead of an exception.
                    return null;
                }
            }

            @Override
            public boolean isScrambled(String href) {
                if (linkFilter != null) {
                    return linkFilter.matches(href);
                }

                // Without a filter, names ending in .jpg or .jpeg in any case count, so
                // "Cover.JPEG" gives true and "a.png" gives false.
                return href.toLowerCase().matches("^.*\\.jpe?g$");
            }
        };
    }

    @Override
    public void setDisplayMode(PageDisplayMode mode) {
        this.displayMode = mode;
    }

    public abstract long getEntrySize(String href);

    /**
     * The rendition:layout of the current rendition's package; UNDEFINED when there is none.
     */
    public Rendition.LayoutType getRenditionLayout() {
        Rendition2 rendition = getRendition();
        if (rendition == null || rendition.getManifest() == null) {
            return Rendition.LayoutType.UNDEFINED;
        }
        return rendition.getManifest().getRenditionLayout();
    }

    public PageDirection getPageDirection() {
        return pageDirection;
    }

    public PageDisplayMode getDisplayMode() {
        return displayMode;
    }

    /**
     * Rendition ids come from each rootfile's xml:id; a null argument throws
     * IllegalArgumentException, and an unknown id gives null.
     */
    public Rendition2 findRendition(String renditionId) {
        if (renditionId == null) {
            throw new IllegalArgumentException();
        }
        parseContainer();

        for (RootFile rootFile : rootFiles) {
            if (!renditionId.equals(rootFile.renditionId)) {
                continue;
            }

            return rootFile.getRendition();
        }

        return null;
    }

    /**
     * Returns 0 when no rendition is selected, the position of the matching root file when one
     * matches, and -1 when the selected id is not in the container.
     */
    public int getCurrentIndex() {
        if (currentRenditionId == null) {
            return 0;
        }
        parseContainer();

        for (RootFile rootFile : rootFiles) {
            if (rootFile.renditionId == null) {
                continue;
            } else if (rootFile.renditionId.equals(currentRenditionId)) {
                return rootFiles.indexOf(rootFile);
            }
        }

        return -1;
    }

    @Override
    public Rendition2 getRendition() {
        // With no selection the first root file is the default; an empty or unreadable container
        // gives null.
        if (currentRenditionId == null) {
            parseContainer();

            if (rootFiles.isEmpty()) {
                return null;
            }

            return rootFiles.get(0).getRendition();
        }

        return findRendition(currentRenditionId);
    }

    public void setPageDirection(PageDirection direction) {
        pageDirection = direction;
    }

    /**
     * Pairs a rootfile's path and xml:id with its rendition, which is built only when first asked
     * for.
     */
    private final class RootFile {
        public final String fullPath;
        public final String renditionId;

        private Rendition2 rendition;

        RootFile(String id, String fullPath) {
            this.renditionId = id;
            this.fullPath = fullPath;
        }

        public Rendition2 getRendition() {
            // Only a non-null rendition is cached, so a path that failed is tried again on each
            // call.
            if (rendition != null) {
                return rendition;
            }

            rendition = createRendition(fullPath);

            return rendition;
        }
    }
}
