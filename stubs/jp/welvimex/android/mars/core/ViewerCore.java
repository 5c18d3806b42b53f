/*
 * Stand-in for the viewer engine's core, the native reflowing renderer that no registry serves and
 * that is not rebuilt here. It keeps the geometry that the page layout and the controllers set and
 * read (three page slots: previous 0, current 1, next 2), lays a book out plainly (one page for
 * each chapter that the spine lists, read through the book's file provider, no text is typeset),
 * finds a word's matches in the chapters' text and their pages, locates a page by its chapter's
 * spine item (a CFI) or file (a link), and handles none of the engine's messages. Only the members
 * the project calls.
 */
package jp.welvimex.android.mars.core;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import java.io.DataInput;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import epub.EpubPublication;
import epub.NavLink;
import epub.PackSource;
import epub.Rendition2;

import image.pipeline.Size;
import page.PagePosition;

public class ViewerCore {

    /** Handles one kind of the engine's messages. */
    public interface MessageHandler {
        boolean handle(DataInput input) throws IOException;
    }

    /** Reads one kind of the engine's records. */
    public interface ViewerInputReader {
        boolean handle(DataInput input) throws IOException;
    }

    /** Where page requests go; the stand-in has no engine to send them to. */
    public static class CallbackRegistry {
        public static void sendRequest(CallbackRegistry registry, int pageIndex) {
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Rect[] pageRects = {new Rect(), new Rect(), new Rect()};
    private boolean rightToLeft;
    private float density = 1.0F;
    private FileProvider provider;
    private NavLink[] chapters = new NavLink[0];

    public static void postRunnable(ViewerCore core, Runnable runnable) {
        core.handler.post(runnable);
    }

    // The engine's messages: with no engine, none arrives and none is handled.
    public static boolean readAnnotation(ViewerCore core, DataInput input) { return false; }
    public static boolean readBookmark(ViewerCore core, DataInput input) { return false; }
    public static boolean readClearState(DataInput input) { return false; }
    public static boolean readCompositorEvent(ViewerCore core, DataInput input) { return false; }
    public static boolean readContentInfo(ViewerCore core, DataInput input) { return false; }
    public static boolean readDisplayState(ViewerCore core, DataInput input) { return false; }
    public static boolean readFlush(DataInput input) { return false; }
    public static boolean readFontFamilies(ViewerCore core, DataInput input) { return false; }
    public static boolean readLayout(ViewerCore core, DataInput input) { return false; }
    public static boolean readLayoutInfo(ViewerCore core, DataInput input) { return false; }
    public static boolean readNavigation(ViewerCore core, DataInput input) { return false; }
    public static boolean readNavigationInfo(ViewerCore core, DataInput input) { return false; }
    public static boolean readPageInfo(ViewerCore core, DataInput input) { return false; }
    public static boolean readPageRequest(ViewerCore core, DataInput input) { return false; }
    public static boolean readRectUpdate(ViewerCore core, DataInput input) { return false; }
    public static boolean readScale(ViewerCore core, DataInput input) { return false; }
    public static boolean readSelection(ViewerCore core, DataInput input) { return false; }
    public static boolean readSettingsInfo(ViewerCore core, DataInput input) { return false; }
    public static boolean readSpreadInfo(ViewerCore core, DataInput input) { return false; }
    public static boolean readSpreadUpdate(ViewerCore core, DataInput input) { return false; }
    public static boolean readTextRequest(ViewerCore core, DataInput input) { return false; }
    public static boolean readViewportInfo(ViewerCore core, DataInput input) { return false; }

    /**
     * Reads the book's container and package through the provider and lays out one page for each
     * chapter of the first rendition's spine.
     *
     * @return the page count; 0 when the book has no rendition
     */
    int layOut(final FileProvider provider) {
        Rendition2 rendition = new EpubPublication() {
            @Override
            public InputStream open(String path) throws IOException {
                InputStream in = provider.getInputStream(path);
                if (in == null) {
                    throw new FileNotFoundException(path);
                }
                return in;
            }

            @Override
            public long getEntrySize(String href) {
                return provider.getContentSize(href);
            }

            @Override
            public PackSource getPublication() {
                return getRendition();
            }

            @Override
            public void close() {
            }
        }.getRendition();
        this.provider = provider;
        chapters = (rendition == null) ? new NavLink[0] : rendition.getSpineItems();
        return chapters.length;
    }

    /**
     * The location of a laid-out page: the CFI of its chapter's spine item (the spine's step 6, the
     * item's even step), the form the viewer parses (EpubCfi).
     *
     * @return the CFI; null when no such page is laid out
     */
    String getPageCfi(int page) {
        return (page < 0 || page >= chapters.length) ? null : "epubcfi(/6/" + 2 * (page + 1) + ")";
    }

    /**
     * The page of a location: a CFI's spine item's page (the inverse of getPageCfi), or the page of
     * the chapter whose file the link names (its path in the book, a fragment left out).
     *
     * @return the page; -1 when no laid-out page is there
     */
    int getPageOf(String location) {
        if (app.epubcfi.EpubCfi.isWellFormed(location)) {
            int page = app.epubcfi.EpubCfi.parseSpineIndex(location);
            return page < chapters.length ? page : -1;
        }
        String href = location.contains("#") ? location.substring(0, location.indexOf('#')) : location;
        for (int page = 0; page < chapters.length; page++) {
            if (chapters[page].getEntry().getHref().equals(href)) {
                return page;
            }
        }
        return -1;
    }

    /**
     * Finds the query's matches in the text of the laid-out chapters (their bodies, tags left
     * out), each chapter read when the search reaches it.
     *
     * @return the page of each match, in reading order; null when a chapter cannot be read
     */
    int[] findMatchPages(String query, boolean matchCase) {
        String word = matchCase ? query : query.toLowerCase(Locale.ROOT);
        java.util.List<Integer> pages = new java.util.ArrayList<>();
        for (int page = 0; page < chapters.length; page++) {
            String text;
            try (InputStream in = provider.getInputStream(chapters[page].getEntry().getHref())) {
                if (in == null) {
                    return null;
                }
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                        .replaceAll("(?s)<head.*?</head>|<[^>]*>", "");
            } catch (IOException e) {
                return null;
            }
            if (!matchCase) {
                text = text.toLowerCase(Locale.ROOT);
            }
            for (int at = text.indexOf(word); at >= 0 && !word.isEmpty(); at = text.indexOf(word, at + word.length())) {
                pages.add(page);
            }
        }
        int[] found = new int[pages.size()];
        for (int i = 0; i < found.length; i++) {
            found[i] = pages.get(i);
        }
        return found;
    }

    PageState getState() {
        return PageState.BLANK;
    }

    boolean isRightToLeft() {
        return rightToLeft;
    }

    void setRightToLeft(boolean rightToLeft) {
        this.rightToLeft = rightToLeft;
    }

    float getDensity() {
        return density;
    }

    float getPageScale(int index) {
        return 1.0F;
    }

    float getPageMargin() {
        return 0.0F;
    }

    /**
     * The page's size fitted into the view and scaled; with no document, the view's own size.
     */
    Size getSizeByScaling(int index, float scale, int viewWidth, int viewHeight) {
        return new Size(Math.max(1, Math.round(viewWidth * scale)), Math.max(1, Math.round(viewHeight * scale)));
    }

    int getPageWidth(int index) {
        return pageRects[index].width();
    }

    int getPageHeight(int index) {
        return pageRects[index].height();
    }

    int getPageLeft(int index) {
        return pageRects[index].left;
    }

    int getPageTop(int index) {
        return pageRects[index].top;
    }

    Rect getPageRect(int index) {
        return new Rect(pageRects[index]);
    }

    void setPageRect(int index, int left, int top, int right, int bottom) {
        pageRects[index].set(left, top, right, bottom);
    }

    void offsetPage(int index, int dx, int dy) {
        pageRects[index].offset(dx, dy);
    }

    int getPageState(int index) {
        return 0;
    }

    int getPageOffset(int index) {
        return 0;
    }

    boolean isDoublePage(int index) {
        return false;
    }

    boolean isPageInSpread(int index) {
        return false;
    }

    boolean isPageVisible(int index) {
        return index == 1;
    }

    int getPreviousIndex() {
        return -1;
    }

    int getNextIndex() {
        return -1;
    }

    boolean hasLeadingPage() {
        return false;
    }

    boolean hasTrailingPage() {
        return false;
    }

    void switchToFirstPage() {
    }

    void switchToThirdPage() {
    }

    void syncLayouts() {
    }

    void requestRender() {
    }

    PagePosition getPageTurnRegionPlaceholder() {
        return PagePosition.NONE;
    }

    PagePosition getBindingMode() {
        return PagePosition.NONE;
    }

    int getStatus() {
        return 0;
    }

    int getZoomMode() {
        return 0;
    }

    CompositorControl createCompositor(boolean left) {
        return new CompositorControl() {
            private CompositorListener listener;

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void start() {
                if (listener != null) {
                    listener.onStartRendering();
                    listener.onFinishRendering();
                }
            }

            @Override
            public void setListener(CompositorListener listener) {
                this.listener = listener;
            }

            @Override
            public void destroy() {
                listener = null;
            }
        };
    }

    void detachSpreadFromCompositor(int index) {
    }
}
