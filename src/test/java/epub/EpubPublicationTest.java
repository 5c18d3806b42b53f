/*
 * Builds small EPUB zips in memory from string templates and reads them back through several
 * readers: ZipEpub, PackBook's layout through EpubPages, the PageSurfaceView engine,
 * PlainStreamReader and ManifestParser. epub() assembles the mimetype, container, OPF, nav and two
 * chapters. entries() unpacks a zip into a map from name to bytes, and ZipEpub serves its files
 * from that map. The spine direction, the container media type and a comment placed before the
 * container element are parameters, so the tests can vary page order, the rendition lookup and the
 * treatment of stylesheets.
 */
package epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import jp.welvimex.android.chogazo.core.Alignment;
import jp.welvimex.android.chogazo.core.ItemInfo;
import jp.welvimex.android.chogazo.core.PageLayout;
import jp.welvimex.android.mars.core.FileProvider;
import jp.welvimex.android.mars.core.MarsInitParams;
import jp.welvimex.android.mars.core.NavigationTarget;
import jp.welvimex.android.mars.core.PageSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * An EPUB that the test makes (container.xml, an OPF, a nav and two XHTML chapters) is read by
 * EpubPublication and its spine laid out into pages by PackBook's layout and by the viewer engine.
 */
@RunWith(RobolectricTestRunner.class)
public class EpubPublicationTest {

    /**
     * The %s is the rootfile media type filled by String.format; containerRules shows that
     * text/plain there leaves no rendition.
     */
    static final String CONTAINER = "<?xml version=\"1.0\"?>"
            + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
            + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"%s\"/></rootfiles></container>";

    /**
     * The package lists a nav item and two chapters, with c1 before c2 in the spine; direction
     * becomes the spine's page-progression-direction, set to ltr or rtl by the tests.
     */
    static String opf(String direction) {
        return "<?xml version=\"1.0\"?>"
                + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">b1</dc:identifier>"
                + "<dc:title>Two Chapters</dc:title><dc:language>en</dc:language></metadata>"
                + "<manifest><item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                + "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"c2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                + "<spine page-progression-direction=\"" + direction + "\">"
                + "<itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>";
    }

    /**
     * The toc links point at both chapters; the first test expects two entries from getImages, the
     * first with href "One".
     */
    static final String NAV = "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\""
            + " xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>Nav</title></head><body>"
            + "<nav epub:type=\"toc\"><ol><li><a href=\"ch1.xhtml\">One</a></li>"
            + "<li><a href=\"ch2.xhtml\">Two</a></li></ol></nav></body></html>";

    /**
     * The title appears both as the head title and as the body paragraph, and s.css is linked as
     * an alternate stylesheet, which containerRules checks is left alone or turned into a plain
     * stylesheet.
     */
    static String chapter(String title) {
        return "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title
                + "</title><link rel=\"alternate stylesheet\" href=\"s.css\"/></head><body><p>" + title
                + "</p></body></html>";
    }

    /**
     * Arguments must come in pairs of entry name and UTF-8 text, and entries are written in
     * argument order, so mimetype comes first when epub() calls this.
     */
    static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the ZipOutputStream, which writes the central directory,
        // before toByteArray reads the buffer; reading earlier would give an incomplete archive.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    public static byte[] epub(String mediaType, String direction, String containerComment) throws IOException {
        // containerComment is inserted just before the <container element, after the XML
        // declaration; the legacy case puts a converter comment there.
        return zip("mimetype", "application/epub+zip",
                "META-INF/container.xml", String.format(CONTAINER, mediaType).replace("<container",
                        containerComment + "<container"),
                "OEBPS/content.opf", opf(direction),
                "OEBPS/nav.xhtml", NAV,
                "OEBPS/ch1.xhtml", chapter("One"),
                "OEBPS/ch2.xhtml", chapter("Two"));
    }

    /**
     * Reads every entry into a HashMap keyed by full name; if a name occurred twice, the later
     * bytes would replace the earlier.
     */
    static Map<String, byte[]> entries(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    /** An EPUB read from a zip, as the app's containers read theirs. */
    static class ZipEpub extends EpubPublication {
        /**
         * Entry bytes keyed by full zip path such as OEBPS/ch1.xhtml, filled once in the
         * constructor.
         */
        final Map<String, byte[]> entries;

        ZipEpub(byte[] zip) throws IOException {
            entries = entries(zip);
        }

        @Override
        public InputStream open(String path) throws IOException {
            // An absent path throws FileNotFoundException instead of returning null.
            byte[] data = entries.get(path);
            if (data == null) {
                throw new FileNotFoundException(path);
            }
            return new ByteArrayInputStream(data);
        }

        @Override
        public long getEntrySize(String href) {
            // The size is the stored byte count of the entry's uncompressed text.
            return entries.get(href).length;
        }

        @Override
        public PackSource getPublication() {
            // Returns the same object getRendition returns.
            return getRendition();
        }

        /**
         * Nothing to release, since all entries already sit in memory.
         */
        @Override
        public void close() {
        }
    }

    /** PackBook's page layout over the EPUB's rendition. */
    static class EpubPages extends PackBook {
        /**
         * PackBook's layout reads the rendition and the entry streams through this EPUB, using the
         * two overrides below.
         */
        final ZipEpub epub;

        EpubPages(ZipEpub epub) {
            this.epub = epub;
        }

        @Override
        public Rendition2 getRendition() {
            return epub.getRendition();
        }

        @Override
        public InputStream open(String path) throws IOException {
            return epub.open(path);
        }
    }

    @Test
    public void readsTheBookAndLaysItsChaptersOutIntoPages() throws Exception {
        // The OPF media type and ltr give a readable rendition.
        ZipEpub epub = new ZipEpub(epub("application/oebps-package+xml", "ltr", ""));
        Rendition2 rendition = epub.getRendition();

        NavLink[] spine = rendition.getSpineItems();
        assertEquals(2, spine.length);
        // Spine hrefs are resolved against the OPF's folder, so ch1.xhtml becomes OEBPS/ch1.xhtml.
        assertEquals("OEBPS/ch1.xhtml", spine[0].getEntry().getHref());
        assertEquals("OEBPS/ch2.xhtml", spine[1].getEntry().getHref());
        assertEquals(PageDirection.LEFT_TO_RIGHT, rendition.getPageDirection());
        ResourceItem[] toc = rendition.getImages();
        assertEquals(2, toc.length);
        assertEquals("One", toc[0].getHref());

        // In ltr the layout puts chapter one on the left and chapter two on the right, both at the
        // same position, so they form one spread.
        PageLayout layout = new EpubPages(epub).getOrCreate();
        assertEquals(2, layout.getPageCount());
        List pages = layout.getPages();
        assertEquals(2, pages.size());
        ItemInfo left = (ItemInfo) pages.get(0);
        ItemInfo right = (ItemInfo) pages.get(1);
        assertEquals(Alignment.LEFT, left.alignment);
        assertEquals("OEBPS/ch1.xhtml", left.content.getName());
        assertEquals(Alignment.RIGHT, right.alignment);
        assertEquals(left.position, right.position);
    }

    /** The book file opened as the content loader opens it, handed to the viewer as the book view hands it. */
    @Test
    public void aReflowableEpubFileIsLaidOutIntoPagesByTheViewer() throws Exception {
        java.io.File file = java.io.File.createTempFile("book", ".epub");
        java.nio.file.Files.write(file.toPath(), epub("application/oebps-package+xml", "ltr", ""));
        // PlainStreamReader opens the temp file by path and supplies the file provider, current
        // index, page direction and display mode handed to open.
        PlainStreamReader book = new PlainStreamReader(file.getPath());
        PageSurfaceView view = new PageSurfaceView(RuntimeEnvironment.getApplication());
        view.initialize(new MarsInitParams.Builder().setReplacedElementHeightQuirkEnabled(true).build());
        // One-element arrays let the listener and the lambda store results, since locals used
        // inside them must be effectively final.
        List[] loaded = new List[1];
        view.setOnPageChangedListener(new PageSurfaceView.PageChangedListener() {
            @Override
            public void onPagesLoaded(int currentPage, List pages, boolean atStart, boolean atEnd) {
                loaded[0] = pages;
            }

            @Override
            public void onPageChanged(int pageIndex, int firstPage, int lastPage, boolean atStart, boolean atEnd) {
            }
        });
        boolean[] ran = new boolean[1];
        // Queued before open; the test expects it to have run once the looper has been idled.
        view.runWhenReady(() -> ran[0] = true);

        // The display mode is passed as its enum ordinal, and navigation targets the beginning.
        view.open(book.createFileProvider(null), 0, book.getCurrentIndex(), NavigationTarget.beginning(),
                book.getPageDirection(), book.getDisplayMode().ordinal());
        // Loading finishes only when the main looper runs, and onPagesLoaded then reports page 0.
        ShadowLooper.idleMainLooper();

        assertEquals(2, view.getPageCount());
        assertEquals(List.of(0), loaded[0]);
        assertTrue(ran[0]);
        // From page 0 one step forward reaches page 1, the last, so the next moveForward returns
        // false.
        assertTrue(view.moveForward(null));
        assertEquals(List.of(1), view.getCurrentPageIndexes());
        assertFalse(view.moveForward(null));
        book.close();
    }

    @Test
    public void rightToLeftBooksFillTheRightPageFirstAndRangesAreChecked() throws Exception {
        // With rtl the first chapter takes the right page and the second the left.
        PageLayout layout = new EpubPages(new ZipEpub(epub("application/oebps-package+xml", "rtl", ""))).getOrCreate();
        List pages = layout.getPages();
        assertEquals(Alignment.RIGHT, ((ItemInfo) pages.get(0)).alignment);
        assertEquals("OEBPS/ch1.xhtml", ((ItemInfo) pages.get(0)).content.getName());
        assertEquals(Alignment.LEFT, ((ItemInfo) pages.get(1)).alignment);

        // The range has an inclusive begin and an exclusive end: (1, 2) covers page 1 only, an end
        // of 3 exceeds the 2 pages and throws IndexOutOfBoundsException, and an equal begin and
        // end is an empty range that throws IllegalArgumentException.
        layout.setPageRange(1, 2);
        assertEquals(1, layout.getBeginPageIndex());
        try {
            layout.setPageRange(0, 3);
            throw new AssertionError("an end past the page count is refused");
        } catch (IndexOutOfBoundsException expected) {
        }
        try {
            layout.setPageRange(1, 1);
            throw new AssertionError("an empty range is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** Two default pages wait as a spread when a left-aligned page comes: the spread goes first, in order. */
    @Test
    public void aLeftPageAfterTwoPendingPagesComesAfterThem() throws Exception {
        // Adds a third chapter to the manifest and appends it to the spine with the
        // page-spread-left property.
        String opf = opf("ltr").replace("</manifest>",
                        "<item id=\"c3\" href=\"ch3.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>")
                .replace("</spine>", "<itemref idref=\"c3\" properties=\"page-spread-left\"/></spine>");
        // The zip is built directly so that the changed OPF can be used, with no container
        // comment.
        byte[] zip = zip("mimetype", "application/epub+zip",
                "META-INF/container.xml", String.format(CONTAINER, "application/oebps-package+xml"),
                "OEBPS/content.opf", opf, "OEBPS/nav.xhtml", NAV,
                "OEBPS/ch1.xhtml", chapter("One"), "OEBPS/ch2.xhtml", chapter("Two"),
                "OEBPS/ch3.xhtml", chapter("Three"));
        // The layout holds three pages, with ch2 at index 1 and ch3 at index 2.
        List pages = new EpubPages(new ZipEpub(zip)).getOrCreate().getPages();
        assertEquals(3, pages.size());
        assertEquals("OEBPS/ch2.xhtml", ((ItemInfo) pages.get(1)).content.getName());
        assertEquals("OEBPS/ch3.xhtml", ((ItemInfo) pages.get(2)).content.getName());
    }

    /** A packed book's contents section is found when its key differs from the target name in case. */
    @Test
    public void theContentsSectionIsFoundWhateverItsCase() throws Exception {
        // The section key Book.json differs from the requested name book.json only in case, and
        // its one jpeg item counts as supported.
        String json = "{\"Book.json\":{\"contents\":[{\"file\":\"p1\",\"index\":1,\"type\":\"jpeg\"}]}}";
        ManifestParser manifest = new ManifestParser(
                new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), "book.json");
        assertEquals(1, manifest.getSupportedItems().size());
    }

    @Test
    public void aPlainEpubIsReadFromItsFileOrFolder() throws Exception {
        byte[] bytes = epub("application/oebps-package+xml", "rtl", "");
        java.io.File file = java.io.File.createTempFile("book", ".epub");
        java.nio.file.Files.write(file.toPath(), bytes);
        // Unpacks the same zip into a temp folder, making each entry's parent directories, so both
        // layouts hold identical files.
        java.io.File folder = java.nio.file.Files.createTempDirectory("book").toFile();
        for (Map.Entry<String, byte[]> e : entries(bytes).entrySet()) {
            java.io.File f = new java.io.File(folder, e.getKey());
            f.getParentFile().mkdirs();
            java.nio.file.Files.write(f.toPath(), e.getValue());
        }
        // The file and the folder pass the same checks: two spine items, right-to-left order, and
        // a chapter two size equal to its text length, which for this ASCII text is also its UTF-8
        // byte count.
        for (java.io.File path : new java.io.File[] {file, folder}) {
            PlainStreamReader reader = new PlainStreamReader(path.getPath());
            assertEquals(2, reader.getRendition().getSpineItems().length);
            assertEquals(PageDirection.RIGHT_TO_LEFT, reader.getRendition().getPageDirection());
            assertEquals(chapter("Two").length(), reader.getEntrySize("OEBPS/ch2.xhtml"));
            reader.close();
        }
        try {
            // A path that does not exist makes the constructor throw FileNotFoundException.
            new PlainStreamReader(new java.io.File(folder, "none.epub").getPath());
            throw new AssertionError("a missing book is refused");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void containerRules() throws Exception {
        // A rootfile media type of text/plain yields no rendition.
        assertNull(new ZipEpub(epub("text/plain", "ltr", "")).getRendition());

        // With a null argument, the provider serves chapter text with its alternate stylesheet
        // link unchanged.
        FileProvider plain = new ZipEpub(epub("application/oebps-package+xml", "ltr", "")).createFileProvider(null);
        assertTrue(read(plain.getInputStream("OEBPS/ch1.xhtml")).contains("alternate stylesheet"));
        // For this provider, isScrambled is true for the upper-case .JPG path and false for .png.
        assertTrue(plain.isScrambled("OEBPS/p.JPG"));
        assertFalse(plain.isScrambled("OEBPS/p.png"));
        // An absent entry gives a null stream from the provider rather than an exception.
        assertNull(plain.getInputStream("OEBPS/none.xhtml"));

        ZipEpub legacy = new ZipEpub(epub("application/oebps-package+xml", "ltr",
                "<!-- Converter: release_20121122 build -->"));
        // With the converter comment in container.xml, the rendition is still found.
        assertNotNull(legacy.getRendition());
        // With the comment present, the provider rewrites the alternate stylesheet link into
        // rel="stylesheet".
        String text = read(legacy.createFileProvider(href -> href.endsWith(".png")).getInputStream("OEBPS/ch1.xhtml"));
        assertTrue(text, text.contains("<link rel=\"stylesheet\""));
        // With this filter, the provider does not report the .jpg path as scrambled.
        assertFalse(legacy.createFileProvider(href -> href.endsWith(".png")).isScrambled("OEBPS/p.jpg"));
    }

    /**
     * Decodes the whole stream as UTF-8 and leaves closing it to the caller.
     */
    static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
