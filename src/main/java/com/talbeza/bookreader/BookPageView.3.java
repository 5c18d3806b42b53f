package com.talbeza.bookreader;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;
import java.util.Arrays;
import java.util.List;

import jp.welvimex.android.mars.core.DisplayablePageProvider;
import pageview.BasePageView;
import app.reader.view.BookPageKey;
import reader.Orientation;
import app.reader.view.PageNameConsumer;
import app.reader.view.PageStartTask;
import app.reader.view.ResultConsumer;

public class BookPageView extends FrameLayout {

    // Represent the gesture to turn the page.
    public enum PageChangingGesture {
        FLICK_AND_SWIPE,
        FLICK,
        SWIPE,
        DISABLE
    }

    // Represent the color of background.
    public enum BackgroundColorType {
        BACKGROUND_COLOR,
        BLANK_SPACE_COLOR
    }

    // for search
    public enum SearchOption {
        IGNORE_CASE, // Case-insensitive search.
        WRAP
    }

    private class DisplayablePageLimitProvider implements
            DisplayablePageProvider {

        @Override
        public int getFallbackPage() {
            return 0; // Shows the beginning of the book.
        }

        @Override
        public int getDisplayableLimitPage() {
            // Returns -1 when no positive limit is configured.
            int dividerWidth = bookConfig.getDividerWidth();
            // A divider width of 5 gives limit page 4, so the width counts pages and the result is
            // the last allowed zero-based index. A width of 0 or less gives -1.
            return (dividerWidth > 0) ? (dividerWidth - 1) : -1;
        }

    };

    private static final PageComparator pageComparator = new PageComparator();

    private epub.ScrollDirection pageDirection;

    private ContentLoader contentLoader;

    private List<Integer> pageList = null;

    private PageSelectionHelper archiveLoader;

    private jp.welvimex.android.mars.core.s_2 marsView;
    private jp.welvimex.android.chogazo.core.q_2 bookView;

    private final RectF rectB = new RectF();
    private final PointF leftCenter = new PointF();
    private PageFrame leftPanel;
    private PageFrame pendingPageHandler;

    private final SearchCallback searchCallback = new SearchCallback();

    private final DisplaySettings bookConfig;
    private boolean externalFlag = false;

    private PageImageView fileHandler;

    private final PageStatusListener drawListener2 = new PageStatusListener();

    private final MediaMessageHandler scriptMessageListener = new MediaMessageHandler();

    private final BidirectionalIntMap pageCache = new BidirectionalIntMap();

    private int currentPageIndex = -1;

    public static void applyOptions(
            BookPageView view, ResultConsumer searchResultConsumer,
            ContentLoader.RequestParam[] requestParamArray, BookPageKey[] idxArray,
            boolean bFlag, ContentLoader.PageInfo[] pageinfo) {
        view.resolveSpanLinks(
                searchResultConsumer, requestParamArray, idxArray,
                bFlag, pageinfo);
    }

    private static void invokeCallback(
            ResultConsumer callback, Object consumer) {
        if (callback != null) {
            callback.accept(consumer);
        }
    }

    // Background color is drawn per layer, other types all at once.
    private static jp.welvimex.android.chogazo.core.q_2.q_3 toDrawMode(BackgroundColorType type) {
        if (type == BackgroundColorType.BACKGROUND_COLOR) {
            return jp.welvimex.android.chogazo.core.q_2.q_3.PER_LAYER;
        }
        return jp.welvimex.android.chogazo.core.q_2.q_3.ALL_AT_ONCE;
    }

    private Runnable toRunnable(final ResultConsumer callback) {
        // A null callback yields no task at all rather than a task that does nothing.
        return (callback != null)
                ? new PageStartTask(callback)
                : null;
    }

    private void releaseMarsView() {
        if (marsView == null) {
            return;
        }
        marsView.o0();
        removeView(marsView);
        marsView = null;
    }

    private void releasePageView() {
        BasePageView pageView = bookView;
        if (pageView == null) {
            return;
        }
        // The field is cleared only after the view has been released and removed, so a second call
        // returns early.
        pageView.release();
        bookView.j0();
        removeView(bookView);
        bookView = null;
    }

    private void applyViewSettings() {
        if (bookView == null) {
            return;
        }
        applyPageAlignment(bookView.getBook());
        // This switch depends on the declaration order of the page layout enum. Reordering its
        // constants silently changes which fit mode each setting selects. Only the default branch
        // spreads in landscape.
        switch (bookConfig.getPageLayout().ordinal()) {
        case 0:
            bookView.s1(false, jp.welvimex.android.chogazo.core.q_2.y_2.FIT_CENTER);
            break;
        case 1:
            bookView.s1(false, isLandscape()
                    ? jp.welvimex.android.chogazo.core.q_2.y_2.FIT_WIDTH
                    : jp.welvimex.android.chogazo.core.q_2.y_2.FIT_CENTER);
            break;
        default:
            bookView.s1(isLandscape(), jp.welvimex.android.chogazo.core.q_2.y_2.FIT_CENTER);
            break;
        }
        // Top-to-bottom direction forces vertical scrolling and a zero page gap, overriding the
        // configured orientation and gap.
        Orientation orientation = (pageDirection == epub.ScrollDirection.TOP_TO_BOTTOM)
                ? Orientation.VERTICAL : bookConfig.getOrientation();
        bookView.setVerticalScroll(orientation == Orientation.VERTICAL);
        int newPageGap = (pageDirection == epub.ScrollDirection.TOP_TO_BOTTOM) ? 0 : bookConfig.
                        getPageGap();
        bookView.setPageGap(newPageGap);
        bookView.setBackgroundColor(bookConfig.getStartPage());
        bookView.setPageLayoutAreaBackgroundColor(bookConfig.getMarginRight());
        bookView.setGutterEnabled(bookConfig.getVisibility() == DisplaySettings.Visibility.VISIBLE);
        bookView.setLockScrollDirection(bookConfig.isCoverVisible());
        Bitmap coverImage = bookConfig.getCoverBitmap();
        // A cover bitmap becomes the only error image and pauses drawListener2. Without one, both
        // are reset, so repeated calls never leave a stale pause.
        if (coverImage == null) {
            bookView.setErrorImages(null);
            drawListener2.setPaused(false);
        } else {
            bookView.setErrorImages(new Bitmap[] { coverImage });
            drawListener2.setPaused(true);
        }
    }

    private void applyPageAlignment(jp.welvimex.android.chogazo.core.h_2 pageLayout) {
        if (pageLayout == null) {
            return;
        }
        // Like the layout switch, this depends on the enum's declaration order. Ordinal 0 clears
        // the alignment by passing null, and unknown ordinals leave the layout untouched.
        switch (bookConfig.getTextAlign().ordinal()) {
        case 0:
            pageLayout.j(null);
            break;
        case 1:
            pageLayout.j(jp.welvimex.android.chogazo.core.I_2.CENTER);
            break;
        case 2:
            pageLayout.j(jp.welvimex.android.chogazo.core.I_2.LEFT);
            break;
        case 3:
            pageLayout.j(jp.welvimex.android.chogazo.core.I_2.RIGHT);
            break;
        default:
            break;
        }
    }

    private void applyOverlaySettings() {
        fileHandler.setSecondaryDrawable(bookConfig.getStartHandle());
        fileHandler.setPrimaryDrawable(bookConfig.getEndHandle());
    }

    private static int[] toSortedPageNumbers(List<Integer> pageList,
            boolean reorder) {
        // Convert zero-based page indexes to one-based page numbers.
        int count = pageList.size();
        int[] result = new int[count];
        for (int i = 0; i < count; ++i) {
            result[i] = pageList.get(i) + 1;
        }
        // When reorder is set, indexes [4, 0, 2] become [1, 3, 5]. Otherwise the list order is
        // kept as [5, 1, 3].
        if (reorder) {
            Arrays.sort(result);
        }
        return result;
    }

    private String findMatchingPageName(String pageName) {
        if (bookView == null) {
            return null;
        }
        List<Integer> pageList = bookView.getConnectedPageIndexes();
        if (pageList == null) {
            return null;
        }
        bookView.getBook();
        for (Integer pageIndex : pageList) {
            String filePath = bookView.q0(pageIndex);
            // The full path is checked before the file name on each page, and the first match in
            // connected-page order wins. pageName must not be null.
            boolean hasFilePath = (pageName.equals(filePath));
            if (hasFilePath) {
                return filePath;
            }
            String fileName = bookView.p0(pageIndex);
            if (fileName != null) {
                boolean hasFileName = (pageName.equals(fileName));
                if (hasFileName) {
                    return fileName;
                }
            }
        }
        return null;
    }

    private void setStartSearchCallback(ResultConsumer callback) {
        if (marsView == null) {
            return;
        }
        // The callback is replaced only while marsView exists. Otherwise it is dropped without
        // being called.
        searchCallback.replaceCallback(callback);
    }

    // Resolves a link URI to a page index, or -1 if it can't be resolved.
    private int resolvePageIndex(Uri location) {
        if (bookView == null) {
            return -1;
        }
        boolean isSpineIndex = SolneVexUtils.isSpineIndex(location.toString());
        if (!isSpineIndex) {
            jp.welvimex.android.mars.core.s_2.h_2 range = SolneVexUtils
                    .parseCharIndex(location.toString());
            if (range == null) {
                Uri normalizedUri = SolneVexUtils.normalizeUri(location);
                    if (normalizedUri == null) {
                        return -1;
                    }
                    String cfi = SolneVexUtils.toCfiString(normalizedUri);
                    // The lookup through r0 is tried first, and s0 is used only when it returns
                    // -1.
                    int result = bookView.r0(cfi);
                    if (result != -1) {
                        return result;
                    }
                    return bookView.s0(cfi);
            }
            int pageIndex = range.a;
            if (pageIndex < 0) {
                return -1;
            }
            // Indexes at or past the count without blank pages are rejected. With 10 such pages,
            // only 0 to 9 pass.
            if (pageIndex >= bookView.getPageCountWithoutBlankPage()) {
                return -1;
            }
            return pageIndex;
        }
        int spineIndex = SolneVexUtils.parseSpineIndex(location.toString());
        // Spine indexes are one-based, so anything below 1 is rejected. The key found in pageCache
        // is one-based and is shifted to a zero-based page index, so key 5 becomes index 4.
        return (spineIndex >= 1) ? (pageCache.findKeyForValue(spineIndex) - 1)
                : -1;
    }

    private void searchText(String query,
            ResultConsumer callback) {
        if (archiveLoader == null) {
            // Without a loader, the callback still runs once, with null, so callers are never left
            // waiting.
            invokeCallback(callback, null);
            return;
        }
        archiveLoader.addSpanSearch(query, new PageNameConsumer(this, callback));
    }

    /**
     * Injects the media controller script into the viewer.
     */
    private void injectMediaController() {
        if (marsView == null) {
            return;
        }
        boolean audioExternal = shouldUseExternal(bookConfig
                .getImageSourceOverride());
        boolean videoExternal = shouldUseExternal(bookConfig.getImageSource());
        StringBuilder sb = new StringBuilder();
        // The variable is declared ahead of the asset script's text in the same injected string.
        sb.append("var _PUBLUS_READER = {};\n");
        sb.append("_PUBLUS_READER.externalPlayerMedia = [");
        // The comma is written only when both entries are present. Both give ['audio', 'video'],
        // and neither gives an empty array.
        if (audioExternal || videoExternal) {
            if (audioExternal) {
                sb.append("'audio'");
            }
            if (videoExternal) {
                if (audioExternal) {
                    sb.append(", ");
                }
                sb.append("'video'");
            }
        }
        sb.append("];\n");
        readAssetLines(sb, "publus_reader/media_controller.js");
        marsView.setJavaScriptMessageListener(scriptMessageListener);
        marsView.setInjectingJavaScript(sb.toString());
    }

    private static void assertMainThread() {
        // Any call from another thread fails at once instead of touching views.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(
                    "BookPageView must be invoked from the main thread.");
        }
    }

}
