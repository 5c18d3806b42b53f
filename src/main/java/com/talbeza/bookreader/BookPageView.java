package com.talbeza.bookreader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.reader.view.BookPageKey;
import app.reader.view.BookEventListener;
import app.reader.view.ContentSource;
import app.reader.view.ImageLoaderCallback;
import reader.LayoutCallback;
import app.reader.view.LinkFilter;
import app.reader.view.PageArrayListener;
import app.reader.view.PageOverlay;
import app.reader.view.ResultConsumer;
import reader.StateListener;
import app.reader.view.ToggleListener;
import app.reader.view.ViewActionListener;
import app.reader.view.VisibilityListener;
import epub.NavLink;
import epub.ScrollDirection;
import jp.welvimex.android.mars.core.DisplayablePageProvider;
import jp.welvimex.android.mars.core.FileProvider;
import jp.welvimex.android.mars.core.MarsInitParams;
import jp.welvimex.android.mars.core.NavErrorHandler;
import jp.welvimex.android.mars.core.OpfErrorHandler;
import jp.welvimex.android.mars.core.u0_2;
import jp.welvimex.android.mars.core.v0_2;

/**
 * Hosts the page renderers and the overlays above them. Settings live in fields so that a renderer
 * created later by createPageView or createMarsView picks them up.
 */
public class BookPageView extends FrameLayout {

    private static class PageComparator implements Comparator {

        /**
         * Orders regions by ascending page index.
         */
        public int compareByPosition(PageRegion reg1, PageRegion reg2) {
            return reg1.getPageIndex() - reg2.getPageIndex();
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            // Every element compared must be a PageRegion, or the cast throws ClassCastException.
            return compareByPosition((PageRegion) obj1, (PageRegion) obj2);
        }
    }

    private class AnalysisListener implements jp.welvimex.android.mars.core.s_2.B_2 {

        @Override
        public void c(boolean flag) {
            // The incomplete-analysis handling runs before the loading indicator hears of the
            // start.
            if (!flag) {
                BookPageView.this.handleIncompleteAnalysis();
            }
            BookPageView.this.loadingIndicator.notifyAnalysisStarted(flag);
        }

        @Override
        public void d(boolean flag) {
            BookPageView.this.loadingIndicator.notifyAnalysisFinished(flag);
        }
    }

    private class TouchListener implements v0_2 {

        @Override
        public void a(u0_2 errorInfo) {
            // The exception type is derived from the same error info that is attached to it.
            BookPageView.this.reportError(new BookReaderException(
                    BookReaderException.ErrorType.fromErrorInfo(errorInfo),
                    errorInfo));
        }
    }

    private class ChapterListListener implements jp.welvimex.android.mars.core.y_2 {

        @Override
        public void a(jp.welvimex.android.mars.core.x_2[] chapters) {
            // Each new chapter list replaces the stored JSON key in full.
            BookPageView.this.appliedPageCountKey = com.talbeza.bookreader.PageCacheJsonWriter.toJson(chapters);
        }
    }

    /**
     * Answers true to every OPF problem. It holds no state, so one instance serves the view.
     */
    private static class LenientOpfErrorHandler implements OpfErrorHandler {

        @Override
        public boolean onInvalidMetadataViewportValue() {
            return true;
        }

        @Override
        public boolean onItemMediaTypeNotSpecified() {
            return true;
        }

        @Override
        public boolean onItemResourceNotFound() {
            return true;
        }

        @Override
        public boolean onItemrefToNonExistentItem() {
            return true;
        }

        @Override
        public boolean onUniqueIdentifierNotFound() {
            return true;
        }

        @Override
        public boolean onUniqueIdentifierNotSpecified() {
            return true;
        }

        @Override
        public boolean onUnknownGlobalDirection() {
            return true;
        }
    }

    /**
     * Answers true to every navigation problem except onTreatSpanWithAAsLink, which answers false.
     */
    private static class LenientNavErrorHandler implements NavErrorHandler {

        @Override
        public boolean onAElementWithoutHrefExists() {
            return true;
        }

        @Override
        public boolean onEmptyItemExists() {
            return true;
        }

        @Override
        public boolean onNamelessItemExists() {
            return true;
        }

        @Override
        public boolean onNoListAfterHeading() {
            return true;
        }

        @Override
        public boolean onSpanElementWithoutSublistExists() {
            return true;
        }

        @Override
        public boolean onTocNotFound() {
            return true;
        }

        @Override
        public boolean onTreatSpanWithAAsLink() {
            return false;
        }

        @Override
        public boolean onUnexpectedXhtmlNamespace() {
            return true;
        }

        @Override
        public boolean onUnrecognizedChildElement() {
            return true;
        }
    }

    private class DisplayablePageLimitProvider implements DisplayablePageProvider {
        @Override
        public int getDisplayableLimitPage() {
            // A limit of 0 or below gives -1. A positive limit is turned into a zero-based page
            // index, so 10 gives 9.
            int delegateLimit = BookPageView.this.bookConfig.getDisplayableLimit();
            if (delegateLimit <= 0) {
                return -1;
            }
            return delegateLimit - 1;
        }

        @Override
        public int getFallbackPage() {
            // Always falls back to the first page.
            return 0;
        }
    }

    static class IdContentLoader {
        private final ContentLoader restore;

        IdContentLoader(FileProvider provider, NavLink[] navLinks, ClientConfig config) {
            restore = new ContentLoader(provider, navLinks, config);
        }

        public static void acceptFirstItem(ResultConsumer resultConsumer, ContentLoader.PageInfo[] pageInfo) {
            acceptFirstItemId(resultConsumer, pageInfo);
        }

        private static void acceptFirstItemId(ResultConsumer resultConsumer, ContentLoader.PageInfo[] pageInfo) {
            // A null array delivers null. A non-null array must hold at least one entry, and only
            // its first id is passed on.
            String id = (pageInfo != null) ? pageInfo[0].id : null;
            resultConsumer.accept(id);
        }

        void loadItem(ContentLoader.RequestType type, String id, ResultConsumer resultConsumer) {
            // The request carries a single parameter under the key "id".
            ContentLoader.RequestParam[] params = { new ContentLoader.RequestParam("id", id) };
            restore
                    .request(type, params, false, new com.talbeza.bookreader.ImageCallback(resultConsumer));
        }

        void clearSearchHighlight() {
            // Clears under the same "id" key that loadItem requests with.
            restore.clearByKey("id");
        }

        void closeSearch() {
            restore.cancelAll();
        }
    }

    private static final PageComparator pageComparator = new PageComparator();
    private ImageLoaderCallback externalMediaPlayerListener;
    private com.talbeza.bookreader.TapListener tapEventListener;
    private MotionEvent lastMotionEvent;
    private com.talbeza.bookreader.PageChangeListener pageChangeListener;
    private ContentLoader contentLoader;
    private VisibilityListener drawListener;
    private IdContentLoader idContentLoader;
    private BookEventListener selectionListener;
    private PageSelectionHelper archiveLoader;
    private ViewActionListener customViewListener;
    private LinkFilter fileScrambleListener;
    private ScrollDirection pageDirection;
    private StateListener analysisListener;
    private PageArrayListener scrollListener;
    private com.talbeza.bookreader.PageFrame pendingPageHandler;
    private ContentSource defaultVideoPosterProvider;
    private ToggleListener toggleListener;
    private LayoutCallback layoutCallback;
    private PageOverlay startSelectionHandle;
    private PageOverlay endSelectionHandle;
    private com.talbeza.bookreader.PageAccessibilityView pageChangeHandler;
    private com.talbeza.bookreader.PageAccessibilityView pageChangeOverlay;
    private jp.welvimex.android.mars.core.s_2 marsView;
    private com.talbeza.bookreader.PageImageView fileHandler;
    private jp.welvimex.android.chogazo.core.q_2 bookView;
    private PinchListener scaleListener;
    private com.talbeza.bookreader.SpreadView eventOverlay;
    private VideoOverlay customViewManager;
    private final PageStateTracker pageChangeListener2 = new PageStateTracker();
    private final AnalysisListener analysisListener2 = new AnalysisListener();
    private final ReaderEventListener chogazoListener = new ReaderEventListener();
    private final RenderLock loadingIndicator = new RenderLock();
    /**
     * Backed by a ConcurrentHashMap, so entries can be added and removed from several threads
     * without a lock.
     */
    private final Set pendingActions = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final TouchListener itemLoadListener = new TouchListener();
    private final PageStatusListener drawListener2 = new PageStatusListener();
    private final jp.welvimex.android.mars.core.w_2 cacheCounter = new jp.welvimex.android.mars.core.w_2();
    private final ChapterListListener pageCountsListener = new ChapterListListener();
    private final LenientOpfErrorHandler opfErrorHandler = new LenientOpfErrorHandler();
    private final LenientNavErrorHandler navErrorHandler = new LenientNavErrorHandler();
    private final DisplayablePageLimitProvider displayableLimiter = new DisplayablePageLimitProvider();
    private final ArrayList markerList = new ArrayList<>();
    private final com.talbeza.bookreader.PageOverlayManager linkHighlighter = new com.talbeza.bookreader.PageOverlayManager(this);
    private final MediaMessageHandler scriptMessageListener = new MediaMessageHandler();
    private final com.talbeza.bookreader.BidirectionalIntMap pageCache = new com.talbeza.bookreader.BidirectionalIntMap();
    private PageAnimationType pageAnimationType = PageAnimationType.SLIDE;
    private float maxClampedScale = 4.0F;
    int slideAnimationDuration = 250;
    private int curlAnimationDuration = 250;
    /**
     * These extents feed the previous and next sheet caches for continuous scrolling.
     */
    private int prevCacheExtent = 1000;
    private int nextCacheExtent = 5000;
    private boolean flickSwitchingEnabled = false;
    private PageChangingGesture pageChangingGesture = PageChangingGesture.FLICK_AND_SWIPE;
    private float pageTransitionThreshold = 0.5F;
    private boolean keepScale = false;
    /**
     * Alpha 128 draws link rectangles about half opaque.
     */
    private int linkRectColor = Color.argb(128, 255, 153, 0);
    private int blankSpaceColor = 0;
    private BackgroundColorType emptyAreaStyle = BackgroundColorType.BLANK_SPACE_COLOR;
    private AudioPauseType audioPlayingType;
    /**
     * The chained assignment gives both audio and video the same PAUSE_ON_PAGE_CHANGE default.
     */
    private AudioPauseType videoPlayingType = audioPlayingType = AudioPauseType.PAUSE_ON_PAGE_CHANGE;
    private List pageList = null;
    private final RectF leftRectF = new RectF();
    private final RectF rectB = new RectF();
    private final PointF leftCenter = new PointF();
    private final PointF pointB = new PointF();
    private final SearchCallback searchCallback = new SearchCallback();
    private boolean externalFlag = false;
    private View videoLoadingProgressView = null;
    private com.talbeza.bookreader.AnnotationList pageLayout = new com.talbeza.bookreader.AnnotationList();
    private String appliedPageCountKey = null;
    private String extraText = null;
    int currentIndex = -1;
    private final com.talbeza.bookreader.DisplaySettings bookConfig;

    public BookPageView(Context context, AttributeSet set) {
        super(context, set);
        bookConfig = new com.talbeza.bookreader.DisplaySettings(context);
        initOverlays(context);
    }

    private void initOverlays(Context context) {
        // The image view is added first, and the spread view goes above it. The video overlay is
        // added with a width and height of 0.
        addView(fileHandler = new com.talbeza.bookreader.PageImageView(context), new ViewGroup.LayoutParams(-1, -1));
        setStartSelectionHandle(null);
        setEndSelectionHandle(null);
        addView(eventOverlay = new com.talbeza.bookreader.SpreadView(context), new ViewGroup.LayoutParams(-1, -1));
        addView(customViewManager = new VideoOverlay(context), 0, 0);
    }

    private jp.welvimex.android.chogazo.core.q_2 createPageView() {
        // Index 0 puts the renderer beneath every overlay added in initOverlays. -1 is
        // MATCH_PARENT.
        addView(bookView = new jp.welvimex.android.chogazo.core.q_2(getContext()), 0, new ViewGroup.LayoutParams(-1, -1));
        bookView.setContinuousScrollPrevSheetCacheExtent(prevCacheExtent);
        bookView.setContinuousScrollNextSheetCacheExtent(nextCacheExtent);
        bookView.setMaxScale(maxClampedScale);
        bookView.setKeepScale(keepScale);
        bookView.setSlideAnimationDuration(slideAnimationDuration);
        bookView.setLinkRectColor(linkRectColor);
        bookView.setPageTransitionThreshold(pageTransitionThreshold);
        bookView.setTapEventListener(new TapEventListener());
        bookView.setOnDrawListener(new DrawListener());
        bookView.setOnPageChangedListener(pageChangeListener2);
        bookView.setOnAccessScrollListener(new ChogazoAccessScrollListener());
        bookView.d0(drawListener2);
        bookView.setPinchGestureListener(new PinchGestureListener());
        bookView.setPageManipulationCompleteListener(new ChogazoManipulationCompleteListener());
        bookView.setOnDrawingAreaChangedListener(new DrawingAreaChangedListener());
        bookView.setViewerStageChangeListener(chogazoListener);
        bookView.setPageDrawingStyle(toPageDrawingStyle(emptyAreaStyle));
        // The shared apply steps run after all listeners are attached.
        applyViewAppearance();
        applyViewLayout();
        applyPageChangeSettings();
        applyPageViewSettings();
        return bookView;
    }

    private jp.welvimex.android.mars.core.s_2 createMarsView() {
        (marsView = new jp.welvimex.android.mars.core.s_2(getContext()))
                .y0(new MarsInitParams.b_2().e(bookConfig.getMarsEngineParam()).d(bookConfig.getMarsLayoutParam())
                        .c(bookConfig.getMarsCacheParam()).b(true).a());
        // Like the other renderer, it is inserted at index 0, below the overlays.
        addView(marsView, 0, new ViewGroup.LayoutParams(-1, -1));
        marsView.setMaxScale(maxClampedScale);
        marsView.setSlideAnimationDuration(slideAnimationDuration);
        marsView.setCurlAnimationDuration(curlAnimationDuration);
        marsView.setPageTransitionThreshold(pageTransitionThreshold);
        marsView.setGestureDetector(new GestureDetector(getContext().getApplicationContext(), new GestureListener()));
        marsView.setOnRequestMovingBlockListener(new MovingBlockRequestListener());
        marsView.setOnAnalysisListener(analysisListener2);
        marsView.e0(itemLoadListener);
        marsView.setOnDrawListener(new DrawListener());
        marsView.setSelectionEventListener(new SelectionEventListener());
        marsView.setOnPageChangedListener(pageChangeListener2);
        marsView.setTouchEventWithSelectingListener(new SelectingTouchListener());
        marsView.setDefaultVideoPosterProvider(new VideoPosterProvider());
        marsView.setKeepScale(keepScale);
        marsView.setOnAccessScrollListener(new MarsAccessScrollListener());
        marsView.setPinchGestureListener(new PinchGestureListener());
        marsView.setPageManipulationCompleteListener(new MarsManipulationCompleteListener());
        applyMarsTouchSettings();
        marsView.setPageCountsCacheChangeListener(pageCountsListener);
        marsView.setOpfErrorHandler(opfErrorHandler);
        marsView.setNavErrorHandler(navErrorHandler);
        marsView.setDisplayablePageRestrictor(displayableLimiter);
        marsView.d0(searchCallback);
        // If any marker is a span marker, the whole list goes through a SPAN_FORMAT request.
        // Otherwise the list is set directly, and an empty list sets nothing.
        ArrayList list = pageLayout.getMarkers();
        boolean hasSpanMarkers = com.talbeza.bookreader.MarkerListUtils.hasSpanMarkers(list);
        if (hasSpanMarkers) {
            // span markers have to be resolved against the content before they can be shown
            BookPageKey[] keys = (BookPageKey[]) list.toArray(new BookPageKey[list.size()]);
            requestMarkers(ContentLoader.RequestType.SPAN_FORMAT, keys, null, true, false);
        } else if (!list.isEmpty()) {
            marsView.setMarkers(toHighlightList(list));
        }
        applyViewAppearance();
        applyViewLayout();
        applyPageChangeSettings();
        applyMarsMediaSettings();
        applyMarsSelectionSettings();
        applyMarsPageCounts();
        return marsView;
    }

    private boolean isLandscape() {
        int width = getWidth();
        int height = getHeight();
        // Strictly wider counts as landscape. A square view, or one not yet laid out (0 by 0),
        // counts as portrait.
        return width > height;
    }

    private boolean shouldUseExternal(com.talbeza.bookreader.DisplaySettings.ImageSource source) {
        // EXTERNAL_ALWAYS always gives true, and DEPEND_ON_CONTENTS defers to externalFlag. Any
        // other source gives false.
        if (source == com.talbeza.bookreader.DisplaySettings.ImageSource.EXTERNAL_ALWAYS) {
            return true;
        }
        if (source != com.talbeza.bookreader.DisplaySettings.ImageSource.DEPEND_ON_CONTENTS) {
            return false;
        }
        boolean flag = this.externalFlag;
        return flag;
    }

    /**
     * Runs once per anchor answer. The counters and flags are one-element arrays so every callback
     * of one request shares them. A null anchor is stored as "" and marks the request failed.
     * Nothing is stored or reported until the count reaches spanKeys.length, which is the number
     * of entries with an id.
     */
    private void onAnchorResolved(String[] anchors, int index, boolean[] failed, int[] resolvedCount, BookPageKey[] spanKeys,
            BookPageKey[] bookPageKeys, ContentLoader.PageInfo[] pageInfos, ResultConsumer callback, String anchor) {
        if (anchor == null) {
            anchors[index] = "";
            failed[0] = true;
        } else {
            anchors[index] = anchor;
        }
        int resolved = resolvedCount[0] + 1;
        resolvedCount[0] = resolved;
        if (resolved != spanKeys.length) {
            return;
        }
        // every anchor has answered: store the found ones and report whether all were found
        for (int i = 0; i < bookPageKeys.length; i++) {
            if (pageInfos[i].id != null) {
                pageLayout.add(bookPageKeys[i], anchors[i]);
            }
        }
        // Reports true only if every anchor was found.
        invokeCallback(callback, !failed[0]);
    }

    /**
     * Reports false when there is no mars view, when pageInfos is null, or when no entry has an
     * id. Otherwise the markers are shown at once, before any anchor is resolved.
     */
    private void resolveSpanLinks(ResultConsumer callback, ContentLoader.RequestParam[] params, BookPageKey[] bookPageKeys, boolean flag, ContentLoader.PageInfo[] pageInfos) {
        boolean accepted = false;
        jp.welvimex.android.mars.core.s_2 marsView = this.marsView;
        if (marsView == null) {
            invokeCallback(callback, Boolean.FALSE);
            return;
        }
        if (pageInfos != null) {

            // count entries with id
            int count = 0;
            for (int i = 0; i < pageInfos.length; i++) {
                if (pageInfos[i].id != null) {
                    count++;
                }
            }

            // bail out if number of entries is 0
            if (count == 0) {
                invokeCallback(callback, Boolean.FALSE);
                return;
            }
            BookPageKey[] spanKeys = new BookPageKey[count];
            int numValidEntries = 0;
            // params, pageInfos and bookPageKeys are read with the same index, so they must be
            // equally long. spanKeys is packed, so its index differs from theirs once an entry
            // lacks an id.
            for (int i = 0; i < params.length; i++) {
                String id = pageInfos[i].id;
                if (id != null) {
                    BookPageKey key = bookPageKeys[i];
                    // Keeps bookId, title and pageIndex of the original key but puts the resolved
                    // id in its place.
                    spanKeys[numValidEntries] = new BookPageKey(key.bookId, id, key.title, key.pageIndex);
                    numValidEntries++;
                }
            }
            ArrayList highlights = toHighlightList(Arrays.asList(spanKeys));
            this.marsView.setMarkers(highlights);
            // The callback is then sent from onAnchorResolved after the last answer, not here.
            if (!flag) {
                String[] anchors = new String[pageInfos.length];
                int[] resolvedCount = new int[1];
                boolean[] failed = {false};
                for (int i = 0; i < pageInfos.length; i++) {
                    if (pageInfos[i].id != null) {
                        resolveUri(Uri.parse("#" + pageInfos[i].id),
                                new com.talbeza.bookreader.AnchorResolvedCallback(this, anchors, i, failed,
                                        resolvedCount, spanKeys, bookPageKeys, pageInfos, callback));
                    }
                }
                return;
            }
            // Accepted only when every key got an id. With 3 keys and 2 ids the result is false.
            if (bookPageKeys.length == count) {
                accepted = true;
            }
            invokeCallback(callback, accepted);
            return;
        }
        invokeCallback(callback, Boolean.FALSE);
    }

    private static void deliverNull(ResultConsumer callback) {
        callback.accept(null);
    }

    private void navigateToAnchor(ResultConsumer callback, String text) {
        // Needs the mars view. A null text reports false instead of navigating.
        if (marsView == null) {
            invokeCallback(callback, Boolean.FALSE);
            return;
        }
        if (text != null) {
            // The text is sent as a fragment, so "abc" becomes "#abc".
            this.goToUri(Uri.parse("#" + text), callback);
            return;
        }
        invokeCallback(callback, Boolean.FALSE);
    }

    private View getVideoLoadingProgressView() {
        return videoLoadingProgressView;
    }

    private static void deliverUri(ResultConsumer callback, String text) {
        // A null text gives null rather than a parsed Uri.
        if (text == null) {
            callback.accept(null);
            return;
        }
        callback.accept(Uri.parse(text));
    }
}
