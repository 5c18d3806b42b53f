/*
 * Shows a book through one of two rendering engines: a PageSurfaceView from the mars package for
 * EpubPublication sources, which handles scripts, search, highlights and text selection, or a
 * PageView from the chogazo package for LazyHandleHolder sources, built from a PageLayout of
 * pages. openBook first closes the previous book with releaseResources, then creates one engine
 * view, inserts it beneath the image view and SpreadView overlays, and pushes the stored settings
 * into it. The public setters keep their value in a field and forward it only to whichever engine
 * exists, so settings made before a book opens take effect when the view is created. Inner
 * listener classes turn engine callbacks into calls on the app's listeners, and RenderLock tracks
 * whether a layout is loading, holding queued page-number requests until it ends. Highlights live
 * in an AnnotationList that round-trips as JSON, and mars page counts come back as a JSON string
 * from getCacheData.
 */
package com.talbeza.bookreader;

import app.reader.view.Orientation;
import app.reader.view.StateListener;
import app.reader.view.LayoutCallback;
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
import app.reader.view.LinkFilter;
import app.reader.view.PageArrayListener;
import app.reader.view.PageOverlay;
import app.reader.view.ResultConsumer;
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
import colors.ColorValue;
import epub.PackSource;
import epub.Rendition;
import errors.ErrorCodeException;
import jp.welvimex.android.chogazo.core.PageLayout;
import jp.welvimex.android.chogazo.core.PageView;
import jp.welvimex.android.mars.core.PageCache;
import jp.welvimex.android.mars.core.PageSurfaceView;
import jp.welvimex.android.mars.core.ResourceEntry;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import android.graphics.Bitmap;
import android.os.Looper;
import app.reader.view.PageNameConsumer;
import app.reader.view.PageStartTask;
import epub.EpubPublication;
import epub.LazyHandleHolder;
import epub.PageDirection;
import epub.PublicationSource;
import epub.Rendition2;
import jp.welvimex.android.chogazo.core.PageView;
import jp.welvimex.android.mars.core.MediaPlaybackPolicy;
import jp.welvimex.android.mars.core.ReflowableShowPolicy;
import app.epubcfi.EpubCfi;
import geometry.QuadShape;
import app.reader.view.AdvertisementDeployment;
import app.reader.view.AdvertisementViewProvider;
import app.reader.view.MessageListener;
import app.reader.view.PageListConsumer;
import app.reader.view.PageTitleConsumer;
import app.reader.view.ViewHolderFactory;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import app.reader.view.SwipeDirection;
import org.json.JSONArray;
import org.json.JSONException;
import errors.RectCopyException;
import errors.WrapException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;
import java.io.InputStream;
import android.os.Handler;

/**
 * Public methods test which engine field is non-null; marsView is checked first, so when both
 * exist the mars view wins, and with neither many methods answer their callback with false or
 * null.
 */
public class BookPageView extends FrameLayout {

    /**
     * Orders PageRegion objects by ascending page index: regions for pages 7 and 3 compare as 7 -
     * 3 = 4, so page 3 sorts first. The raw Comparator form casts both arguments, so only
     * PageRegion arrays may be sorted with it.
     */
    private static class PageComparator implements Comparator {

        public int compareByPosition(PageRegion reg1, PageRegion reg2) {
            return reg1.getPageIndex() - reg2.getPageIndex();
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            return compareByPosition((PageRegion) obj1, (PageRegion) obj2);
        }
    
        private PageComparator() {
        }


        public int compare(PageRegion lhs, PageRegion rhs) {
            return compareByPosition(lhs, rhs);
        }
}

    /**
     * Bridges the mars view's analysis phase to RenderLock: a start begins a loading update and a
     * finish ends it. A failed analysis (false) first tears the whole book down through
     * releaseResources, and only then does the lock report the failure to the analysis listener.
     */
    private class AnalysisListener implements jp.welvimex.android.mars.core.PageSurfaceView.AnalysisListener {

        @Override
        public void onAnalysisFinished(boolean flag) {
            if (!flag) {
                BookPageView.this.releaseResources();
            }
            BookPageView.this.loadingIndicator.endUpdate(flag);
        }

        @Override
        public void onAnalysisStarted(boolean flag) {
            BookPageView.this.loadingIndicator.beginUpdate(flag);
        }
    
        private AnalysisListener() {
        }
}

    /**
     * Turns each mars viewer error into a BookReaderException, its type chosen from the engine's
     * error info, and hands it to reportError.
     */
    private class TouchListener implements jp.welvimex.android.mars.core.PageChangeListener {

        @Override
        public void onError(jp.welvimex.android.mars.core.ViewerException errorInfo) {
            BookPageView.this.reportError(new BookReaderException(
                    BookReaderException.ErrorType.fromErrorInfo(errorInfo),
                    errorInfo));
        }
    
        private TouchListener() {
        }
}

    /**
     * Keeps the page counts the mars view reports, serialized to a JSON string; getCacheData
     * returns that string in preference to extraText.
     */
    private class ChapterListListener implements jp.welvimex.android.mars.core.PageSurfaceView.PageCountsCacheListener {

		private ChapterListListener() {}

		@Override
		public void onChaptersLoaded(final jp.welvimex.android.mars.core.PageCache[] choo) {
			appliedPageCountKey = PageCacheJsonWriter.toJson(choo);
		}
}

    /**
     * Answers true for every package-document problem the mars parser asks about, so all of them
     * get the same answer whatever their kind.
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
    
        private LenientOpfErrorHandler() {
        }
}

    /**
     * Answers true for each navigation-document problem except onTreatSpanWithAAsLink, which
     * answers false; changing one answer changes how the mars parser treats only that case.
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
    
		private LenientNavErrorHandler() {}
}

    /**
     * Gives the mars view the last zero-based page it may display, from the same getDividerWidth
     * setting that caps getTotalPageCount and the chogazo page range.
     */
    private class DisplayablePageLimitProvider implements DisplayablePageProvider {
        @Override
        public int getDisplayableLimitPage() {
            // A limit of 10 yields index 9; zero or a negative value yields -1, and
            // getFallbackPage always answers page 0.
            int delegateLimit = BookPageView.this.bookConfig.getDividerWidth();
            if (delegateLimit <= 0) {
                return -1;
            }
            return delegateLimit - 1;
        }

        @Override
        public int getFallbackPage() {
            return 0;
        }
    
		private DisplayablePageLimitProvider() {}
}

    /**
     * Wraps a ContentLoader that converts one location per request: every request carries a single
     * parameter named "id", and the answer reaches the caller through ImageCallback.
     */
    static class IdContentLoader {
        private final ContentLoader restore;

        IdContentLoader(FileProvider provider, NavLink[] navLinks, ContentCache config) {
            restore = new ContentLoader(provider, navLinks, config);
        }

        public static void acceptFirstItem(ResultConsumer resultConsumer, ContentLoader.PageInfo[] pageInfo) {
            acceptFirstItemId(resultConsumer, pageInfo);
        }

        private static void acceptFirstItemId(ResultConsumer resultConsumer, ContentLoader.PageInfo[] pageInfo) {
            // Only the first PageInfo is read, so a non-null array must hold at least one element;
            // a null array gives the consumer null.
            String id = (pageInfo != null) ? pageInfo[0].uri : null;
            resultConsumer.accept(id);
        }

        void loadItem(ContentLoader.RequestType type, String id, ResultConsumer resultConsumer) {
            ContentLoader.RequestParam[] params = { new ContentLoader.RequestParam("id", id) };
            restore
                    .request(type, params, false, new com.talbeza.bookreader.ImageCallback(resultConsumer));
        }

        /**
         * Notifies the loader that the entry keyed "id" changed; goTo and moveToPage call this
         * before a mars jump.
         */
        void clearSearchHighlight() {
            restore.notifyChanged("id");
        }

        /**
         * Closes the wrapped loader; releaseResources calls it and then drops the reference, so
         * the object is not used again afterwards.
         */
        void closeSearch() {
            restore.close();
        }
}

    /**
     * PageComparator has no fields, so one shared instance serves every view.
     */
    private static final PageComparator pageComparator = new PageComparator();
    private ImageLoaderCallback externalMediaPlayerListener;
    private com.talbeza.bookreader.TapListener tapEventListener;
    /**
     * Copy of the latest touch event with two or more pointers, owned by this view: it is recycled
     * before being replaced and in releaseResources, and the pinch listener reads pointer
     * positions from it.
     */
    private MotionEvent lastMotionEvent;
    private com.talbeza.bookreader.PageChangeListener pageChangeListener;
    /**
     * Converts highlight keys for requestMarkers; openBook sets it for EPUB books only, and while
     * it is null highlight requests answer false.
     */
    private ContentLoader contentLoader;
    private VisibilityListener drawListener;
    private IdContentLoader idContentLoader;
    private BookEventListener selectionListener;
    /**
     * Runs span conversions for searchText; created in openBook next to the two loaders and
     * released in releaseResources.
     */
    private PageSelectionHelper archiveLoader;
    private ViewActionListener customViewListener;
    private LinkFilter fileScrambleListener;
    /**
     * Reading direction of a chogazo book, read from a Rendition2 in loadContent; TOP_TO_BOTTOM
     * forces vertical scrolling, no page gap and the SCROLL animation. releaseResources resets it
     * to null.
     */
    private ScrollDirection pageDirection;
    private StateListener analysisListener;
    private PageArrayListener scrollListener;
    private com.talbeza.bookreader.PageFrame endHandleFrame;
    private ContentSource defaultVideoPosterProvider;
    private ToggleListener toggleListener;
    private LayoutCallback layoutCallback;
    private PageOverlay startSelectionHandle;
    private PageOverlay endSelectionHandle;
    private com.talbeza.bookreader.PageAccessibilityView accessibilityView;
    private jp.welvimex.android.mars.core.PageSurfaceView marsView;
    private com.talbeza.bookreader.PageImageView pageImageView;
    private jp.welvimex.android.chogazo.core.PageView bookView;
    private PinchListener scaleListener;
    private com.talbeza.bookreader.SpreadView eventOverlay;
    private VideoOverlay customViewManager;
    /**
     * Receives page changes from both engines and turns them into PageChangeEvents with one-based
     * numbers and elapsed times.
     */
    private final PageStateTracker pageChangeListener2 = new PageStateTracker();
    private final AnalysisListener analysisListener2 = new AnalysisListener();
    private final ReaderEventListener chogazoListener = new ReaderEventListener();
    /**
     * Loading state shared by both engines; isLoading reads it, and queued pendingActions run when
     * it ends.
     */
    private final RenderLock loadingIndicator = new RenderLock();
    /**
     * Thread-safe set of Runnables waiting for the current load to end; RenderLock.endUpdate runs
     * and clears them, while releaseResources drops them without running.
     */
    private final Set pendingActions = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final TouchListener itemLoadListener = new TouchListener();
    private final PageStatusListener drawListener2 = new PageStatusListener();
    private final ChapterListListener pageCountsListener = new ChapterListListener();
    private final LenientOpfErrorHandler opfErrorHandler = new LenientOpfErrorHandler();
    private final LenientNavErrorHandler navErrorHandler = new LenientNavErrorHandler();
    private final DisplayablePageLimitProvider displayableLimiter = new DisplayablePageLimitProvider();
    /**
     * SearchCallbacks of focus steps whose results have not arrived yet; each one removes itself
     * when it answers, and clearPageListeners fails the rest.
     */
    private final ArrayList markerList = new ArrayList<>();
    private final com.talbeza.bookreader.PageOverlayManager linkHighlighter = new com.talbeza.bookreader.PageOverlayManager(this);
    private final MediaMessageHandler scriptMessageListener = new MediaMessageHandler();
    /**
     * Two-way map of int pairs used to turn a one-based spine index into a page index
     * (findKeyForValue minus one); its size is also subtracted from the chogazo page count.
     */
    private final com.talbeza.bookreader.BidirectionalIntMap pageCache = new com.talbeza.bookreader.BidirectionalIntMap();
    /**
     * Defaults pushed into each engine view when it is created; the setters below change them and
     * forward the new value to a view that already exists.
     */
    private PageAnimationType pageAnimationType = PageAnimationType.SLIDE;
    private float maxClampedScale = 4.0F;
    int slideAnimationDuration = 250;
    private int curlAnimationDuration = 250;
    /**
     * Cache extents for continuous scrolling, given only to the chogazo view at creation; their
     * setters reject negative values.
     */
    private int prevCacheExtent = 1000;
    private int nextCacheExtent = 5000;
    private boolean flickSwitchingEnabled = false;
    private PageChangingGesture pageChangingGesture = PageChangingGesture.FLICK_AND_SWIPE;
    private float pageTransitionThreshold = 0.5F;
    private boolean keepScale = false;
    /**
     * Packed ARGB color with alpha 128 of 255 for link rectangles.
     */
    private int linkRectColor = Color.argb(128, 255, 153, 0);
    private int blankSpaceColor = 0;
    private BackgroundColorType emptyAreaStyle = BackgroundColorType.BLANK_SPACE_COLOR;
    private AudioPauseType audioPlayingType;
    /**
     * The chained assignment starts both pause types as PAUSE_ON_PAGE_CHANGE;
     * applyMediaPlaybackPolicy turns them into the mars playback policy.
     */
    private AudioPauseType videoPlayingType = audioPlayingType = AudioPauseType.PAUSE_ON_PAGE_CHANGE;
    /**
     * Quads of the current mars selection from onPageMove, or null when there is none;
     * getSelectionRect returns their bounds.
     */
    private List pageList = null;
    /**
     * Scratch geometry for the two selection handles: the rectangles are copied from selection
     * events and handle frames, and the centres track handle positions during a drag.
     */
    private final RectF startHandleRect = new RectF();
    private final RectF endHandleRect = new RectF();
    private final PointF startHandleCenter = new PointF();
    private final PointF endHandleCenter = new PointF();
    private final SearchCallback2 searchCallback = new SearchCallback2();
    /**
     * True when the EPUB declares an "external" mediaplayer link; it decides the
     * DEPEND_ON_CONTENTS case of shouldUseExternal and is reset by each openBook.
     */
    private boolean externalFlag = false;
    private View videoLoadingProgressView = null;
    /**
     * Stored highlights; setTextHighlightData replaces the list from JSON and getTextHighlightData
     * returns its string form.
     */
    private com.talbeza.bookreader.AnnotationList pageLayout = new com.talbeza.bookreader.AnnotationList();
    /**
     * JSON of the mars page counts as last reported or applied; cleared in releaseResources.
     */
    private String appliedPageCountKey = null;
    private String extraText = null;
    /**
     * File scramble key passed to the mars view's open; it stays -1 until setFileScrambleKey is
     * called.
     */
    int currentIndex = -1;
    /**
     * Created in the constructor, so every method may read it without a null check.
     */
    private final com.talbeza.bookreader.DisplaySettings bookConfig;

    public BookPageView(Context context, AttributeSet set) {
        super(context, set);
        // The settings object is built first, then the overlay children that later methods use
        // without null checks.
        bookConfig = new com.talbeza.bookreader.DisplaySettings(context);
        initOverlays(context);
    }

    private void initOverlays(Context context) {
        // The image view is added first, and the spread view goes above it. The accessibility view,
        // which only sends content change events, is added with a width and height of 0.
        addView(pageImageView = new com.talbeza.bookreader.PageImageView(context), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(eventOverlay = new com.talbeza.bookreader.SpreadView(context), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The default handles are drawn on the spread view, so it exists before they are made.
        setStartSelectionHandle(null);
        setEndSelectionHandle(null);
        addView(accessibilityView = new com.talbeza.bookreader.PageAccessibilityView(context), 0, 0);
    }

    /**
     * Creates the chogazo view at child index 0, beneath the overlays, and wires its listeners and
     * stored settings. The apply methods run last because they read bookView and would do nothing
     * before it is set.
     */
    private jp.welvimex.android.chogazo.core.PageView createPageView() {
        addView(bookView = new jp.welvimex.android.chogazo.core.PageView(getContext()), 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bookView.setContinuousScrollPrevSheetCacheExtent(prevCacheExtent);
        bookView.setContinuousScrollNextSheetCacheExtent(nextCacheExtent);
        bookView.setMaxScale(maxClampedScale);
        bookView.setKeepScale(keepScale);
        bookView.setSlideAnimationDuration(slideAnimationDuration);
        bookView.setLinkRectColor(linkRectColor);
        bookView.setPageTransitionThreshold(pageTransitionThreshold);
        // Each listener here is new except pageChangeListener2, drawListener2 and chogazoListener,
        // which are fields of this view and keep their state across views.
        bookView.setTapEventListener(new GestureListener());
        bookView.setOnDrawListener(new PageLifecycleListener());
        bookView.setOnPageChangedListener(pageChangeListener2);
        bookView.setOnAccessScrollListener(new LinkHighlightListener());
        bookView.addDrawListener(drawListener2);
        bookView.setPinchGestureListener(new PinchGestureListener());
        bookView.setPageManipulationCompleteListener(new PageListListener());
        bookView.setOnDrawingAreaChangedListener(new PageUpdateListener());
        bookView.setViewerStageChangeListener(chogazoListener);
        bookView.setPageDrawingStyle(toDrawMode(emptyAreaStyle));
        // applyContentStyle only touches the mars view, so for a chogazo book it returns without
        // effect; the other appliers read the fields set above.
        applyContentStyle();
        applyViewSettings();
        applyPageChangingGesture();
        applyPageTransitionAnimation();
        return bookView;
    }

    /**
     * Creates the mars view, initialized with the font path from bookConfig before it is added at
     * child index 0, then wires every mars listener and pushes the stored settings, markers and
     * page counts into it; openBook calls open on the result.
     */
    private jp.welvimex.android.mars.core.PageSurfaceView createMarsView() {
        (marsView = new jp.welvimex.android.mars.core.PageSurfaceView(getContext()))
                .initialize(new MarsInitParams.Builder().setFontPath(bookConfig.getTitleText())
                        .setReplacedElementHeightQuirkEnabled(true).build());
        addView(marsView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        marsView.setMaxScale(maxClampedScale);
        marsView.setSlideAnimationDuration(slideAnimationDuration);
        marsView.setCurlAnimationDuration(curlAnimationDuration);
        marsView.setPageTransitionThreshold(pageTransitionThreshold);
        marsView.setGestureDetector(new GestureDetector(getContext().getApplicationContext(), new GestureHandler()));
        marsView.setOnRequestMovingBlockListener(new ScrollStateListener());
        marsView.setOnAnalysisListener(analysisListener2);
        marsView.setErrorListener(itemLoadListener);
        marsView.setOnDrawListener(new PageLifecycleListener());
        marsView.setSelectionEventListener(new PageContentListener());
        marsView.setOnPageChangedListener(pageChangeListener2);
        marsView.setTouchEventWithSelectingListener(new TouchDragHandler());
        marsView.setDefaultVideoPosterProvider(new VideoPosterProvider());
        marsView.setKeepScale(keepScale);
        marsView.setOnAccessScrollListener(new FileEventListener());
        marsView.setPinchGestureListener(new PinchGestureListener());
        marsView.setPageManipulationCompleteListener(new SearchResultListener());
        // Script injection is set up here, before openBook calls open on this view.
        injectMediaController();
        marsView.setPageCountsCacheChangeListener(pageCountsListener);
        marsView.setOpfErrorHandler(opfErrorHandler);
        marsView.setNavErrorHandler(navErrorHandler);
        marsView.setDisplayablePageRestrictor(displayableLimiter);
        marsView.setMatchCountListener(searchCallback);
        // Highlights kept from setTextHighlightData are put on the new view: those in span form
        // are converted first, the others go straight to setMarkers.
        ArrayList list = pageLayout.getAnnotations();
        boolean hasSpanMarkers = PageLinkUtils.anyHasSpanFormat(list);
        if (hasSpanMarkers) {
            // span markers have to be resolved against the content before they can be shown
            BookPageKey[] keys = (BookPageKey[]) list.toArray(new BookPageKey[list.size()]);
            // markOnly is true, so the converted markers are shown without resolving their anchors
            // again, and there is no callback. This relies on openBook having created
            // contentLoader before calling this method.
            requestMarkers(ContentLoader.RequestType.SPAN_FORMAT, keys, null, true, false);
        } else if (!list.isEmpty()) {
            marsView.setMarkers(toHighlightList(list));
        }
        // The appliers read marsView, so they only run once the field is set.
        applyContentStyle();
        applyViewSettings();
        applyPageChangingGesture();
        applyMediaPlaybackPolicy();
        applyOverlaySettings();
        // Page counts waiting in pendingPageCountKey are pushed last.
        applyPendingPageCounts();
        return marsView;
    }

    /**
     * A square view, or one not yet measured (0 by 0), counts as portrait.
     */
    private boolean isLandscape() {
        int width = getWidth();
        int height = getHeight();
        return width > height;
    }

    /**
     * EXTERNAL_ALWAYS gives true, DEPEND_ON_CONTENTS follows the book's mediaplayer link through
     * externalFlag, and any other value gives false.
     */
    private boolean shouldUseExternal(com.talbeza.bookreader.DisplaySettings.ImageSource source) {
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
     * Receives one resolved anchor per converted key from resolveSpanLinks. The one-element arrays
     * are counters shared by all callbacks of one request, so the last arrival does the final
     * work: with three keys of which two converted, spanKeys has length 2 and the second arrival
     * stores both highlights.
     */
    private void onAnchorResolved(String[] anchors, int index, boolean[] failed, int[] resolvedCount, BookPageKey[] spanKeys,
            BookPageKey[] bookPageKeys, ContentLoader.PageInfo[] pageInfos, ResultConsumer callback, String anchor) {
        // A failed lookup still counts as an answer: it is stored as an empty anchor and marks the
        // whole request failed.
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
            // pageInfos and anchors are index-aligned with bookPageKeys; keys whose conversion
            // gave no uri are skipped, since they were never resolved.
            if (pageInfos[i].uri != null) {
                pageLayout.addAnnotation(bookPageKeys[i], anchors[i]);
            }
        }
        invokeCallback(callback, !failed[0]);
    }

    /**
     * Finishes a requestMarkers call once the content loader has converted the keys: pageInfos
     * holds one converted location per key, with a null uri for a failure. Converted keys become
     * markers on the mars view; with flag false each is then resolved to an anchor and stored
     * through onAnchorResolved, otherwise the callback gets whether every key converted.
     */
    private void resolveSpanLinks(ResultConsumer callback, ContentLoader.RequestParam[] params, BookPageKey[] bookPageKeys, boolean flag, ContentLoader.PageInfo[] pageInfos) {
        boolean accepted = false;
        jp.welvimex.android.mars.core.PageSurfaceView marsView = this.marsView;
        if (marsView == null) {
            invokeCallback(callback, Boolean.FALSE);
            return;
        }
        if (pageInfos != null) {

            // count entries with id
            int count = 0;
            for (int i = 0; i < pageInfos.length; i++) {
                if (pageInfos[i].uri != null) {
                    count++;
                }
            }

            // bail out if number of entries is 0
            if (count == 0) {
                invokeCallback(callback, Boolean.FALSE);
                return;
            }
            // The new keys keep bookId, title and pageIndex (the packed color) but take the
            // converted location as their path.
            BookPageKey[] spanKeys = new BookPageKey[count];
            int numValidEntries = 0;
            // params, pageInfos and bookPageKeys are index-aligned, one entry per requested key.
            for (int i = 0; i < params.length; i++) {
                String id = pageInfos[i].uri;
                if (id != null) {
                    BookPageKey key = bookPageKeys[i];
                    spanKeys[numValidEntries] = new BookPageKey(key.bookId, id, key.title, key.pageIndex);
                    numValidEntries++;
                }
            }
            ArrayList highlights = toHighlightList(Arrays.asList(spanKeys));
            this.marsView.setMarkers(highlights);
            if (!flag) {
                // anchors is sized for all keys so index i matches pageInfos[i]; resolvedCount and
                // failed are arrays so the callbacks can change them.
                String[] anchors = new String[pageInfos.length];
                int[] resolvedCount = new int[1];
                boolean[] failed = {false};
                for (int i = 0; i < pageInfos.length; i++) {
                    if (pageInfos[i].uri != null) {
                        resolveUri(Uri.parse("#" + pageInfos[i].uri),
                                new com.talbeza.bookreader.PageLoadCallback(this, anchors, i, failed,
                                        resolvedCount, spanKeys, bookPageKeys, pageInfos, callback));
                    }
                }
                // The callback is answered later, by the last anchor to arrive.
                return;
            }
            // With flag true, success means no key failed: 3 keys with 2 converted gives false.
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

    /**
     * Needs the mars view; the text becomes a "#" fragment for goTo, and null text or no mars view
     * answers false.
     */
    private void navigateToAnchor(ResultConsumer callback, String text) {
        if (marsView == null) {
            invokeCallback(callback, Boolean.FALSE);
            return;
        }
        if (text != null) {
            this.goTo(Uri.parse("#" + text), callback);
            return;
        }
        invokeCallback(callback, Boolean.FALSE);
    }

    private View getVideoLoadingProgressView() {
        return videoLoadingProgressView;
    }

    private static void deliverUri(ResultConsumer callback, String text) {
        if (text == null) {
            callback.accept(null);
            return;
        }
        callback.accept(Uri.parse(text));
    }



    private PageFrame pageFrame;

    private final PageStateTracker pageStateTracker = new PageStateTracker();



    private String pendingPageCountKey = null;

    private int mediaPageIndex = -1;


    /**
     * Each value maps to the engine gesture of the same name in applyPageChangingGesture.
     */
    public enum PageChangingGesture {
        FLICK_AND_SWIPE,
        FLICK,
        SWIPE,
        DISABLE
    }


    /**
     * Options for startSearch: IGNORE_CASE turns off case matching, WRAP turns on wrap-around.
     */
    public enum SearchOption {
        IGNORE_CASE,
        WRAP
    }


    /**
     * Parses each string of the list in order; a null list gives the consumer null, an empty list
     * an empty array.
     */
    private static void toUriArray(ResultConsumer consumer, List uriList) {
        if (uriList == null) {
            consumer.accept(null);
            return;
        }
        Uri[] uris = new Uri[uriList.size()];
        for (int i = 0; i < uriList.size(); i++) {
            uris[i] = Uri.parse((String) uriList.get(i));
        }
        consumer.accept(uris);
    }


    /**
     * Answers at once with getCurrentPageNumbers, which can be null while loading or with no view.
     */
    private void sendCurrentPageNumbers(ResultConsumer consumer) {
        consumer.accept(getCurrentPageNumbers());
    }


    // Only EPUB CFI strings are turned into a fragment URI; anything else yields null.
    private static void parseUriAndAccept(ResultConsumer consumer, String anchor) {
        if (anchor != null) {
            if (anchor.startsWith("epubcfi")) {
                consumer.accept(Uri.parse("#" + anchor));
            } else {
                consumer.accept(null);
            }
            return;
        }
        consumer.accept(null);
    }


    /**
     * Applies saved page counts to a fresh mars view. Any non-null pending value moves to
     * appliedPageCountKey whatever happens, so getCacheData returns it even if its version is
     * unsupported or it fails to parse; only a parsed array reaches setPageCountCaches.
     */
    private void applyPendingPageCounts() {
        if (marsView == null) {
            return;
        }
        String pendingKey = pendingPageCountKey;
        if (pendingKey == null) {
            return;
        }
        if (!PageCacheJsonReader.isSupportedVersion(pendingKey)) {
            appliedPageCountKey = pendingPageCountKey;
            pendingPageCountKey = null;
            return;
        }
        PageCache[] pageCaches = PageCacheJsonReader.parsePageCaches(pendingPageCountKey);
        if (pageCaches == null) {
            appliedPageCountKey = pendingPageCountKey;
            pendingPageCountKey = null;
            return;
        }
        this.marsView.setPageCountCaches(pageCaches);
        appliedPageCountKey = pendingPageCountKey;
        pendingPageCountKey = null;
    }


    /**
     * Appends the asset's text line by line, ending each with '\n' whatever line breaks it had; an
     * I/O failure becomes an unchecked RuntimeException, and the stream is closed by the
     * try-with-resources block either way.
     */
    private void readAssetLines(StringBuilder builder, String assetName) {
        try {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(getContext().getAssets().open(assetName)))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                    builder.append('\n');
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Reports the chogazo view's shown pages once its layout is ready; atStart and atEnd come from
     * whether the shown indexes include 0 and the last index, so pages [8, 9] of 10 give atEnd
     * true.
     */
    private void notifyCurrentPage() {
        PageView view = this.bookView;
        if (view == null) {
            return;
        }
        int currentPageIndex = view.getCurrentPageIndex();
        List<Integer> currentPageIndexes = this.bookView.getCurrentPageIndexes();
        if (currentPageIndexes == null) {
            return;
        }
        // checkDuplicates is true, so the same set of pages is reported only once, even in SCROLL
        // mode.
        pageChangeListener2.recordPages(currentPageIndex, currentPageIndexes, currentPageIndexes.contains(0),
                currentPageIndexes.contains(this.bookView.getPageCount() - 1), true);
    }


    /**
     * Errors go only to viewerErrorListener's onLayout; with no listener set they are dropped.
     */
    private void reportError(BookReaderException exception) {
        LayoutCallback listener = viewerErrorListener;
        if (listener == null) {
            return;
        }
        listener.onLayout(exception);
    }


    /**
     * Always answers null.
     */
    public static void fetchPageInfo(ResultConsumer consumer) {
        deliverNull(consumer);
    }


    /**
     * Opens a chogazo book: builds the PageLayout from the holder, limits its page range, reads
     * the reading direction, then creates the chogazo view and sets the content at the start, at a
     * named location or at a spine index.
     */
    private void loadContent(LazyHandleHolder source, Uri uri) {
        // The lock is taken before the layout is built; it ends here on failure, or when the view
        // reaches its ready stage in ReaderEventListener.
        loadingIndicator.beginUpdate(true);
        PageLayout layout;
        try {
            layout = source.getOrCreate();
        } catch (ErrorCodeException e) {
            reportError(new BookReaderException(BookReaderException.ErrorType.fromNativeError(e), e));
            loadingIndicator.endUpdate(false);
            return;
        }
        // A positive page limit below the page count restricts the readable range.
        int pageLimit = bookConfig.getDividerWidth();
        if (pageLimit > 0 && pageLimit < layout.getPageCount()) {
            layout.setPageRange(0, pageLimit);
        } else {
            layout.getPageCount();
            layout.setPageRange(0, layout.getPageCount());
        }
        // Alignment goes on the layout before the view exists; applyViewSettings applies it again
        // to bookView.getBook() on each refresh.
        applyPageAlignment(layout);
        PackSource rendition = source.getPublication();
        if (rendition instanceof Rendition2) {
            pageDirection = ((Rendition2) rendition).getDirection();
        }
        // The reading direction has to be known before createPageView, whose appliers read it.
        if (uri == null) {
            createPageView().setContent(layout);
            return;
        }
        // A location that is not a spine index goes to setContentByName as a CFI string.
        if (!EpubCfiUtils.isSpineIndex(uri.toString())) {
            createPageView().setContentByName(layout, EpubCfiUtils.toCfiString(uri));
            return;
        }
        int pageNumber = EpubCfiUtils.parseSpineIndex(uri.toString());
        // Spine indexes below 1 are clamped to 1: index 0 opens the page that pageCache maps to 1,
        // minus one to make it zero-based.
        if (pageNumber < 1) {
            pageNumber = 1;
        }
        createPageView().setContentAt(layout, pageCache.findKeyForValue(pageNumber) - 1);
    }


    public static void parseUris(ResultConsumer consumer, List uriList) {
        toUriArray(consumer, uriList);
    }


    /**
     * Returns the view set by setVideoLoadingProgressView, or null.
     */
    public static View getPageView(BookPageView view) {
        return view.getVideoLoadingProgressView();
    }


    /**
     * Pauses the media of the page that last sent "internal-play" by running a script in that
     * page, then forgets the page, so the next call does nothing until another play message
     * arrives.
     */
    private void pauseMedia() {
        int pageIndex = mediaPageIndex;
        if (pageIndex < 0) {
            return;
        }
        PageSurfaceView view = this.marsView;
        if (view == null) {
            return;
        }
        view.evaluateScript(pageIndex, "_PUBLUS_READER.pauseInternalMedia();");
        mediaPageIndex = -1;
    }


    /**
     * Static entry to onAnchorResolved, passing the same arguments in the same order.
     */
    public static void applyOptions(BookPageView view, String[] pageNumbers, int index, boolean[] flags, int[] values,
            BookPageKey[] ranges, BookPageKey[] selections, ContentLoader.PageInfo[] groups, ResultConsumer consumer,
            String text) {
        view.onAnchorResolved(pageNumbers, index, flags, values, ranges, selections, groups, consumer, text);
    }


    /**
     * Maps pageAnimationType to the engine's own animation by ordinal, following the declared
     * order CURL, FADE, SLIDE, SCROLL. The chogazo view takes only SCROLL and SLIDE, so CURL and
     * FADE slide there and a TOP_TO_BOTTOM book always scrolls; on the mars view SCROLL falls to
     * the default and slides.
     */
    private void applyPageTransitionAnimation() {
        if (marsView == null) {
            PageView view = this.bookView;
            if (view == null) {
                return;
            }
            if (pageDirection != ScrollDirection.TOP_TO_BOTTOM) {
                switch (pageAnimationType.ordinal()) {
                    case 3:
                        this.bookView.setPageTransitionAnimation(PageView.TransitionAnimation.SCROLL);
                        return;
                    default:
                        this.bookView.setPageTransitionAnimation(PageView.TransitionAnimation.SLIDE);
                        return;
                }
            }
            view.setPageTransitionAnimation(PageView.TransitionAnimation.SCROLL);
            return;
        }
        switch (pageAnimationType.ordinal()) {
            case 0:
                this.marsView.setPageTransitionAnimation(PageSurfaceView.PageTransitionAnimation.CURL);
                return;
            case 1:
                this.marsView.setPageTransitionAnimation(PageSurfaceView.PageTransitionAnimation.FADE);
                return;
            default:
                this.marsView.setPageTransitionAnimation(PageSurfaceView.PageTransitionAnimation.SLIDE);
        }
    }


    public static void forwardNavigateToAnchor(BookPageView view, ResultConsumer consumer, String anchor) {
        view.navigateToAnchor(consumer, anchor);
    }


    /**
     * Both engines take the chogazo PageView.PageChangingGesture values; each option maps to the
     * value of the same name, with FLICK_AND_SWIPE as the default branch.
     */
    private void applyPageChangingGesture() {
        if (marsView == null) {
            if (bookView == null) {
                return;
            }
            switch (pageChangingGesture) {
                case FLICK:
                    this.bookView.setPageChangingGesture(PageView.PageChangingGesture.FLICK);
                    return;
                case SWIPE:
                    this.bookView.setPageChangingGesture(PageView.PageChangingGesture.SWIPE);
                    return;
                case DISABLE:
                    this.bookView.setPageChangingGesture(PageView.PageChangingGesture.DISABLE);
                    return;
                default:
                    this.bookView.setPageChangingGesture(PageView.PageChangingGesture.FLICK_AND_SWIPE);
                    return;
            }
        }
        switch (pageChangingGesture) {
            case FLICK:
                this.marsView.setPageChangingGesture(PageView.PageChangingGesture.FLICK);
                return;
            case SWIPE:
                this.marsView.setPageChangingGesture(PageView.PageChangingGesture.SWIPE);
                return;
            case DISABLE:
                this.marsView.setPageChangingGesture(PageView.PageChangingGesture.DISABLE);
                return;
            default:
                this.marsView.setPageChangingGesture(PageView.PageChangingGesture.FLICK_AND_SWIPE);
        }
    }


    public static void forwardPageNumbers(BookPageView view, ResultConsumer consumer) {
        view.sendCurrentPageNumbers(consumer);
    }


    // A negative configured spacing falls back to half the margin width.
    private float computePageSpacing() {
        float spacing = bookConfig.getMaxLines();
        // The horizontal margin is the left and right margins together.
        int horizontal = bookConfig.getMargins().paddingLeft + bookConfig.getMargins().paddingRight;
        // A non-negative setting is capped at 90% of the horizontal margin: with margins 20 and
        // 20, a setting of 50 gives 36, and a setting of -1 gives 20.
        float maxSpacing = horizontal * 0.9F;
        if (!(spacing < 0.0F)) {
            return Math.min(spacing, maxSpacing);
        }
        return horizontal * 0.5F;
    }


    public static void parseLink(ResultConsumer consumer, String anchor) {
        parseUriAndAccept(consumer, anchor);
    }


    public static void forwardStringResult(ResultConsumer consumer, String text) {
        deliverUri(consumer, text);
    }


    /**
     * Turns highlight keys into mars ResourceEntry markers in the same order, each naming its
     * range by the key's bookId and filePath.
     */
    private ArrayList toHighlightList(List ranges) {
        ArrayList highlights = new ArrayList<>(ranges.size());
        Iterator iterator = ranges.iterator();
        while (iterator.hasNext()) {
            BookPageKey range = (BookPageKey) iterator.next();
            // The key's pageIndex holds its packed Android color, split into alpha, red, green and
            // blue channels.
            highlights.add(new ResourceEntry(range.bookId, range.filePath,
                    ColorValue.fromArgb(Color.alpha(range.pageIndex), Color.red(range.pageIndex), Color.green(range.pageIndex),
                            Color.blue(range.pageIndex))));
        }
        return highlights;
    }


    public static void forwardLocation(BookPageView view, ResultConsumer consumer, String location) {
        view.navigateToAnchor(consumer, location);
    }


    private static int[] toIntArray(List pageNumbers) {
        return toSortedPageNumbers(pageNumbers, true);
    }


    /**
     * Re-applies every setting after a size change or a refresh call. For a chogazo book it also
     * takes the render lock, whose hint is passed to the analysis listener, clears link highlights
     * and relays out; the lock ends when ReaderEventListener sees the ready stage.
     */
    private void refreshPages(boolean updateHint) {
        applyContentStyle();
        applyViewSettings();
        applyOverlaySettings();
        PageView view = this.bookView;
        if (view == null) {
            return;
        }
        loadingIndicator.beginUpdate(updateHint);
        linkHighlighter.flushEntries();
        this.bookView.relayout();
    }


    // Represent the color of background.
    public enum BackgroundColorType {
        BACKGROUND_COLOR,
        BLANK_SPACE_COLOR
    }

    private PageFrame startHandleFrame;




    /**
     * Static entry to resolveSpanLinks, passing the same arguments in the same order.
     */
    public static void applyOptions(
            BookPageView view, ResultConsumer searchResultConsumer,
            ContentLoader.RequestParam[] requestParamArray, BookPageKey[] idxArray,
            boolean bFlag, ContentLoader.PageInfo[] pageinfo) {
        view.resolveSpanLinks(
                searchResultConsumer, requestParamArray, idxArray,
                bFlag, pageinfo);
    }


    /**
     * Null-safe delivery, used wherever a caller may pass no callback.
     */
    private static void invokeCallback(
            ResultConsumer callback, Object consumer) {
        if (callback != null) {
            callback.accept(consumer);
        }
    }


    // Background color is drawn per layer, other types all at once.
    private static jp.welvimex.android.chogazo.core.PageView.LoadMode toDrawMode(BackgroundColorType type) {
        if (type == BackgroundColorType.BACKGROUND_COLOR) {
            return jp.welvimex.android.chogazo.core.PageView.LoadMode.PER_LAYER;
        }
        return jp.welvimex.android.chogazo.core.PageView.LoadMode.ALL_AT_ONCE;
    }


    /**
     * Wraps the callback in PageStartTask for the engines' completion hooks; no callback gives
     * null, so the engine gets no completion action.
     */
    private Runnable toRunnable(final ResultConsumer callback) {
        return (callback != null)
                ? new PageStartTask(callback)
                : null;
    }


    /**
     * Releases the engine before detaching it and nulls the field, after which every method treats
     * the book as having no mars view.
     */
    private void releaseMarsView() {
        if (marsView == null) {
            return;
        }
        marsView.release();
        removeView(marsView);
        marsView = null;
    }


    /**
     * Resets the chogazo view before detaching it and nulls the field, so later calls take their
     * no-view branches.
     */
    private void releasePageView() {
        PageView pageView = bookView;
        if (pageView == null) {
            return;
        }
        pageView.reset();
        removeView(bookView);
        bookView = null;
    }


    /**
     * Pushes alignment, fit, scrolling, gap, colors and error images into the chogazo view; with
     * no chogazo view it does nothing.
     */
    private void applyViewSettings() {
        if (bookView == null) {
            return;
        }
        applyPageAlignment(bookView.getBook());
        // Page layout ordinal 0 always fits the page centered, 1 fits width in landscape, and any
        // later layout passes true as the first argument in landscape, with centered fit.
        switch (bookConfig.getPageLayout().ordinal()) {
        case 0:
            bookView.applyScaleType(false, jp.welvimex.android.chogazo.core.PageView.FitMode.FIT_CENTER);
            break;
        case 1:
            bookView.applyScaleType(false, isLandscape()
                    ? jp.welvimex.android.chogazo.core.PageView.FitMode.FIT_WIDTH
                    : jp.welvimex.android.chogazo.core.PageView.FitMode.FIT_CENTER);
            break;
        default:
            bookView.applyScaleType(isLandscape(), jp.welvimex.android.chogazo.core.PageView.FitMode.FIT_CENTER);
            break;
        }
        // A TOP_TO_BOTTOM book scrolls vertically with no gap between pages, whatever the
        // orientation and gap settings say.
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
        // With a cover bitmap, it becomes the only error image and PageStatusListener is armed to
        // reload or replace pages that fail to render; without one, those failures are only
        // reported.
        Bitmap coverImage = bookConfig.getCoverBitmap();
        if (coverImage == null) {
            bookView.setErrorImages(null);
            drawListener2.setPaused(false);
        } else {
            bookView.setErrorImages(new Bitmap[] { coverImage });
            drawListener2.setPaused(true);
        }
    }


    /**
     * Text align ordinal 0 clears the alignment (null), 1 to 3 choose center, left and right, and
     * any other ordinal leaves the current value.
     */
    private void applyPageAlignment(PageLayout pageLayout) {
        if (pageLayout == null) {
            return;
        }
        switch (bookConfig.getTextAlign().ordinal()) {
        case 0:
            pageLayout.setPageAlignment(null);
            break;
        case 1:
            pageLayout.setPageAlignment(jp.welvimex.android.chogazo.core.Alignment.CENTER);
            break;
        case 2:
            pageLayout.setPageAlignment(jp.welvimex.android.chogazo.core.Alignment.LEFT);
            break;
        case 3:
            pageLayout.setPageAlignment(jp.welvimex.android.chogazo.core.Alignment.RIGHT);
            break;
        default:
            break;
        }
    }


    /**
     * Passes the start and end handle drawables from the settings to the image view.
     */
    private void applyOverlaySettings() {
        pageImageView.setSecondaryDrawable(bookConfig.getStartHandle());
        pageImageView.setPrimaryDrawable(bookConfig.getEndHandle());
    }


    private static int[] toSortedPageNumbers(List<Integer> pageList,
            boolean reorder) {
        // Convert zero-based page indexes to one-based page numbers.
        int count = pageList.size();
        int[] result = new int[count];
        for (int i = 0; i < count; ++i) {
            result[i] = pageList.get(i) + 1;
        }
        // Indexes [4, 2] become [5, 3], then [3, 5] after sorting.
        if (reorder) {
            Arrays.sort(result);
        }
        return result;
    }


    /**
     * Looks for a shown (connected) page whose path, or else whose page name, equals the given
     * text, and returns that matching string; null with no chogazo view, no page list or no match.
     * pageName must not be null.
     */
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
            String filePath = bookView.getPagePath(pageIndex);
            boolean hasFilePath = (pageName.equals(filePath));
            if (hasFilePath) {
                return filePath;
            }
            String fileName = bookView.getPageName(pageIndex);
            if (fileName != null) {
                boolean hasFileName = (pageName.equals(fileName));
                if (hasFileName) {
                    return fileName;
                }
            }
        }
        return null;
    }


    /**
     * Adds the keys as highlights: their ranges are converted by the content loader, shown as
     * markers and stored with their text; the callback gets whether every range was found.
     */
    public void addHighlights(BookPageKey[] keys, ResultConsumer callback) {
        requestMarkers(ContentLoader.RequestType.SPAN_FORMAT, keys, callback, false, false);
    }


    /**
     * Converts the keys' ranges with the content loader, then hands them to resolveSpanLinks;
     * with markOnly the markers are shown without reading their text back.
     */
    private void requestMarkers(ContentLoader.RequestType type, BookPageKey[] keys, ResultConsumer callback,
            boolean markOnly, boolean checkSpine) {
        if (contentLoader == null) {
            invokeCallback(callback, Boolean.FALSE);
            return;
        }
        // One request parameter per key, in key order, so the loader's answers line up with the
        // keys by index.
        ContentLoader.RequestParam[] params = new ContentLoader.RequestParam[keys.length];
        for (int i = 0; i < keys.length; i++) {
            params[i] = new ContentLoader.RequestParam(keys[i].bookId, keys[i].filePath);
        }
        // LayoutCallback carries the keys, the params and the markOnly flag through to the
        // handling of the result.
        contentLoader.request(type, params, checkSpine, new com.talbeza.bookreader.LayoutCallback(this, callback, params, keys, markOnly));
    }


    /** Registers the callback of one search step; it leaves the list when its result arrives. */
    private void addPageListener(ResultConsumer callback) {
        SearchCallback listener = new SearchCallback(callback);
        markerList.add(listener);
        marsView.addSearchListener(listener);
    }


    /** Drops the search steps still waiting; each callback gets an ERROR result. */
    private void clearPageListeners() {
        // The list is copied and cleared before any callback runs; reportSearchError does not
        // remove its entry, so this clear is what empties it.
        ArrayList<SearchCallback> listeners = new ArrayList<SearchCallback>(markerList);
        markerList.clear();
        for (SearchCallback listener : listeners) {
            listener.reportSearchError();
        }
    }


    /**
     * Replacing the callback first fails any earlier one with ERROR; nothing is stored while there
     * is no mars view.
     */
    private void setStartSearchCallback(ResultConsumer callback) {
        if (marsView == null) {
            return;
        }
        searchCallback.replaceCallback(callback);
    }


    // Resolves a link URI to a page index, or -1 if it can't be resolved.
    private int resolvePageIndex(Uri location) {
        if (bookView == null) {
            return -1;
        }
        // Three forms are tried: a spine index, a character index, and otherwise a normalized CFI.
        boolean isSpineIndex = EpubCfiUtils.isSpineIndex(location.toString());
        if (!isSpineIndex) {
            jp.welvimex.android.mars.core.locator.CharIndex range = EpubCfiUtils
                    .parseCharIndex(location.toString());
            if (range == null) {
                Uri normalizedUri = EpubCfiUtils.normalizeUri(location);
                    if (normalizedUri == null) {
                        return -1;
                    }
                    // A CFI is first looked up as a CFI and, when that gives -1, as a location.
                    String cfi = EpubCfiUtils.toCfiString(normalizedUri);
                    int result = bookView.indexOfCfi(cfi);
                    if (result != -1) {
                        return result;
                    }
                    return bookView.indexOfLocation(cfi);
            }
            // A character index uses its first value as the page index, which must lie within the
            // pages counted without blank pages, e.g. 0 to 19 for 20 pages.
            int pageIndex = range.first;
            if (pageIndex < 0) {
                return -1;
            }
            if (pageIndex >= bookView.getPageCountWithoutBlankPage()) {
                return -1;
            }
            return pageIndex;
        }
        int spineIndex = EpubCfiUtils.parseSpineIndex(location.toString());
        // A spine index of 1 or more is mapped through pageCache and made zero-based.
        return (spineIndex >= 1) ? (pageCache.findKeyForValue(spineIndex) - 1)
                : -1;
    }


    /**
     * Converts the query through archiveLoader and answers through PageNameConsumer; with no
     * loader, as with no EPUB open, the callback gets null.
     */
    private void searchText(String query,
            ResultConsumer callback) {
        if (archiveLoader == null) {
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
        // Audio follows the override image source setting and video the plain one: only video
        // external gives _PUBLUS_READER.externalPlayerMedia = ['video'];, both give ['audio',
        // 'video'], and neither gives [].
        boolean audioExternal = shouldUseExternal(bookConfig
                .getImageSourceOverride());
        boolean videoExternal = shouldUseExternal(bookConfig.getImageSource());
        StringBuilder sb = new StringBuilder();
        sb.append("var _PUBLUS_READER = {};\n");
        sb.append("_PUBLUS_READER.externalPlayerMedia = [");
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
        // The controller script is appended after the prelude, so the variable it defines comes
        // first in the injected text.
        readAssetLines(sb, "publus_reader/media_controller.js");
        // Messages posted from the pages reach MediaMessageHandler.
        marsView.setJavaScriptMessageListener(scriptMessageListener);
        marsView.setInjectingJavaScript(sb.toString());
    }


    /**
     * Throws IllegalStateException when called on any thread but the main looper's.
     */
    private static void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(
                    "BookPageView must be invoked from the main thread.");
        }
    }

    /**
     * Converts single locations for goTo, moveToPage and span links; set in openBook for EPUB
     * books and null otherwise.
     */
    private IdContentLoader contentLoader2;


    /**
     * One policy object is updated in place and handed over again each time
     * applyMediaPlaybackPolicy runs.
     */
    private final MediaPlaybackPolicy mediaPolicy = new MediaPlaybackPolicy();

    private boolean attached = false;

    private int highlightColor = Color.argb(128, 255, 153, 0);

    private AudioPauseType audioPauseType;

    private AudioPauseType mediaPauseType = audioPauseType = AudioPauseType.PAUSE_ON_PAGE_CHANGE;

    private final RectF bounds = new RectF();



    /**
     * Used for both audio and video settings; only PAUSE_ON_FILE_CHANGE clears a flag in the mars
     * playback policy.
     */
    public static enum AudioPauseType {
        PAUSE_ON_PAGE_CHANGE,
        PAUSE_ON_FILE_CHANGE;
    }


    /**
     * The line height scale of the text: the user's line spacing factor, 1 (the book's own line
     * height) while none is set.
     */
    private float getContentScale() {
        float lineSpacing = bookConfig.getLineSpacing();
        return lineSpacing < 0.0F ? 1.0F : lineSpacing;
    }


    /**
     * A span link is converted to its CFI by the content loader, which is then resolved as a "#"
     * CFI; the callback gets null when it can't be converted.
     */
    private void resolveNavigationUri(String uri, ResultConsumer callback) {
        IdContentLoader loader = contentLoader2;
        if (loader == null) {
            callback.accept(null);
            return;
        }
        loader.loadItem(ContentLoader.RequestType.SPAN_FORMAT, uri, cfi -> {
            if (cfi == null) {
                callback.accept(null);
                return;
            }
            resolveUri(Uri.parse("#" + cfi), callback);
        });
    }


    private void lookupItem(ContentLoader.RequestType type, Uri uri, ResultConsumer callback) {
        IdContentLoader loader = contentLoader2;
        if (loader != null) {
            // The converted location is then navigated to as an anchor.
            loader.loadItem(type, uri.toString(), new PageNameConsumer(this, callback));
            return;
        }
        invokeCallback(callback, Boolean.FALSE);
    }


    // Pushes the reader settings into the mars view's content style.
    private void applyContentStyle() {
        PageSurfaceView marsView = this.marsView;
        if (marsView == null) {
            return;
        }
        jp.welvimex.android.mars.core.PageSurfaceView.ContentViewStyle contentViewStyle = marsView.getContentViewStyle();
        ColorValue defaultColor = ColorValue.DEFAULT;

        ColorValue textStyleColor;
        // A stored color of 0 means the engine default, so fully transparent black can't be
        // chosen; any other value is split into its channels.
        if (bookConfig.getTextColor() == 0) {
            textStyleColor = defaultColor;
        } else {
            int color = bookConfig.getTextColor();
            textStyleColor = ColorValue.fromArgb(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
        }
        contentViewStyle.setTextColor(textStyleColor);

        ColorValue linkStyleColor;
        if (bookConfig.getLinkColor() == 0) {
            linkStyleColor = defaultColor;
        } else {
            int color = bookConfig.getLinkColor();
            linkStyleColor = ColorValue.fromArgb(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
        }
        contentViewStyle.setLinkColor(linkStyleColor);

        // The same background color is set for the content and for the view behind it.
        ColorValue backgroundStyleColor = defaultColor;
        if (bookConfig.getBackgroundColor() != 0) {
            int color = bookConfig.getBackgroundColor();
            backgroundStyleColor = ColorValue.fromArgb(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
        }
        contentViewStyle.setBackgroundColor(backgroundStyleColor);
        contentViewStyle.setViewBackgroundColor(backgroundStyleColor);
        contentViewStyle.setLetterSpacing(bookConfig.getLetterSpacing());
        contentViewStyle.setWordSpacing(bookConfig.getWordSpacing());

        // A negative scale means the font size percentage is used instead.
        int fontSize;
        float fontScale;
        if (bookConfig.getTextScale() < 0.0F) {
            // 150 percent gives round(1.5 * 16) = 24 with scale 1, and 3 percent gives 1 after the
            // minimum; a text scale of 125 instead gives size 16 with scale 1.25.
            fontSize = Math.max(Math.round(bookConfig.getFontSizePercent() / 100.0F * 16.0F), 1);
            fontScale = 1.0F;
        } else {
            fontScale = bookConfig.getTextScale() / 100.0F;
            fontSize = 16;
        }
        contentViewStyle.setFontSize(fontSize);
        contentViewStyle.setFontScale(fontScale);
        contentViewStyle.setTextAlign(bookConfig.getTextAlign());
        contentViewStyle.setPaddingLeft(bookConfig.getMargins().paddingLeft);
        contentViewStyle.setPaddingTop(bookConfig.getMargins().paddingTop);
        contentViewStyle.setPaddingRight(bookConfig.getMargins().paddingRight);
        contentViewStyle.setPaddingBottom(bookConfig.getMargins().paddingBottom);

        // Layout ordinal 0 shows single pages, 1 single pages fitted to the side edge, and later
        // layouts a spread only in landscape.
        switch (bookConfig.getPageLayout().ordinal()) {
            case 0:
                contentViewStyle.setSpread(false);
                this.marsView.setFitPrepaginatedToSideEdge(false);
                break;
            case 1:
                contentViewStyle.setSpread(false);
                this.marsView.setFitPrepaginatedToSideEdge(true);
                break;
            default:
                contentViewStyle.setSpread(isLandscape());
                this.marsView.setFitPrepaginatedToSideEdge(false);
                break;
        }

        contentViewStyle.setTextIndent(bookConfig.getParagraphIndent());
        contentViewStyle.setHorizontalPadding(bookConfig.getHorizontalPadding());
        contentViewStyle.setVerticalPadding(bookConfig.getVerticalPadding());
        contentViewStyle.setColumnCount(bookConfig.getColumnCount());
        contentViewStyle.setColumnGap(bookConfig.getPageGap());
        contentViewStyle.setFontWeight(bookConfig.getFontWeight());
        // The extra CSS from the settings is appended after the built-in rules, so its rules of
        // equal specificity come later in the cascade and win.
        contentViewStyle.setStyleSheet("div, p, span, img, svg { max-width: 100%; max-height: 100%; }img, svg { max-height: 95% !important; }body { margin: 0; width: auto !important; height: auto !important; }html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }pre { white-space: pre-wrap; word-break: break-all; }rt { user-select:none; }* { border-width: initial; outline-width: initial; }fieldset, input, iframe { border-width: 2px; }textarea, input[type=\"color\" i], select, hr { border-width: 1px; }input[type=\"range\" i] { border-width: initial; }"
                + bookConfig.getExtraCss());
        contentViewStyle.setBaseStyleSheet("body { margin: 0; }html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }* { border-width: initial; outline-width: initial; }"
                + bookConfig.getExtraCss());

        // Font family ordinal 1 is serif, 2 is sans-serif, and any other value is standard.
        switch (bookConfig.getFontFamily().ordinal()) {
            case 2:
                contentViewStyle.setFontFamily(jp.welvimex.android.mars.core.FontFamily.SANS_SERIF);
                break;
            case 1:
                contentViewStyle.setFontFamily(jp.welvimex.android.mars.core.FontFamily.SERIF);
                break;
            default:
                contentViewStyle.setFontFamily(jp.welvimex.android.mars.core.FontFamily.STANDARD);
                break;
        }

        contentViewStyle.setJustify(bookConfig.isJustifyEnabled());
        // Hyphenation is only requested together with justification.
        if (bookConfig.isJustifyEnabled()) {
            contentViewStyle.setHyphenate(bookConfig.isHyphenateEnabled());
        } else {
            contentViewStyle.setHyphenate(false);
        }

        // An empty font name falls back to the settings' default font name; the name must not be
        // null.
        String fontName = bookConfig.getFontName();
        if (fontName.isEmpty()) {
            contentViewStyle.setDefaultFontName(bookConfig.getDefaultFontName());
        } else {
            contentViewStyle.setDefaultFontName(fontName);
        }
        contentViewStyle.setContentScale(getContentScale());

        // Scrolling follows the orientation setting, and the screen orientation follows the view's
        // current shape.
        this.marsView.setVerticalScroll(bookConfig.getOrientation() == Orientation.VERTICAL);
        this.marsView.setScreenOrientation(isLandscape() ? jp.welvimex.android.mars.core.Orientation.LANDSCAPE : jp.welvimex.android.mars.core.Orientation.PORTRAIT);

        // Visibility ordinal 0 always shows the gutter, 2 never does, and any other value shows it
        // only when both pages are reflowable.
        switch (bookConfig.getVisibility().ordinal()) {
            case 0:
                this.marsView.setGutterMode(ReflowableShowPolicy.SHOW);
                break;
            case 2:
                this.marsView.setGutterMode(ReflowableShowPolicy.NONE);
                break;
            default:
                this.marsView.setGutterMode(ReflowableShowPolicy.SHOW_IF_BOTH_REFLOWABLE);
                break;
        }
        // relayout comes last, so it runs once with every value above in place.
        this.marsView.relayout();
    }


    private void applyMediaPlaybackPolicy() {
        PageSurfaceView marsView = this.marsView;
        if (marsView == null) {
            return;
        }
        MediaPlaybackPolicy policy = mediaPolicy;
        // Flag expanded follows audioPlayingType and flag visible follows videoPlayingType. Each is
        // false only for PAUSE_ON_FILE_CHANGE.
        policy.expanded = audioPlayingType != AudioPauseType.PAUSE_ON_FILE_CHANGE;
        // The other four flags are always true.
        policy.focused = true;
        policy.pressed = true;
        policy.visible = videoPlayingType != AudioPauseType.PAUSE_ON_FILE_CHANGE;
        policy.enabled = true;
        policy.selected = true;
        marsView.setMediaPlaybackPolicy(policy);
    }


    /**
     * True between a beginUpdate and its endUpdate on the render lock, for either engine.
     */
    public boolean isLoading() {
        return loadingIndicator.isUpdating();
    }


    /**
     * Asks the mars view when it exists, otherwise the chogazo view; false with neither.
     */
    public boolean isContentReady() {
        PageSurfaceView marsView = this.marsView;
        if (marsView == null) {
            PageView chogazoView = this.bookView;
            if (chogazoView == null) {
                return false;
            }
            return chogazoView.isContentReady();
        }
        return marsView.isContentReady();
    }


    public boolean isMarsContentReady() {
        PageSurfaceView marsView = this.marsView;
        if (marsView != null) {
            return marsView.isContentReady();
        }
        return false;
    }


    /**
     * Fallback that getCacheData returns while no page counts are stored.
     */
    public void setExtraText(String text) {
        extraText = text;
    }


    /**
     * A page file has been downloaded: the shown page with that path or file name is loaded again.
     */
    public void onContentDownloaded(String text) {
        PageView chogazoView = this.bookView;
        if (chogazoView == null) {
            return;
        }
        // Two pages shown as one spread sheet are reloaded together, and the given path is
        // ignored.
        if (chogazoView.isSpreadMode()) {
            this.bookView.reloadPage(null);
            return;
        }
        String highlight = findMatchingPageName(text);
        // A path that no shown page has leaves the view untouched.
        if (highlight != null) {
            this.bookView.reloadPage(highlight);
        }
    }


    /**
     * Resumes the chogazo view and redraws link highlights from the shown pages; the mars view is
     * not touched here.
     */
    public void resume() {
        PageView view = this.bookView;
        if (view == null) {
            return;
        }
        view.onResume();
        List<jp.welvimex.android.chogazo.core.PageView.PageStatus> currentPageStatuses = this.bookView.getCurrentPageStatuses();
        if (currentPageStatuses == null) {
            return;
        }
        linkHighlighter.flushEntries();
        linkHighlighter.updateVisibility(currentPageStatuses, this.bookView.isScrollFinished());
    }


    public void pause() {
        PageView view = this.bookView;
        if (view != null) {
            view.onPause();
        }
        // The media playing in the pages is paused even when there is no chogazo view.
        pauseMedia();
    }


    public void openBook(PublicationSource source, Uri uri) {
        // The current book is closed first, so a null source leaves the view empty.
        releaseResources();
        if (source == null) {
            return;
        }
        // The lock is cleared so the beginUpdate below notifies the analysis listener even if an
        // earlier load never ended.
        loadingIndicator.reset();
        externalFlag = false;
        // An EpubPublication opens with the mars view, a LazyHandleHolder with the chogazo view
        // through loadContent, and any other source throws ClassCastException.
        if (!(source instanceof EpubPublication)) {
            if (source instanceof LazyHandleHolder) {
                loadContent((LazyHandleHolder) source, EpubCfiUtils.normalizeUri(uri));
                return;
            }
            throw new ClassCastException();
        }

        loadingIndicator.beginUpdate(true);
        EpubPublication publication = (EpubPublication) source;
        int index = publication.getCurrentIndex();
        Rendition2 rendition = publication.getRendition();
        // A negative index or a missing rendition means the container can't be read; that path
        // reports EPUB_BROKEN_CONTAINER and releases the lock as failed.
        if (index >= 0 && rendition != null) {
            if (publication.getRendition() != null) {
                // Only the first mediaplayer link is checked, case-insensitively, against
                // "external".
                List links = publication.getRendition().findLinks("mediaplayer");
                if (links != null && !links.isEmpty()) {
                    externalFlag = "external".equalsIgnoreCase((String) links.get(0));
                }
            }
            (customViewManager = new VideoOverlay(getContext(), publication)).setPlaybackListener(customViewListener);
            // The media overlay, created just above with the current playback listener, gets an
            // overlay provider built on this view.
            customViewManager.setOverlayProvider(new ViewSourceImpl(this));

            // Only RIGHT_TO_LEFT is kept; every other direction opens left to right.
            PageDirection direction = PageDirection.LEFT_TO_RIGHT;
            if (publication.getPageDirection() == PageDirection.RIGHT_TO_LEFT) {
                direction = PageDirection.RIGHT_TO_LEFT;
            }

            jp.welvimex.android.mars.core.NavigationTarget startPosition;
            // A start URI that ContentSource can't parse is reported, and the book opens at the
            // beginning instead.
            if (uri == null) {
                startPosition = jp.welvimex.android.mars.core.NavigationTarget.beginning();
            } else {
                try {
                    startPosition = com.talbeza.bookreader.ContentSource.fromUri(uri).toLocator();
                } catch (BookReaderException e) {
                    startPosition = jp.welvimex.android.mars.core.NavigationTarget.beginning();
                    reportError(e);
                }
            }

            // The three loaders share one file provider, spine item list and cache; they are set
            // before createMarsView, which may request markers from contentLoader.
            FileProvider provider = publication.createFileProvider(getFileScrambleListener());
            NavLink[] items = rendition.getSpineItems();
            ContentCache config = new ContentCache(1048576);
            contentLoader = new ContentLoader(provider, items, config);
            contentLoader2 = new IdContentLoader(provider, items, config);
            archiveLoader = new PageSelectionHelper(provider, items, config);
            // The last argument is the display mode's ordinal.
            createMarsView().open(provider, getFileScrambleKey(), index, startPosition, direction, publication.getDisplayMode().ordinal());
            return;
        }

        reportError(new BookReaderException(BookReaderException.ErrorType.EPUB_BROKEN_CONTAINER));
        loadingIndicator.endUpdate(false);
    }


    public void playMedia(Uri uri) {
        VideoOverlay mediaHelper = this.customViewManager;
        if (mediaHelper != null) {
            // The uri must be non-null. The pages' own media is paused even without a media helper.
            mediaHelper.play(uri.toString());
        }
        pauseMedia();
    }


    /**
     * Order matters: applyPageTransitionAnimation matches these values by ordinal.
     */
    public enum PageAnimationType {
        CURL,
        FADE,
        SLIDE,
        SCROLL;
    }

    private LayoutCallback viewerErrorListener;

    private ToggleListener endOfBookListener;

    private PageOverlay startHandle;


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The link highlighter sees every event before the children, but only for a chogazo book.
        if (bookView != null)
            linkHighlighter.handleTouch(ev);
        boolean result = super.dispatchTouchEvent(ev);

        if (ev.getPointerCount() >= 2) {
            // keep a copy of the latest multi-touch event
            if (lastMotionEvent != null) {
                lastMotionEvent.recycle();
                lastMotionEvent = null;
            }
            lastMotionEvent = MotionEvent.obtain(ev);
        }
        if (!result) {
            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                // re-dispatch an unhandled move as a down event
                MotionEvent e = MotionEvent.obtain(ev);
                e.setAction(MotionEvent.ACTION_DOWN);
                // The copy is recycled right after dispatch; the original event stays owned by the
                // caller.
                super.dispatchTouchEvent(e);
                e.recycle();
            }
        }

        if (bookView == null)
            return result;

        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // refresh the link highlights from the current page states
            List<PageView.PageStatus> state = bookView.getCurrentPageStatuses();
            if (state == null) {
                return result;
            }
            linkHighlighter.updateVisibility(state, bookView.isScrollFinished());
        }
        
        return result;
    }


    /**
     * For each CFI, removes the stored highlight with that id, tells contentLoader its entry
     * changed, and calls navigateToCfi on the mars view. The consumer gets false if any entry was
     * null, though the others are still processed; without a mars view it gets true.
     */
    public void loadFiles(String[] cfis, ResultConsumer consumer) {
        if (marsView != null) {
            boolean isSuccessful = true;
            for (String cfi : cfis) {
                if (cfi != null) {
                    pageLayout.removeById(cfi);

                    if (contentLoader != null)
                        contentLoader.notifyChanged(cfi);

                    marsView.navigateToCfi(cfi);
                } else {
                    isSuccessful = false;
                }
            }

            if (consumer != null) consumer.accept(isSuccessful);
            return;
        }

        if (consumer != null) consumer.accept(true);
    }


    /**
     * Asynchronous with the mars view, whose CFI goes through PageTitleConsumer; synchronous with
     * the chogazo view, using the current page's path, or null without a path or a view.
     */
    public void getCurrentPageUri(ResultConsumer getter) {
        if (marsView != null) {
            marsView.requestCurrentPageCfi(new PageTitleConsumer(getter));
            return;
        }

        if (bookView == null) {
            getter.accept(null);
            return;
        }

        int pageIdx = bookView.getCurrentPageIndex();
        String pagePath = bookView.getPagePath(pageIdx);

        Uri uri = null;

        if (pagePath != null) {
            uri = Uri.parse(pagePath);
        }
        getter.accept(uri);
    }


    /**
     * With the chogazo view the shown indexes are sorted and mapped to page paths; a page without
     * a path leaves null in its slot, and a null index list throws IllegalStateException.
     */
    public void getCurrentPageUris(ResultConsumer consumer) {
        if (marsView != null) {
            marsView.requestCurrentPageCfis(new PageListConsumer(consumer));
            return;
        }

        if (bookView == null) {
            consumer.accept(null);
            return;
        }

        List<Integer> pageIndices = bookView.getCurrentPageIndexes();
        if (pageIndices == null)
            throw new IllegalStateException();

        Collections.sort(pageIndices);

        Uri[] uris = new Uri[pageIndices.size()];

        for (int i = 0, size = pageIndices.size(); i < size; i++) {
            String uri = bookView.getPagePath(pageIndices.get(i));

            if (uri != null) {
                uris[i] = Uri.parse(uri);
            }
        }

        consumer.accept(uris);
    }


    public AdvertisementDeployment[] getAdvertisementDeployments() {
        return new AdvertisementDeployment[0];
    }


    public AdvertisementViewProvider getAdvertisementViewProvider() {
        return null;
    }


    public StateListener getAnalysisListener() {
        return analysisListener;
    }


    public AudioPauseType getAudioPlayingType() {
        return audioPlayingType;
    }


    /**
     * Prefers the stored page-count JSON and falls back to extraText.
     */
    public String getCacheData() {
        return appliedPageCountKey != null ? appliedPageCountKey : extraText;
    }


    public DisplaySettings getConfiguration() {
        return bookConfig;
    }


    public int getCurlAnimationDuration() {
        return curlAnimationDuration;
    }


    /**
     * Returns sorted one-based page numbers, or null when the engine has none; the chogazo branch
     * also returns null while loading.
     */
    public int[] getCurrentPageNumbers() {
        if (marsView != null) {
            List<Integer> pageIndexes = marsView.getCurrentPageIndexes();
            if (pageIndexes != null)
                return toIntArray(pageIndexes);
            return null;
        }

        if (bookView == null)
            return null;

        if (isLoading()) return null;

        List<Integer> result = bookView.getCurrentPageIndexes();

        return result == null ? null : toIntArray(result);
    }


    public ViewActionListener getCustomViewListener() {
        return customViewListener;
    }


    public ContentSource getDefaultVideoPosterProvider() {
        return defaultVideoPosterProvider;
    }


    public VisibilityListener getDrawListener() {
        return drawListener;
    }


    public BackgroundColorType getDrawingColorOnLoading() {
        return emptyAreaStyle;
    }


    public ToggleListener getEndOfBookListener() {
        return endOfBookListener;
    }


    public PageOverlay getEndSelectionHandle() {
        return endSelectionHandle;
    }


    public ImageLoaderCallback getExternalMediaPlayerListener() {
        return externalMediaPlayerListener;
    }


    /**
     * Returns currentIndex, the key handed to the mars view's open.
     */
    public int getFileScrambleKey() {
        return currentIndex;
    }


    public LinkFilter getFileScrambleListener() {
        return fileScrambleListener;
    }


    public boolean getKeepScale() {
        return keepScale;
    }

    public ViewHolderFactory getLinkAreaHighlightViewProvider() {
        return linkHighlighter.getViewCallback();
    }


    public int getLinkRectColor() {
        return linkRectColor;
    }


    public float getMaxClampedScale() {
        return maxClampedScale;
    }


    public MessageListener getMessageListener() {
        return null;
    }


    public PageAnimationType getPageAnimationType() {
        return pageAnimationType;
    }


    public PageChangeListener getPageChangeListener() {
        return pageChangeListener;
    }


    public PageChangingGesture getPageChangingGesture() {
        return pageChangingGesture;
    }


    /**
     * For a chogazo book the pageCache entries are subtracted from the total, e.g. 50 pages with 2
     * entries gives 48; a mars total is returned as it is.
     */
    public int getPageCountWithoutAdvertisement() {
        int pageCount = getTotalPageCount();
        if (bookView != null)
            pageCount -= pageCache.size();
        return pageCount;
    }


    public float getPageTransitionThreshold() {
        return pageTransitionThreshold;
    }


    /**
     * Mars zoom first, then chogazo zoom, and 1 with no view.
     */
    public float getScale() {
        if (marsView != null)
            return marsView.getZoomScale();

        return bookView != null ? bookView.getZoomScale() : 1.0f;
    }


    public PinchListener getScaleListener() {
        return scaleListener;
    }


    public int getScrollAnimationNextPageCacheExtent() {
        return nextCacheExtent;
    }


    public int getScrollAnimationPreviousPageCacheExtent() {
        return prevCacheExtent;
    }


    public PageArrayListener getScrollListener() {
        return scrollListener;
    }


    public BookEventListener getSelectionListener() {
        return selectionListener;
    }


    /**
     * Only a three-part CFI from the mars view's last selection is returned, as a "#" URI;
     * anything else gives null.
     */
    public Uri getSelectionRange() {
        String cfi = null;
        if (marsView != null) {
            cfi = marsView.getCfiFromPreviousSelection();
        }

        if (cfi == null)
            return null;

        if (EpubCfi.hasThreeParts(cfi))
            return Uri.parse("#" + cfi);

        return null;
    }


    /**
     * Bounds of the quads saved by the last selection move, or null once the selection has ended
     * or the book was closed.
     */
    public RectF getSelectionRect() {
        return pageList == null ? null : QuadShape.getBounds(pageList);
    }


    public int getSlideAnimationDuration() {
        return slideAnimationDuration;
    }


    public PageOverlay getStartSelectionHandle() {
        return startHandle;
    }


    public TapListener getTapEventListener() {
        return tapEventListener;
    }


    public String getTextHighlightData() {
        return pageLayout.toString();
    }


    /**
     * A positive mars page count wins and is capped by a non-zero getDividerWidth, e.g. 120 pages
     * with a limit of 100 gives 100; otherwise the chogazo count is used, and -1 means no count is
     * known.
     */
    public int getTotalPageCount() {
        if (marsView != null) {
            int pageCount = marsView.getPageCount();

            // an empty page count falls back to the other view
            if (pageCount > 0) {
                int totalPages = marsView.getPageCount();
                int dividerWidth = bookConfig.getDividerWidth();

                if (dividerWidth != 0) {
                    totalPages = totalPages > dividerWidth ? dividerWidth : totalPages;
                }

                return totalPages;
            }
        }

        if (bookView == null)
            return -1;

        int pageCount = bookView.getPageCount();

        if (pageCount <= 0)
            return -1;

        return bookView.getPageCount();
    }


    public AudioPauseType getVideoPlayingType() {
        return videoPlayingType;
    }


    public LayoutCallback getViewerErrorListener() {
        return viewerErrorListener;
    }


    /** id を指定してコンテンツを読み込む */
    static class ItemLoader {
        private final ContentLoader loader;

        ItemLoader(FileProvider pageArchive, NavLink[] links, ContentCache bookUri) {
            this.loader = new ContentLoader(pageArchive, links, bookUri);
        }

        void loadItem(ContentLoader.RequestType type, String id, app.reader.view.ResultConsumer callback) {
            ContentLoader.RequestParam[] param = {new ContentLoader.RequestParam("id", id)};
            loader.request(type, param, false, new ImageCallback(callback));
        }

        void clearSearchHighlight() {
            loader.notifyChanged("id");
        }

        void closeSearch() {
            loader.close();
        }

        public static void acceptFirstItem(app.reader.view.ResultConsumer callback, ContentLoader.PageInfo[] pageInfos) {
            acceptFirstItemId(callback, pageInfos);
        }

        private static void acceptFirstItemId(app.reader.view.ResultConsumer callback, ContentLoader.PageInfo[] pageInfos) {
            // As in IdContentLoader, a non-null array must hold at least one element.
            String id = pageInfos != null ? pageInfos[0].uri : null;
            callback.accept(id);
        }

    }


    /**
     * externalMediaPlayerListenerの設定
     *
     * @param listener .
     */
    public void setExternalMediaPlayerListener(app.reader.view.ImageLoaderCallback listener) {
        this.externalMediaPlayerListener = listener;
    }




    /**
     * Moves to the next match of the running search.
     *
     * @param callback Callback supplied with SearchResult when the response is received.
     */
    public void focusNextMatch(app.reader.view.ResultConsumer callback) {
        if (marsView == null) {
            callback.accept(new SearchResult(SearchResult.SearchStatus.ERROR, 0));
        } else {
            // The step's callback is registered before the move, so the result the move triggers
            // finds it.
            addPageListener(callback);
            marsView.focusNextMatch();
        }
    }


    /**
     * Clears the mars view's selection state, but only once its content is ready.
     */
    public void resumePausedAnimation() {
        if  (marsView == null) {
            return;
        }

        boolean webShowing = isContentReady();
        if (!webShowing) {
            return;
        }

        marsView.clearSelectionState();
    }


    /**
     * Moves to the previous match of the running search.
     *
     * @param callback Callback supplied with SearchResult when the response is received.
     */
    public void focusPreviousMatch(app.reader.view.ResultConsumer callback) {
        if (marsView == null) {
            callback.accept(new SearchResult(SearchResult.SearchStatus.ERROR, 0));
            return;
        }

        addPageListener(callback);
        marsView.focusPreviousMatch();
    }


    /**
     * Cancels a search task.
     */
    public void cancelSearch() {
        if (marsView == null) {
            return;
        }

        // After cancelling, the focus steps still waiting are answered with ERROR.
        marsView.cancelSearch();
        clearPageListeners();
    }


    /** Begins a background search. */
    public void startSearch(String query, int maxResults, Set options, app.reader.view.ResultConsumer resultCallback) {
        if (marsView == null) {
            resultCallback.accept(new SearchResult(SearchResult.SearchStatus.ERROR, 0));
            return;
        }

        // A running search is cancelled and its waiting steps fail first, and
        // setStartSearchCallback fails the previous start callback, so only the new search
        // reports.
        marsView.cancelSearch();
        clearPageListeners();
        setStartSearchCallback(resultCallback);
        // Case is matched unless IGNORE_CASE is in the options, and WRAP turns on wrap-around; the
        // result arrives through SearchCallback2 once matches are counted.
        boolean matchCase = !options.contains(SearchOption.IGNORE_CASE);
        boolean wrapSearch = options.contains(SearchOption.WRAP);
        marsView.startSearch(query, matchCase, wrapSearch);
    }



    /**
     * 指定したページのビットマップデータを要求します。
     * 不正な指定の場合はコールバックに null を返します。
     *
     * @param pageNumber
     *          ページ番号。1始まり。
     * @param width
     *          画像の横幅最大値。
     * @param height
     *          画像の縦幅最大値。
     * @param coordinateCallback
     *          このリクエストを処理するコールバックオブジェクト。
     */
    public void requestPageData(
            int pageNumber, int width, int height,
            app.reader.view.ResultConsumer coordinateCallback) {
        if (pageNumber <= 0) {
            coordinateCallback.accept(null);
            return;
        }

        // getTotalPageCount is -1 while no count is known, so every page number is rejected then.
        int pageCount = getTotalPageCount();
        if (pageNumber > pageCount) {
            coordinateCallback.accept(null);
            return;
        }

        if (width <= 0 || height <= 0) {
            coordinateCallback.accept(null);
            return;
        }


        if (marsView != null) {
            // Page numbers are one-based; both engines take zero-based indexes.
            int pageIndex = pageNumber -1;
            marsView.requestBitmap(pageIndex, width, height,
                    new app.reader.view.BitmapConsumerAdapter(coordinateCallback));
        } else if (bookView != null) {
            int pageIndex = pageNumber - 1;
            bookView.loadPageAsync(pageIndex, width, height, false,
                    new app.reader.view.BitmapAdapter(coordinateCallback));
        } else {
            coordinateCallback.accept(null);
        }
    }


    /**
     * Requests the current pages.
     *
     * @param resultCallback Callback supplied with an array of page indexes
     *                       when the information is returned.
     */
    public void requestCurrentPageNumbers(app.reader.view.ResultConsumer resultCallback) {
        // A chogazo book still loading answers later: PageFinishTask is queued in pendingActions
        // and runs when the render lock ends.
        if (marsView == null) {
            boolean waiting = isLoading();
            if (waiting) {
                pendingActions.add(new app.reader.view.PageFinishTask(this, resultCallback));
            } else {
                resultCallback.accept(getCurrentPageNumbers());
            }
            return;
        }

        // A mars view with pages already known answers at once; otherwise a render listener waits
        // for the next finished render.
        int[] pages = getCurrentPageNumbers();
        if (pages != null && pages.length > 0) {
            resultCallback.accept(pages);
            return;
        }

        // ページ番号が得られなければ描画の完了を待って返す
        marsView.setRenderListener(new jp.welvimex.android.mars.core.RenderListener() {
            @Override
            public void onRenderFinished() {
                List<Integer> pageIndexes = BookPageView.this.marsView.getCurrentPageIndexes();
                // With still no pages, the listener stays set and waits for another render.
                if (pageIndexes == null) {
                    return;
                }
                resultCallback.accept(toIntArray(pageIndexes));
                BookPageView.this.marsView.setRenderListener(null);
            }

            @Override
            public void onRenderCancelled() {
                // A cancelled render answers null; the listener is cleared only while the mars
                // view still exists.
                if (BookPageView.this.marsView == null) {
                    resultCallback.accept(null);
                    return;
                }
                BookPageView.this.marsView.setRenderListener(null);
                resultCallback.accept(null);
            }
        });
    }


    /**
     * Returns the URI for the current page
     */
    public void requestCurrentPageUri(app.reader.view.ResultConsumer callback) {
        // The chogazo branch uses the current page's title and turns an "epubcfi" title into a "#"
        // fragment URI; other titles are parsed as they are.
        Uri uri;
        if (marsView != null) {
            marsView.requestCurrentPageCfi(new app.reader.view.PageUrlConsumer(callback));
        } else if (bookView != null) {
            String title = bookView.getPageTitle(bookView.getCurrentPageIndex());
            if (title != null && title.startsWith("epubcfi")) {
                title = "#" + title;
            }
            uri = title != null ? Uri.parse(title) : null;
            callback.accept(uri);
        } else {
            uri = null;
            callback.accept(uri);
        }

    }


    /**
     * 表示しているビューのサイズが変更されたときに呼ばれます。
     */
    @Override
    protected void onSizeChanged(int nWidth, int nHeight, int old_nWidth, int old_nHeight) {
        // The handler gets the new size before the pages are refreshed; pageImageView must be
        // non-null by the first layout.
        pageImageView.setSize(nWidth, nHeight);
        refreshPages(false);
    }


    public void refresh() {
        refreshPages(true);
    }


    /**
     * 指定した倍率で拡大縮小する。中心点が null の場合はビューの中央を使う。
     */
    public void zoomTo(float scale, PointF focus) {
        // On a 1080 by 1920 view a null focus zooms about (540, 960).
        float focusX = focus != null ? focus.x : getWidth() / 2.0F;
        float focusY = focus != null ? focus.y : getHeight() / 2.0F;
        if (marsView != null) {
            marsView.zoomTo(focusX, focusY, scale);
        } else if (bookView != null) {
            bookView.zoomTo(focusX, focusY, scale, false);
        }
    }


    public void setAdvertisementViewProvider(AdvertisementViewProvider provider) {
    }


    /**
     * @param listener 解析状態を受け取るリスナー
     */
    public void setAnalysisListener(app.reader.view.StateListener listener) {
        this.analysisListener = listener;
    }


    /**
     * 動画や音声を表示中にページ送りした際の処理を設定します。
     *
     * @param audioPlayingType 動画や音声の中断の仕方
     */
    public void setAudioPlayingType(AudioPauseType audioPlayingType) {
        // An unchanged value skips the policy update.
        if (audioPlayingType == this.audioPlayingType) {
            return;
        }

        this.audioPlayingType = audioPlayingType;
        applyMediaPlaybackPolicy();
    }


    /**
     * Stored for views created later and forwarded to a live mars view; the chogazo view never
     * receives it.
     */
    public void setCurlAnimationDuration(int duration) {
        curlAnimationDuration = duration;
        if (marsView == null) {
            return;
        }

        marsView.setCurlAnimationDuration(duration);
    }


    /**
     * Sets the background area drawing style.
     *
     * @param setting Style to set.
     */
    public void setDrawingColorOnLoading(BackgroundColorType setting) {
        emptyAreaStyle = setting;
        if (bookView == null) {
            return;
        }

        bookView.setPageDrawingStyle(toDrawMode(setting));
    }


    public void setDrawListener(app.reader.view.VisibilityListener listener) {
        drawListener = listener;
    }


    public void setEndOfBookListener(app.reader.view.ToggleListener listener) {
        endOfBookListener = listener;
    }


    public void setEndSelectionHandle(app.reader.view.PageOverlay handle) {
        // A null handle selects the standard end handle, which needs eventOverlay to be set.
        if (handle == null) {
            // 指定がなければ標準の終点ハンドルを使う
            this.endSelectionHandle = new SelectionHandleDrawable(eventOverlay, SelectionHandleDrawable.HandleSide.END);
            return;
        }

        this.endSelectionHandle = handle;
    }


    /**
     * Closes the current book and resets per-book state; openBook calls it first and
     * AnalysisListener calls it when analysis fails. Media, the saved motion event and the loaders
     * are closed before the engine views are released.
     */
    public void releaseResources() {
        if (customViewManager != null) {
            customViewManager.unregister();
            customViewManager = null;
        }

        if (lastMotionEvent != null) {
            lastMotionEvent.recycle();
            lastMotionEvent = null;
        }

        if (contentLoader != null) {
            contentLoader.close();
            contentLoader = null;
        }

        if (contentLoader2 != null) {
            contentLoader2.closeSearch();
            contentLoader2 = null;
        }

        if (archiveLoader != null) {
            archiveLoader.release();
            archiveLoader = null;
        }

        releaseMarsView();
        releasePageView();

        // Queued page-number requests are dropped without being run.
        pendingActions.clear();
        // The page tracker forgets its last pages and time, so the next event reports -1 for both.
        pageChangeListener2.reset();
        // pageImageView and eventOverlay are used without a null check and must exist when this
        // runs.
        pageImageView.reset();
        markerList.clear();

        // Page counts and the spine map are per book and cleared; the stored highlights in
        // pageLayout are kept.
        appliedPageCountKey = null;
        pageCache.reset();
        linkHighlighter.flushEntries();
        pageDirection = null;

        pageList = null;
        eventOverlay.clearPages();
    }


    public void setDefaultVideoPosterProvider(app.reader.view.ContentSource provider) {
        defaultVideoPosterProvider = provider;
    }


    /**
     * Span-format URIs are converted through the content loader first; a "#" URI is reduced to a
     * CFI and searched in the mars view, whose link or completion answers the callback; anything
     * else answers null.
     */
    public void resolveUri(Uri url, app.reader.view.ResultConsumer resultCallback) {
        String str = url.toString();
        boolean isSpan = PageLinkUtils.hasSpanFormat(str);
        if (isSpan) {
            resolveNavigationUri(url.toString(), resultCallback);
            return;
        }

        boolean isCfi = url.toString().startsWith("#");
        if (isCfi) {
            String cfi = url.toString();
            String prefix = cfi.substring(1);

            if (marsView == null) {
                resultCallback.accept(null);
                return;
            }
            jp.welvimex.android.mars.core.PageSurfaceView.JsonCallback callback =
                    new jp.welvimex.android.mars.core.PageSurfaceView.JsonCallback() {
                        @Override
                        public void onLink(String link) {
                            resultCallback.accept(link);
                        }

                        @Override
                        public void onComplete() {
                            resultCallback.accept(null);
                        }
                    };

            // The CFI is put in the form the mars view takes, as ContentSource does for a CFI location.
            String params = EpubCfi.collapseCommonPrefix(EpubCfi.removeFirstAssertion(prefix));
            marsView.searchText(params, callback);
        } else {
            resultCallback.accept(null);
        }

    }




    public void setCustomViewListener(app.reader.view.ViewActionListener listener) {
        customViewListener = listener;
        if (customViewManager != null) {
            customViewManager.setPlaybackListener(listener);
        }
    }


    public void setFileScrambleListener(app.reader.view.LinkFilter listener) {
        this.fileScrambleListener = listener;
    }


    public void setFileScrambleKey(int key) {
        this.currentIndex = key;
    }






	/**
	 * Maps true to FLICK_AND_SWIPE and false to DISABLE.
	 */
	@Deprecated
	public void setFlickPageChangeEnabled(boolean enable) {
		PageChangingGesture nextValue;
		if (enable) {
			nextValue = PageChangingGesture.FLICK_AND_SWIPE;
		} else {
			nextValue = PageChangingGesture.DISABLE;
		}

		setPageChangingGesture(nextValue);
	}


    /**
     * フリックによる切り替えを有効にするかどうかを設定します。
     * 
     * @param enable 有効にする場合true
     */
    public void setFlickSwitchingEnabled(boolean enable) {
        flickSwitchingEnabled = enable;
    }


    /**
     * ページのスケール値を保持するかどうかを設定します。
     * @param keep ページのスケール値を保持する場合true
     */
    public void setKeepScale(boolean keep) {
        // Forwarded to whichever view exists, mars first, and applied to views created later.
        keepScale = keep;
        if (marsView != null) marsView.setKeepScale(keep);
		else if (bookView != null) bookView.setKeepScale(keep);
    }


	/**
	 * リンク領域のハイライト表示に使うViewHolderFactoryを設定します。
	 */
	public void setLinkAreaHighlightViewProvider(ViewHolderFactory viewProvider) {
		linkHighlighter.setViewCallback(viewProvider);
	}


	public void setLinkRectColor(int linkRectColor) {
		this.linkRectColor = linkRectColor;

		// 色の反映はbookViewのみ
		if(marsView == null && bookView != null) bookView.setLinkRectColor(linkRectColor);
	}


    /**
     * 画像の拡縮時の最大値を設定します。
     *
     * @param scale 最大スケール値
     */
    public void setMaxClampedScale(float scale) {
        this.maxClampedScale = scale;

		if(marsView != null) marsView.setMaxScale(scale);
		else if(bookView != null) bookView.setMaxScale(scale);
    }


	public void setMessageListener(MessageListener listener) {
	}


    /**
	 * ページのめくり方を設定します。
	 *
	 * @param type ページめくり種別
	 */
	public void setPageAnimationType( PageAnimationType type ) {
		pageAnimationType = type;
		applyPageTransitionAnimation();
	}


	public void setPageChangeListener(PageChangeListener listener) {
		 pageChangeListener = listener;
	}


	/**
	 * PageChangingGestureの設定を行います。
	 */
	public void setPageChangingGesture(PageChangingGesture pageChangingGesture) {
		this.pageChangingGesture = pageChangingGesture;
		applyPageChangingGesture();
	}


	/**
	 * ページ切り替え判定の閾値の設定を行います。
	 */
	public void setPageTransitionThreshold(float value) {
		float fixCoefficient = value;
		// The value is clamped to 0.01..0.99 and then truncated, not rounded, to two decimals:
		// 0.456 gives 0.45, 1.5 gives 0.99 and 0.005 gives 0.01.
		if (fixCoefficient < 0.01f) {
			fixCoefficient = 0.01f;
		} else if (fixCoefficient > 0.99f) {
			fixCoefficient = 0.99f;
		}

		// Building the BigDecimal from the float's string form keeps the decimal as written
		// (0.45), whereas the float's exact binary value, 0.4499999..., would truncate to 0.44.
		BigDecimal bigDecimal = new BigDecimal(String.valueOf(fixCoefficient));
		bigDecimal = bigDecimal.setScale(2, RoundingMode.DOWN);
		float convertCoefficient = bigDecimal.floatValue();
		this.pageTransitionThreshold = convertCoefficient;

		if(marsView != null) marsView.setPageTransitionThreshold(convertCoefficient);
		else if(bookView != null) bookView.setPageTransitionThreshold(convertCoefficient);
	}


	/**
	 * スケール値を設定します。
	 */
	public void setScale(float newScale) {
		zoomTo(newScale, null);
	}


	public void setScaleListener(PinchListener listener) {
		 scaleListener = listener;
	}


	/**
	 * スクロールアニメーション時の次ページのキャッシュ範囲を設定します。
	 *
	 * @param cacheExtent 先読み範囲（負の値は IllegalArgumentException）
	 */
	public void setScrollAnimationNextPageCacheExtent(int cacheExtent) {

		if( cacheExtent < 0 ) {
			throw new IllegalArgumentException();
		}

		// Stored only; it reaches the chogazo view when that view is next created.
		nextCacheExtent = cacheExtent;
	}


	/**
	 * スクロールアニメーション時の前ページのキャッシュ範囲を設定します。
	 *
	 * @param cacheExtent 先読み範囲（負の値は IllegalArgumentException）
	 */
	public void setScrollAnimationPreviousPageCacheExtent(int cacheExtent) {

		if( cacheExtent < 0 ) {
			throw new IllegalArgumentException();
		}

		prevCacheExtent = cacheExtent;
	}


	public void setScrollListener(PageArrayListener listener) {
		scrollListener = listener;
	}


	public void setSelectionListener(BookEventListener listener) {
		 selectionListener = listener;
	}


	/**
	 * アニメーションの表示時間（ミリ秒）を設定します。
	 *
	 * @param milli_sec アニメーション時間(ミリ秒）
	 */
	public void setSlideAnimationDuration( int milli_sec ) {
		slideAnimationDuration = milli_sec;
		if(marsView != null) marsView.setSlideAnimationDuration(milli_sec);
		else if(bookView != null) bookView.setSlideAnimationDuration(milli_sec);
    }


	public void setStartSelectionHandle(PageOverlay handle) {
		if(handle == null) {
			// A null handle is replaced by a START-side handle built on the current eventOverlay.
			handle = new SelectionHandleDrawable(eventOverlay, SelectionHandleDrawable.HandleSide.START);
		}
		startHandle = handle;
	}


	public void setTapEventListener(TapListener listener) {
		tapEventListener = listener;
	}


	public void setTextHighlightData(String jsonString) {
		try {
			// Invalid JSON leaves the current highlights as they were; a new list is read by
			// createMarsView, so it shows on a mars view created afterwards.
			pageLayout = new AnnotationList(new JSONArray(jsonString));
		} catch (JSONException exception) {
		}
	}


	public void setVideoLoadingProgressView(View progressView) {
		this.videoLoadingProgressView = progressView;
	}


	public void setVideoPlayingType(AudioPauseType videoPlayingType) {
		final AudioPauseType originType = this.videoPlayingType;
		if(videoPlayingType == originType) {
			return;
		}

		this.videoPlayingType = videoPlayingType;
		applyMediaPlaybackPolicy();
	}


	public void setViewerErrorListener( LayoutCallback listener ) {
		viewerErrorListener = listener;
	}


	/**
	 * Rewrites the URI through the media overlay; null when there is no overlay or it gives no
	 * result.
	 */
	public Uri resolveUri(Uri uri) {

		if(customViewManager != null) {
			final URI resolvedUri = customViewManager.rewriteUri(uri.toString());
			if(resolvedUri != null) {
				return Uri.parse(resolvedUri.toString());
			}
		} else {
			return null;
		}

		return null;
	}


	public void panTo(float x, float y) {
		// Panning is ignored while the render lock is held (a layout is loading), and only
		// marsView handles it.
		if (isLoading()) {
			return;
		}

		final PointF point = new PointF(x, y);
		if (marsView != null) {
			marsView.panTo(point.x, point.y);
		}
	}


	/**
	 * 指定方向へページを移動します。
	 * 移動しなかった場合、callbackにはnullが渡されます。
	 */
	public boolean movePage(SwipeDirection direction, ResultConsumer callback) {
		// The chogazo view only moves along its scrolling axis, UP and DOWN when vertical and LEFT
		// and RIGHT otherwise; a mismatch, or no view, answers the callback with null and returns
		// false.
		if (marsView == null) {
			if (bookView != null) {
				final boolean vertical = bookView.isVertical();
				if (direction == SwipeDirection.UP && vertical) {
					return bookView.movePrevious(toRunnable(callback));
				}
				if (direction == SwipeDirection.DOWN && vertical) {
					return bookView.moveNext(toRunnable(callback));
				}
				if (direction == SwipeDirection.LEFT && !vertical) {
					return bookView.moveLeft(toRunnable(callback));
				}
				if (direction == SwipeDirection.RIGHT && !vertical) {
					return bookView.moveRight(toRunnable(callback));
				}
			}
		} else {
			switch (direction) {
				case UP:
					return marsView.moveInDirection(jp.welvimex.android.mars.core.Direction.UP, toRunnable(callback));
				case DOWN:
					return marsView.moveInDirection(jp.welvimex.android.mars.core.Direction.DOWN, toRunnable(callback));
				case LEFT:
					return marsView.moveInDirection(jp.welvimex.android.mars.core.Direction.LEFT, toRunnable(callback));
				case RIGHT:
					return marsView.moveInDirection(jp.welvimex.android.mars.core.Direction.RIGHT, toRunnable(callback));
				default:
					break;
			}
		}

		if (callback != null) {
			callback.accept(null);
		}
		return false;
	}


	/**
	 * With no view this returns false without calling the callback.
	 */
	public boolean nextPage(ResultConsumer callback) {
		if (marsView != null) {
			return marsView.moveForward(toRunnable(callback));
		}
		if (bookView != null) {
			return bookView.moveNext(toRunnable(callback));
		}
		return false;
	}


	/**
	 * 前のページへ移動します。nextPage の逆向きです。
	 */
	public boolean previousPage(ResultConsumer callback) {
		if (marsView != null) {
			return marsView.moveBackward(toRunnable(callback));
		}
		if (bookView != null) {
			return bookView.movePrevious(toRunnable(callback));
		}
		return false;
	}


	/**
	 * True while the total page count is not known yet, so no page number or reading rate can be
	 * given.
	 */
	public boolean isPageCountUnknown() {
		return getTotalPageCount() <= 0;
	}


	/**
	 * True while the mars view holds a text selection.
	 */
	public boolean hasSelection() {
		return marsView != null && marsView.getCfiFromPreviousSelection() != null;
	}


	/**
	 * Selects the text at the view point (x, y).
	 */
	public void selectAt(float x, float y) {
		if (marsView != null) {
			marsView.selectAt(x, y);
		}
	}


	/**
	 * Hands the text of the range (a "#"-prefixed CFI, as getSelectionRange gives it) to the
	 * callback; null when there is no mars view or no text.
	 */
	public void requestText(Uri range, final ResultConsumer<String> callback) {
		if (marsView == null || range == null) {
			callback.accept(null);
			return;
		}
		marsView.requestText(range.getFragment(), new jp.welvimex.android.mars.core.ValueConsumer() {
			@Override
			public void accept(Object value) {
				callback.accept((String) value);
			}
		});
	}


	/**
	 * 指定したページ（1始まり）へ移動します。
	 */
	public void moveToPage(int page, ResultConsumer callback) {
		final int totalPageCount = getTotalPageCount();
		// Pages are one-based; while getTotalPageCount gives -1, every page is rejected.
		if (page < 1 || page > totalPageCount) {
			invokeCallback(callback, Boolean.FALSE);
			return;
		}

		if (marsView == null) {
			if (bookView == null) {
				return;
			}
			// The chogazo jump is immediate, so highlights are refreshed and true is answered at
			// once.
			bookView.jumpToPage(page - 1);
			final List<jp.welvimex.android.chogazo.core.PageView.PageStatus> currentPageStatuses = bookView.getCurrentPageStatuses();
			if (currentPageStatuses != null) {
				linkHighlighter.flushEntries();
				linkHighlighter.updateVisibility(currentPageStatuses, bookView.isScrollFinished());
			}
			invokeCallback(callback, Boolean.TRUE);
			return;
		}

		if (contentLoader2 != null) {
			contentLoader2.clearSearchHighlight();
		}
		// The mars jump answers through BooleanCallbackAdapter when it completes.
		final BooleanCallbackAdapter adapter = (callback == null) ? null : new BooleanCallbackAdapter(callback);
		marsView.jumpToPageWithCallback(page - 1, adapter);
	}


	/**
	 * Same role as IdContentLoader, holding its own ContentLoader.
	 */
	static class ContentLoaderImpl {

		private final ContentLoader loader;

		ContentLoaderImpl(
				FileProvider provider,
				NavLink[] contentsList,
				ContentCache config) {
			loader = new ContentLoader(provider, contentsList, config);
		}

		public static void acceptFirstItemId(ResultConsumer callback, ContentLoader.PageInfo[] list) {
			notifyFirstItemId(callback, list);
		}

		private static void notifyFirstItemId(ResultConsumer callback, ContentLoader.PageInfo[] list) {
			callback.accept(
					(list != null) ? list[0].uri : null);
		}

		void clearSearchHighlight() {
			loader.notifyChanged("id");
		}

		void closeSearch() {
			loader.close();
		}

		void loadItem(ContentLoader.RequestType type, String fileName, ResultConsumer callback) {
			final ContentLoader.RequestParam[] params = {
					new ContentLoader.RequestParam("id", fileName)};
			loader.request(type, params, false, new ImageCallback(callback));
		}

	}


	// Callbacks
	private static class BooleanCallbackAdapter implements jp.welvimex.android.mars.core.StateListener {
		final ResultConsumer callback;

		BooleanCallbackAdapter(ResultConsumer callback){
			this.callback = callback;
		}
		@Override
		public void onStateChanged(boolean value) {
			BookPageView.invokeCallback(callback, value);
		}
}


    private static final int INVALID_PAGE_NUMBER = -1;


    /**
     * Turns page reports from both engines into PageChangeEvents carrying the previous one-based
     * page, the new one and the milliseconds since the last change; before any change both
     * previous values are -1.
     */
    private class PageStateTracker implements jp.welvimex.android.mars.core.PageSurfaceView.PageChangedListener, jp.welvimex.android.chogazo.core.PageView.LayoutListener 
    {
        private int lastIndex;
        private int[] lastIndexes;
        private long lastTime;

        private PageStateTracker()
        {
            reset();
        }

        /**
         * Previous index 4 at 1000 ms and now index 6 at 3500 ms gives an event with previous page
         * 5, new page 7 and 2500 ms.
         */
        private void recordPages(int start, List pages, boolean atStart, boolean atEnd, boolean checkDuplicates) {
            // In scroll mode every report is passed on unless duplicates are to be skipped
            if (checkDuplicates || pageAnimationType != PageAnimationType.SCROLL) {
                int[] indexes = BookPageView.toIntArray(pages);
                // Arrays.equals treats the first report, while lastIndexes is null, as a change.
                if (!Arrays.equals(lastIndexes, indexes)) {
                    lastIndexes = indexes;
                } else {
                    return;
                }
            }

            // lastIndex and lastTime update even without a listener, so the first event after one
            // is set still has a correct history.
            long currentTime = System.currentTimeMillis();
            if (pageChangeListener == null) {
                lastIndex = start;
                lastTime = currentTime;
                return;
            } else {
                pageChangeListener.onPageChanged(new PageChangeListener.PageChangeEvent(currentIndex(), start + 1, elapsedSince(currentTime), atStart, atEnd, false));
                lastIndex = start;
                lastTime = currentTime;
            }
        }

        @Override
        public void onPagesLoaded(int firstIndex, List pages, boolean atStart, boolean atEnd) {
            recordPages(firstIndex, pages, atStart, atEnd, false);
        }

        @Override
        public void onPageAdded(jp.welvimex.android.chogazo.core.PageView.ProgressionDirection where, boolean isScrolling) {
            if (endOfBookListener == null) {
                return;
            } else {
                endOfBookListener.onSelected(isScrolling);
            }
        }

        @Override
        public void onPageChanged(int pageIndex, int firstPage, int lastPage, boolean atStart, boolean atEnd) {
            long currentTime = System.currentTimeMillis();
            if (pageChangeListener == null) {
                lastIndex = pageIndex;
                lastTime = currentTime;
                // The accessibility view announces the change whether or not a listener is set.
                accessibilityView.notifyContentChanged();
                return;
            } else {
                // A page index of -1 stays -1 instead of becoming 0.
                pageChangeListener.onPageChanged(new PageChangeListener.PageChangeEvent(currentIndex(), pageIndex == -1 ? INVALID_PAGE_NUMBER : pageIndex + 1, elapsedSince(currentTime), atStart, atEnd, false));
                lastIndex = pageIndex;
                lastTime = currentTime;
                accessibilityView.notifyContentChanged();
            }
        }

        @Override
        public void onPageRemoved(jp.welvimex.android.chogazo.core.PageView.ProgressionDirection where, boolean atBoundary) {
            if (endOfBookListener == null) {
                return;
            } else {
                endOfBookListener.onEnabled(atBoundary);
            }
        }

        void reset() {
            lastIndex = -1;
            lastIndexes = null;
            lastTime = -1;
        }

        int currentIndex() {
            return lastIndex == -1 ? INVALID_PAGE_NUMBER : lastIndex + 1;
        }

        int elapsedSince(long time) {
            return lastTime == -1 ? INVALID_PAGE_NUMBER : (int)(time - lastTime);
        }
    }


    /**
     * Drives the render lock from the chogazo view's stages and reports the shown pages when
     * layout is ready.
     */
    private class ReaderEventListener implements jp.welvimex.android.chogazo.core.PageView.OnStatusListener 
    {
        private ReaderEventListener() {
        }

        @Override
        public void onStageChanged(jp.welvimex.android.chogazo.core.PageView.ViewState newStage) {
            if (bookView == null) {
                return;
            } else {
                // Stages are matched by their position in the enum
                switch (newStage.ordinal()) {
                    // Stage 0 takes the lock without asking the analysis listener to show
                    // progress, stage 2 ends it as a success and reports the shown pages, and
                    // other stages are ignored.
                    case 0:
                        loadingIndicator.beginUpdate(false);
                        return;
                    case 2:
                        loadingIndicator.endUpdate(true);
                        notifyCurrentPage();
                        return;
                    default:
                        return;
                }
            }
        }
    }


    private class FileEventListener implements jp.welvimex.android.chogazo.core.PageView.AccessScrollListener
    {
        private FileEventListener() {
        }

		@Override
		public void onAccessScroll(final String resource, boolean refresh, boolean cycleReset) {
			// pageImageView is used without a null check, so it must be set before the surface
			// reports scrolls.
			pageImageView.setImageKey(resource, refresh, cycleReset);
		}
}


    /**
     * Same as FileEventListener, registered on the chogazo view.
     */
    private class LinkHighlightListener implements jp.welvimex.android.chogazo.core.PageView.AccessScrollListener 
    {
        private LinkHighlightListener() {
        }

		@Override
		public void onAccessScroll(final String resource, final boolean cancelFlag, final boolean scrollTrack) {
			pageImageView.setImageKey(resource, cancelFlag, scrollTrack);
		}
}


    /**
     * Reports wrap and rect-copy render failures; when armed by a cover bitmap in
     * applyViewSettings it also reloads a recoverable page or shows error image 0 for it.
     */
    private class PageStatusListener implements jp.welvimex.android.chogazo.core.PageView.PageDrawListener 
    {
        private boolean paused;

        private PageStatusListener() {
        }

        @Override
        public void onPageRendered(ErrorCodeException exception, int pageIndex) {
            // Other error types are not reported from here.
            if (exception instanceof WrapException || exception instanceof RectCopyException) {
                reportError(new BookReaderException(BookReaderException.ErrorType.fromNativeError(exception), exception));
                if (bookView == null) {
                    return;
                } else if (!paused) {
                    return;
                } else if (exception.isRecoverable()) {
                    bookView.loadPage(pageIndex);
                } else {
                    bookView.setErrorImage2(pageIndex, 0);
                }
            }
        }

        void setPaused(boolean isPaused) {
            paused = isPaused;
        }
}


    private class EngineErrorListener implements jp.welvimex.android.mars.core.PageChangeListener 
    {
        private EngineErrorListener() {
        }

        @Override
        public void onError(jp.welvimex.android.mars.core.ViewerException error) {
            reportError(new BookReaderException(BookReaderException.ErrorType.fromErrorInfo(error), error));
        }
    }


    /**
     * A flag with notifications: beginUpdate is ignored while already updating and endUpdate while
     * not, so repeated begins collapse into one and a single end closes them.
     */
    private class RenderLock 
    {
        private boolean updating;

        private RenderLock() {
            updating = false;
        }

        private void reset() {
            updating = false;
        }

        private boolean isUpdating() {
            return updating;
        }

        private void endUpdate(boolean enabled) {
            if (!updating) {
                return;
            } else {
                updating = false;
                if (analysisListener != null) {
                    analysisListener.onEnabledChanged(enabled);
                }
                if (pendingActions.isEmpty()) {
                    return;
                } else {
                    // The actions are copied and the set cleared before running, so an action that
                    // queues another waits for the next load instead of running now.
                    ArrayList<Runnable> actions = new ArrayList<Runnable>(pendingActions);
                    pendingActions.clear();
                    Iterator<Runnable> i = actions.iterator();
                    while (i.hasNext()) {
                        (i.next()).run();
                    }
                    return;
                }
            }
        }

        /**
         * The visible hint goes to the analysis listener only on the first begin.
         */
        private void beginUpdate(boolean visible) {
            if (updating) {
                return;
            } else {
                updating = true;
                if (analysisListener != null) {
                    analysisListener.onVisibilityChanged(visible);
                }
            }
        }
    }


    /**
     * Same role as IdContentLoader, with a typed String callback.
     */
    private static class ContentLoaderAdapter 
    {
        private final ContentLoader loader;

        ContentLoaderAdapter(FileProvider fileProvider, NavLink[] regions, ContentCache contentCache) {
            loader = new ContentLoader(fileProvider, regions, contentCache);
        }

        void loadItem(ContentLoader.RequestType requestType, String xPath, ResultConsumer<String> callback) {
            ContentLoader.RequestParam[] params = { new ContentLoader.RequestParam("id", xPath) };
            loader.request(requestType, params, false, new ImageCallback(callback));
        }

        void clearSearchHighlight() {
            loader.notifyChanged("id");
        }

        void closeSearch() {
            loader.close();
        }

        public static void acceptFirstItem(ResultConsumer<String> callback, ContentLoader.PageInfo[] pageInfos) {
            acceptFirstItemId(callback, pageInfos);
        }

        private static void acceptFirstItemId(ResultConsumer<String> callback, ContentLoader.PageInfo[] pageInfos) {
            String firstId;
            if (pageInfos != null) {
                firstId = pageInfos[0].uri;
            } else {
                firstId = null;
            }
            callback.accept(firstId);
        }
    }


    /**
     * Chogazo: the URI becomes a page index and is jumped to at once. Mars: span and DOM-position
     * URIs are converted by the content loader first, other URIs are parsed by ContentSource and
     * sent by type; an unparsable URI or an unlisted type answers false.
     */
    public void goTo(Uri uri, ResultConsumer<Boolean> callback) {
        if (marsView == null) {
            if (bookView == null) {
                invokeCallback(callback, Boolean.FALSE);
                return;
            }
            int pageIndex = resolvePageIndex(uri);
            if (pageIndex < 0) {
                invokeCallback(callback, Boolean.FALSE);
                return;
            }
            bookView.jumpToPage(pageIndex);
            List<jp.welvimex.android.chogazo.core.PageView.PageStatus> statuses = bookView.getCurrentPageStatuses();
            if (statuses == null) {
                invokeCallback(callback, Boolean.TRUE);
                return;
            }
            linkHighlighter.flushEntries();
            linkHighlighter.updateVisibility(statuses, bookView.isScrollFinished());
            invokeCallback(callback, Boolean.TRUE);
            return;
        }
        if (contentLoader2 != null) {
            contentLoader2.clearSearchHighlight();
        }
        if (PageLinkUtils.isSpanFormatUri(uri)) {
            lookupItem(ContentLoader.RequestType.SPAN_FORMAT, uri, callback);
            return;
        }
        if (PageLinkUtils.isDomPositionUri(uri)) {
            lookupItem(ContentLoader.RequestType.DOM_POSITION, uri, callback);
            return;
        }
        com.talbeza.bookreader.ContentSource location;
        try {
            location = com.talbeza.bookreader.ContentSource.fromUri(uri);
        } catch (BookReaderException e) {
            invokeCallback(callback, Boolean.FALSE);
            return;
        }
        BooleanCallbackAdapter adapter;
        if (callback == null) {
            adapter = null;
        } else {
            adapter = new BooleanCallbackAdapter(callback);
        }
        switch (location.getType()) {
            case CFI:
                marsView.goToCfi(location.getPath(), adapter);
                return;
            case ACS_POSITION:
                marsView.goToAcsPosition(location.getPath(), adapter);
                return;
            case CHAR_INDEX:
                marsView.goToCharIndex(location.getOffset(), location.getIndex(), adapter);
                return;
            case SPINE_INDEX:
                // A spine index goes through goToCharIndex with character index 0.
                marsView.goToCharIndex(location.getOffset(), 0, adapter);
                return;
            case PAGE_RATE:
                marsView.goToLabelRate(location.getText(), location.getRate(), adapter);
                return;
            case URI:
                marsView.goToUri(location.getPath(), adapter);
                return;
            default:
                invokeCallback(callback, Boolean.FALSE);
                return;
        }
    }


    /**
     * Runs the callback once the engine is ready; the chogazo branch always reports true, and with
     * no view false is returned without calling the callback.
     */
    public boolean postCallback(ResultConsumer callback) {
        if (marsView != null) {
            return marsView.runWhenReady(toRunnable(callback));
        }
        if (bookView == null) {
            return false;
        }
        bookView.runWhenReady(toRunnable(callback));
        return true;
    }


	/**
	 * Forwards the mars view's moving-block signals to endOfBookListener, the same listener
	 * PageStateTracker uses for chogazo page additions and removals.
	 */
	private class ScrollStateListener implements jp.welvimex.android.mars.core.PageSurfaceView.MovingBlockListener {
		private ScrollStateListener() {}

		@Override
		public void onEnabled(final boolean start) {
			if (BookPageView.this.endOfBookListener == null) {
				return;
			}
			BookPageView.this.endOfBookListener.onEnabled(start);
		}

		@Override
		public void onSelected(final boolean selected) {
			if (BookPageView.this.endOfBookListener == null) {
				return;
			}
			BookPageView.this.endOfBookListener.onSelected(selected);
		}
	}


	/**
	 * Mars taps: single and double taps ask the mars view what was hit, passing this handler to
	 * the reply listener, and a long press goes straight to onTap with no target.
	 */
	class GestureHandler extends GestureDetector.SimpleOnGestureListener {
		private GestureHandler() {}

		public static void dispatchSingleTap(GestureHandler handler,
				jp.welvimex.android.mars.core.PageSurfaceView.TapListener.TapEvent pageEvent) {
			handler.handleSingleTap(pageEvent);
		}

		public static void dispatchDoubleTap(GestureHandler handler,
				jp.welvimex.android.mars.core.PageSurfaceView.TapListener.TapEvent pageEvent) {
			handler.handleDoubleTap(pageEvent);
		}

		@Override
		public boolean onDown(MotionEvent event) {
			return true; // claims the gesture, so that its up, taps and flings reach this detector
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			if (BookPageView.this.marsView == null) {
				return false;
			}

			BookPageView.this.marsView.requestTapInfo(jp.welvimex.android.mars.core.PageSurfaceView.TapType.SINGLE_TAP,
					event, new PageEventListener(this));
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			if (BookPageView.this.marsView == null) {
				return false;
			}

			BookPageView.this.marsView.requestTapInfo(jp.welvimex.android.mars.core.PageSurfaceView.TapType.DOUBLE_TAP,
					event, new ReadyListener(this));
			return true;
		}

		@Override
		public void onLongPress(MotionEvent event) {
			if (BookPageView.this.tapEventListener == null) {
				return;
			}

			TapListener.TapEvent tapEvent = new TapListener.TapEvent(event.getX(), event.getY(),
					TapListener.TapTargetType.NONE);
			BookPageView.this.tapEventListener.onTap(tapEvent);
		}

		private void handleSingleTap(jp.welvimex.android.mars.core.PageSurfaceView.TapListener.TapEvent pageEvent) {
			if (BookPageView.this.tapEventListener == null) {
				return;
			}
			// A reply of another tap type is ignored.
			if (pageEvent.type != jp.welvimex.android.mars.core.PageSurfaceView.TapType.SINGLE_TAP) {
				return;
			}

			TapListener.TapEvent tapEvent = this.buildTapInfo(pageEvent);
			BookPageView.this.tapEventListener.onTapAlternate(tapEvent);
		}

		private void handleDoubleTap(jp.welvimex.android.mars.core.PageSurfaceView.TapListener.TapEvent pageEvent) {
			if (BookPageView.this.tapEventListener == null) {
				return;
			}
			if (pageEvent.type != jp.welvimex.android.mars.core.PageSurfaceView.TapType.DOUBLE_TAP) {
				return;
			}

			TapListener.TapEvent tapEvent = this.buildTapInfo(pageEvent);
			BookPageView.this.tapEventListener.onTapExtra(tapEvent);
		}

		/**
		 * Maps the mars target to a TapTargetType; UNKNOWN counts as NONE, the transparency flag
		 * is kept only for NONE, and any target not listed throws IllegalArgumentException.
		 */
		private TapListener.TapEvent buildTapInfo(jp.welvimex.android.mars.core.PageSurfaceView.TapListener.TapEvent pageEvent) {
			float x = pageEvent.x;
			float y = pageEvent.y;
			TapListener.TapTargetType targetType;
			boolean containsAlphaImage = false;

			switch (pageEvent.target) {
			case NONE:
				targetType = TapListener.TapTargetType.NONE;
				containsAlphaImage = pageEvent.transparent;
				break;

			case INTERNAL_LINK:
				targetType = TapListener.TapTargetType.INTERNAL_LINK;
				break;

			case EXTERNAL_LINK:
				targetType = TapListener.TapTargetType.EXTERNAL_LINK;
				break;

			case IMAGE:
				targetType = TapListener.TapTargetType.IMAGE;
				break;

			case MARKER:
				targetType = TapListener.TapTargetType.HIGHLIGHT;
				break;

			case VIDEO:
				targetType = TapListener.TapTargetType.VIDEO;
				break;

			case UNKNOWN:
				targetType = TapListener.TapTargetType.NONE;
				break;

			default:
				throw new IllegalArgumentException();
			}

			// Link data is only passed on for taps that hit some content
			Uri link = null;
			String groupId = null;
			if (targetType != TapListener.TapTargetType.NONE) {
				link = pageEvent.link;
				groupId = pageEvent.groupId;
			}

			return new TapListener.TapEvent(x, y, targetType, containsAlphaImage, link, groupId);
		}
	}


	/**
	 * Holds the startSearch callback until the mars view has counted matches, then answers once:
	 * FOUND for a positive count, NOT_FOUND for 0 and ERROR for a negative one, each with page -1.
	 */
	private class SearchCallback2 extends jp.welvimex.android.mars.core.MatchCountListener {
		ResultConsumer pendingCallback;

		private SearchCallback2() {}

		void replaceCallback(ResultConsumer callback) {
			this.cancelPendingCallback();
			this.pendingCallback = callback;
		}

		@Override
		public void onMatchesCounted() {
			jp.welvimex.android.mars.core.PageSurfaceView pageSurface = BookPageView.this.marsView;
			if (pageSurface == null) {
				return;
			}

			ResultConsumer callback = this.pendingCallback;
			if (callback == null) {
				return;
			}

			this.pendingCallback = null;
			int matchCount = BookPageView.this.marsView.getNumberOfMatches();
			if (matchCount > 0) {
				callback.accept(new SearchResult(SearchResult.SearchStatus.FOUND, -1));
				return;
			}

			if (matchCount == 0) {
				callback.accept(new SearchResult(SearchResult.SearchStatus.NOT_FOUND, -1));
				return;
			}

			callback.accept(new SearchResult(SearchResult.SearchStatus.ERROR, -1));
		}

		/**
		 * A replaced callback is answered ERROR, so each start callback gets one answer.
		 */
		private void cancelPendingCallback() {
			ResultConsumer callback = this.pendingCallback;
			if (callback == null) {
				return;
			}

			this.pendingCallback = null;
			callback.accept(new SearchResult(SearchResult.SearchStatus.ERROR, -1));
		}
	}


	/**
	 * Reads JSON messages from the injected media script.
	 */
	private class MediaMessageHandler implements jp.welvimex.android.mars.core.PageSurfaceView.JavaScriptMessageListener {
		private MediaMessageHandler() {}

		@Override
		public void onMessage(final int pageIndex, final String rawJson) {
			try {
				JSONObject json = new JSONObject(rawJson);

				// An "internal-play" message only records the page for pauseMedia; other types go
				// to the external player listener.
				String eventName = "internal-play";
				boolean internal = eventName.equals(json.getString("type"));
				if (internal) {
					BookPageView.this.mediaPageIndex = pageIndex;
					return;
				}

				this.dispatchPlayerCommand(pageIndex, json);
			} catch (JSONException e) {
				// Malformed messages are ignored
			}
		}

		private void dispatchPlayerCommand(int pageIndex, JSONObject json) throws JSONException {
			ImageLoaderCallback loader = BookPageView.this.externalMediaPlayerListener;
			if (loader == null) {
				return;
			}

			String action = json.getString("type");
			// Page 3 with playId "a1" gives "3-a1".
			String playbackId = pageIndex + "-" + json.getString("playId");
			// Unlisted types are ignored; a missing key throws JSONException, which onMessage
			// swallows.
			switch (action) {
			case "setCurrentTime":
				float seconds = (float) json.getDouble("time");
				BookPageView.this.externalMediaPlayerListener.onProgress(playbackId, seconds);
				break;

			case "pause":
				String pauseRawSrc = json.getString("src");
				// Only the path of src is kept, without its first "/", so "/audio/a.mp3" becomes
				// "audio/a.mp3".
				String pauseSrc = Uri.parse(pauseRawSrc).getPath().replaceFirst("/", "");
				BookPageView.this.externalMediaPlayerListener.onImageLoaded(playbackId, Uri.parse(pauseSrc));
				break;

			case "play":
				String playRawSrc = json.getString("src");
				String playSrc = Uri.parse(playRawSrc).getPath().replaceFirst("/", "");
				BookPageView.this.externalMediaPlayerListener.onImageFailed(playbackId, Uri.parse(playSrc));
				break;
			}
		}
	}


	/**
	 * Runs span conversions for searchText with its own ContentLoader; each request gets a fresh
	 * key, "id1", "id2" and so on, from spanCounter.
	 */
	static class PageSelectionHelper {
		private final ExecutorService executor;
		private final ContentLoader searchRunner;
		private final FileProvider fileProvider;
		private final ContentCache matchCallbacks;
		private final NavLink[] matchProviders;
		private int spanCounter = 1;

		PageSelectionHelper(FileProvider provider, NavLink[] navLinks, ContentCache cache) {
			this.fileProvider = provider;
			this.matchProviders = navLinks;
			this.matchCallbacks = cache;
			this.searchRunner = new ContentLoader(this.fileProvider, this.matchProviders,
					this.matchCallbacks);
			// One worker thread from ReaderThreadFactory; release shuts it down after closing the
			// loader.
			this.executor = Executors.newFixedThreadPool(1, new ReaderThreadFactory());
		}

		private static Thread createPriorityThread(Runnable task) {
			Thread thread = new Thread(task);
			// Priority 4 is one below Thread.NORM_PRIORITY (5).
			thread.setPriority(4);
			return thread;
		}

		private static void deliverFirstSpanId(ResultConsumer consumer, ContentLoader.PageInfo[] pageInfos) {
			String result = null;
			if (pageInfos != null) {
				result = pageInfos[0].uri;
			}
			consumer.accept(result);
		}

		void addSpanSearch(String keyword, ResultConsumer callback) {
			String key = "id" + this.spanCounter;
			ContentLoader.RequestParam[] queries = new ContentLoader.RequestParam[1];
			queries[0] = new ContentLoader.RequestParam(key, keyword);
			ImageResultCallback coreCallback = new ImageResultCallback(callback);
			this.searchRunner.request(ContentLoader.RequestType.SPAN_FORMAT, queries, false,
					coreCallback);
			this.spanCounter++;
		}

		void release() {
			this.searchRunner.close();
			this.executor.shutdown();
		}

		public static Thread newPriorityThread(Runnable task) {
			return PageSelectionHelper.createPriorityThread(task);
		}

		public static void acceptFirstSpanId(ResultConsumer consumer, ContentLoader.PageInfo[] pageInfos) {
			PageSelectionHelper.deliverFirstSpanId(consumer, pageInfos);
		}
	}


	static class ItemSearcher {
		private final ContentLoader loader;

		ItemSearcher(FileProvider provider, NavLink[] navLinks, ContentCache cache) {
			this.loader = new ContentLoader(provider, navLinks, cache);
		}

		void clearSearchHighlight() {
			this.loader.notifyChanged("id");
		}

		void closeSearch() {
			this.loader.close();
		}

		private static void acceptFirstItemId(ResultConsumer callback, ContentLoader.PageInfo[] pageInfos) {
			String firstId = null;
			if (pageInfos != null) {
				firstId = pageInfos[0].uri;
			}
			callback.accept(firstId);
		}

		public static void acceptFirstItem(ResultConsumer callback, ContentLoader.PageInfo[] pageInfos) {
			ItemSearcher.acceptFirstItemId(callback, pageInfos);
		}

		void loadItem(ContentLoader.RequestType type, String value, ResultConsumer callback) {
			ContentLoader.RequestParam[] params = new ContentLoader.RequestParam[1];
			String id = "id";
			params[0] = new ContentLoader.RequestParam(id, value);
			ImageCallback loadCallback = new ImageCallback(callback);
			this.loader.request(type, params, false, loadCallback);
		}
	}


    /**
     * Turns mars selection events into handle drawing and selectionListener calls: a move updates
     * the handles, a finished selection clears them and reports its CFI, and a cleared selection
     * calls onStart.
     */
    private class PageContentListener
            implements jp.welvimex.android.mars.core.PageSurfaceView.SelectionEventListener {
        private PageContentListener() {
        }

        @Override
        public void onPageMove(jp.welvimex.android.mars.core.PageSurfaceView.PageMoveInfo info) {
            // The forward flag swaps which of the two rectangles is treated as the left one. The
            // rest of this method only uses the ordered copies.
            if (!info.forward) {
                BookPageView.this.startHandleRect.set(info.rightRect);
                BookPageView.this.endHandleRect.set(info.firstRect);
            } else {
                BookPageView.this.startHandleRect.set(info.firstRect);
                BookPageView.this.endHandleRect.set(info.rightRect);
            }
            BookPageView.this.pageList = info.highlights;
            // Equal rectangles mean a collapsed selection, so no handles are drawn and any left
            // over are cleared.
            if (info.firstRect.equals(info.rightRect)) {
                BookPageView.this.eventOverlay.clearPages();
            } else {
                // New frames wrap the ordered rectangles; TouchDragHandler needs both to be
                // non-null before a drag can start.
                BookPageView.this.startHandleFrame = new PageFrame(BookPageView.this.startHandleRect);
                BookPageView.this.endHandleFrame = new PageFrame(BookPageView.this.endHandleRect);
                BookPageView.this.eventOverlay.setPages(BookPageView.this.startHandle, BookPageView.this.startHandleFrame, BookPageView.this.endSelectionHandle, BookPageView.this.endHandleFrame);
            }
            if (BookPageView.this.selectionListener != null) {
                BookPageView.this.selectionListener.onFinish();
            }
        }

        @Override
        public void onSearch(String selectionCfi) {
            BookPageView.this.pageList = null;
            if (BookPageView.this.selectionListener != null) {
                // Only a string accepted by EpubCfi.hasThreeParts is forwarded. Anything else is
                // reported as null.
                BookPageView.this.selectionListener.onMessage(EpubCfi.hasThreeParts(selectionCfi) ? selectionCfi : null);
            }
            BookPageView.this.eventOverlay.clearPages();
            // Nulling the frames stops TouchDragHandler from starting another drag.
            BookPageView.this.startHandleFrame = null;
            BookPageView.this.endHandleFrame = null;
        }

        @Override
        public void onSelectionCleared() {
            if (BookPageView.this.selectionListener != null) {
                BookPageView.this.selectionListener.onStart();
            }
        }
    }


    /**
     * Both answers are null while no default poster provider is set.
     */
    private class VideoPosterProvider
            implements jp.welvimex.android.mars.core.PageSurfaceView.VideoPosterProvider {
        private VideoPosterProvider() {
        }

        @Override
        public String getDefaultVideoPosterMimeType() {
            return (BookPageView.this.defaultVideoPosterProvider != null) ?
                    BookPageView.this.defaultVideoPosterProvider.getName() : null;
        }

        @Override
        public InputStream getDefaultVideoPosterStream() {
            return (BookPageView.this.defaultVideoPosterProvider != null) ?
                    BookPageView.this.defaultVideoPosterProvider.openStream() : null;
        }
    }


    private class PageLifecycleListener
            implements jp.welvimex.android.chogazo.core.PageView.DrawListener {
        private PageLifecycleListener() {
        }

        @Override
        public void onStart() {
            if (BookPageView.this.drawListener != null) {
                BookPageView.this.drawListener.onShow();
            }
        }

        @Override
        public void onDrawEnd() {
            if (BookPageView.this.drawListener != null) {
                BookPageView.this.drawListener.onHide();
            }
        }
    }


    /**
     * Drags the selection handles over the mars view; it is attached only to that view, whose
     * selectRange it calls without a null check.
     */
    private class TouchDragHandler implements jp.welvimex.android.mars.core.PageSurfaceView.HitTester {
        private final PointF dragOffset;
        private boolean leftDragged;
        private boolean rightDragged;

        /**
         * Actions: ACTION_DOWN starts a drag, ACTION_MOVE moves the grabbed handle, and any other ends the
         * drag and clears its state.
         */
        @Override
        public boolean handleTouch(PointF point, int action) {
            // Without a handle already being dragged, only a touch-down can start a drag.
            if ((!this.leftDragged) && (!this.rightDragged) &&
                    (action != MotionEvent.ACTION_DOWN)) {
                return false;
            }
            if ((BookPageView.this.startHandleFrame == null) || (BookPageView.this.endHandleFrame == null)) {
                return false;
            }
            if (action == MotionEvent.ACTION_DOWN) {
                BookPageView.this.startHandleRect.set(BookPageView.this.startHandleFrame.getBounds());
                BookPageView.this.endHandleRect.set(BookPageView.this.endHandleFrame.getBounds());

                this.leftDragged = ((BookPageView.this.startHandle != null) && (BookPageView.this.startHandle.onTouch(point, BookPageView.this.startHandleFrame)));
                this.rightDragged = ((BookPageView.this.endSelectionHandle != null) && (BookPageView.this.endSelectionHandle.onTouch(point, BookPageView.this.endHandleFrame)));

                if ((!this.leftDragged) && (!this.rightDragged)) {
                    return false;
                }
                BookPageView.this.startHandleCenter.set(BookPageView.this.startHandleRect.centerX(), BookPageView.this.startHandleRect.centerY());
                BookPageView.this.endHandleCenter.set(BookPageView.this.endHandleRect.centerX(), BookPageView.this.endHandleRect.centerY());
                // When both handles report a hit, the start handle wins, here and in the move
                // branch.
                if (this.leftDragged) {
                    // The offset from the touch to the handle centre stops the handle jumping:
                    // centre (100, 200) touched at (90, 210) gives offset (10, -10), and a move to
                    // (150, 260) puts the centre at (160, 250).
                    this.dragOffset.set(BookPageView.this.startHandleCenter.x - point.x, BookPageView.this.startHandleCenter.y - point.y);
                } else {
                    this.dragOffset.set(BookPageView.this.endHandleCenter.x - point.x, BookPageView.this.endHandleCenter.y - point.y);
                }
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                float centerBx = point.x + this.dragOffset.x;
                float centerBy = point.y + this.dragOffset.y;
                // Only the dragged end moves. The other end's last centre is passed unchanged to
                // selectRange so the range keeps that end.
                if (this.leftDragged) {
                    // marsView must be set here; this handler is only registered on it.
                    BookPageView.this.marsView.selectRange(centerBx, centerBy, BookPageView.this.endHandleCenter.x, BookPageView.this.endHandleCenter.y);
                    BookPageView.this.startHandleCenter.set(centerBx, centerBy);
                } else {
                    BookPageView.this.marsView.selectRange(BookPageView.this.startHandleCenter.x, BookPageView.this.startHandleCenter.y, centerBx, centerBy);
                    BookPageView.this.endHandleCenter.set(centerBx, centerBy);
                }
                return true;
            }

            // Reached on any action other than ACTION_DOWN or ACTION_MOVE, such as a lift or cancel. Returning false
            // gives the event back.
            this.leftDragged = false;
            this.rightDragged = false;
            this.dragOffset.set(0.0F, 0.0F);
            return false;
        }

        private TouchDragHandler() {
            this.dragOffset = new PointF();
        }
    }


    /**
     * Forwards pinch phases to scaleListener; start and end carry the pointer positions of the
     * last kept multi-touch event and are skipped when none has been kept, while updates carry no
     * points.
     */
    private class PinchGestureListener
            implements jp.welvimex.android.chogazo.core.PageView.ZoomListener {
        private PinchGestureListener() {
        }

        @Override
        public void onPinchStart(float startPoint) {
            if (BookPageView.this.scaleListener != null) {
                if (BookPageView.this.lastMotionEvent != null) {
                    BookPageView.this.scaleListener.onPinchStart(new PinchListener.PinchEvent(startPoint, toPointFs(BookPageView.this.lastMotionEvent)));
                }
            }
        }

        @Override
        public void onPinchScale(float pointCount) {
            if (BookPageView.this.scaleListener != null) {
                BookPageView.this.scaleListener.onPinchUpdate(new PinchListener.PinchEvent(pointCount, null));
            }
        }

        @Override
        public void onZoomEnd(float pointCount) {
            if (BookPageView.this.scaleListener != null)
                if (BookPageView.this.lastMotionEvent != null)
                    BookPageView.this.scaleListener.onPinchEnd(new PinchListener.PinchEvent(pointCount, toPointFs(BookPageView.this.lastMotionEvent)));
        }

        private PointF[] toPointFs(MotionEvent event) {
            PointF[] points = new PointF[event.getPointerCount()];
            for (int i = 0; i < points.length; ++i) {
                points[i] = new PointF(event.getX(i), event.getY(i));
            }
            return points;
        }
    }

	private final TouchListener itemLoadListener3 = new TouchListener();



	// ページ番号順に並べるための比較器
	private static final PageComparator PAGE_COMPARATOR = new PageComparator();


	/**
	 * Chogazo taps: single and double taps are resolved to a link or image under the point, and a
	 * long press is reported with no target.
	 */
	private class GestureListener implements jp.welvimex.android.chogazo.core.PageView.TapListener {
	
		/**
		 * 指定した座標のタップ対象を、リンク、画像の順に判定する.
		 */
		private TapListener.TapEvent findTapTarget(final float x, final float y) {
			TapListener.TapTargetType type = TapListener.TapTargetType.NONE;
			Uri intentKey = null;
			
			final jp.welvimex.android.chogazo.core.ImageMap.MapHit areas1 = bookView != null ? bookView.findAreaAt(x, y) : null;
			
			// A link area with neither key nor URI gives NONE, and no image lookup is made.
			if (areas1 != null) {
				if (areas1.getKey() != null) {
					type = TapListener.TapTargetType.INTERNAL_LINK;
					intentKey = Uri.parse(areas1.getKey());
				} else if (areas1.getUri() != null) {
					type = TapListener.TapTargetType.EXTERNAL_LINK;
					intentKey = areas1.getUri();
				}
			} else {
				final String imageKey = findImageUrlAt(x, y);
				if (imageKey != null) {
					type = TapListener.TapTargetType.IMAGE;
					intentKey = Uri.parse(imageKey);
				}
			}
			return new TapListener.TapEvent(x, y, type, false, intentKey, null);
		}
		
		private String findImageUrlAt(final float x, final float y) {
			final PageView.PageStatus image = bookView != null ? bookView.getPageAt(x, y) : null;
			if (image == null) {
				return null;
			}
			final String resourcePath = image.getKey();
			bookView.getBook();
			return resourcePath;
		}
		
		@Override
		public void onDoubleTap(final MotionEvent e) {
			if (tapEventListener == null) {
				return;
			}
			tapEventListener.onTapExtra(findTapTarget(e.getX(), e.getY()));
		}
		
		@Override
		public void onLongPress(final MotionEvent e) {
			if (tapEventListener == null) {
				return;
			}
			tapEventListener.onTap(new TapListener.TapEvent(e.getX(), e.getY(), TapListener.TapTargetType.NONE));
		}
		
		@Override
		public void onSingleTapConfirmed(final MotionEvent e) {
			if (tapEventListener == null) {
				return;
			}
			tapEventListener.onTapAlternate(findTapTarget(e.getX(), e.getY()));
		}
	}


	/**
	 * Callback of one focus step; it answers once, removing itself from markerList and the mars
	 * view first, and gives no answer if the mars view is gone.
	 */
	private class SearchCallback extends jp.welvimex.android.mars.core.SearchListener {
		final ResultConsumer callback;
		
		SearchCallback(final ResultConsumer callback) {
			this.callback = callback;
		}
		
		@Override
		public void onSearchCancelled() {
			if (marsView == null) { 
				return;
			}
			// A cancelled step answers NOT_FOUND rather than ERROR.
			markerList.remove(this);
			marsView.removeSearchListener(this);
			callback.accept(new SearchResult(SearchResult.SearchStatus.NOT_FOUND, -1));
		}
		
		/**
		 * Called from clearPageListeners, which has already emptied markerList.
		 */
		void reportSearchError() {
			if (marsView == null) { 
				return;
			}
			marsView.removeSearchListener(this);
			callback.accept(new SearchResult(SearchResult.SearchStatus.ERROR, -1));
		}
		
		@Override
		public void onSearchUpdated() {
			reportSearchResult();
		}
		
		@Override
		public void onSearchCompleted() {
			reportSearchResult();
		}
		
		private void reportSearchResult() {
			if (marsView == null) { 
				return;
			}
			markerList.remove(this);
			marsView.removeSearchListener(this);
			final int target = marsView.getNumberOfMatches();
			if (target <= 0) {
				if (target == 0) {
					callback.accept(new SearchResult(SearchResult.SearchStatus.NOT_FOUND, -1));
				} else {
					callback.accept(new SearchResult(SearchResult.SearchStatus.ERROR,-1));
				}
				return;
			}
			// The focused match page is made one-based; -1 stays -1.
			final int targetPage = marsView.getFocusedMatchPage();
			final int firstHitPageNumber;
			if (targetPage != -1) {
				firstHitPageNumber = marsView.getFocusedMatchPage() + 1;
			} else {
				firstHitPageNumber = -1;
			}
			callback.accept(new SearchResult(SearchResult.SearchStatus.FOUND, firstHitPageNumber));
		}
	}


	/**
	 * When the drawn pages change, link highlights update at once while the full refresh runs from
	 * a task posted to the main looper.
	 */
	class PageUpdateListener implements jp.welvimex.android.chogazo.core.PageView.DrawingAreaListener {

		public static void dispatchPagesChanged(final PageUpdateListener listener, final List values) {
			listener.handlePagesChanged(values);
		}

		private void handlePagesChanged(final List values) {
			refreshPageView(values);
		}
		
		private void refreshPageView(final List values) {
			if (bookView == null) {
				return;
			}
			BookPageView.this.refresh();
		}
		
		@Override
		public void onPagesLoaded(final List values) {
			if (bookView == null) {
				return;
			}
			// ページ更新の反映はメインスレッドで行う
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new ListUpdateTask(this, values));
			linkHighlighter.updateVisibility(values, bookView.isScrollFinished());
		}
	}

	
	/**
	 * Registered on the mars view; sends sorted page regions to the pinch and scroll listeners.
	 */
	private class SearchResultListener implements jp.welvimex.android.chogazo.core.PageView.ManipulationListener {
		/**
		 * Each status becomes a one-based page with a copy of its shown area, sorted by page
		 * number.
		 */
		private PageRegion[] toRects(final List list) {
			final PageRegion[] pageStatus = new PageRegion[list.size()];
			for (int i = 0, size = list.size(); i < size; ++i) {
				pageStatus[i] = new PageRegion(((jp.welvimex.android.chogazo.core.PageView.PageStatus) list.get(i)).getPageIndex() + 1, new RectF(((jp.welvimex.android.chogazo.core.PageView.PageStatus) list.get(i)).getDisplayedArea()));
			}
			Arrays.sort(pageStatus, PAGE_COMPARATOR);
			return pageStatus;
		}
		
		@Override
		public void onLinksUpdated(final List list) {
			final PinchListener pinchListener = scaleListener;
			if (pinchListener != null) {
				pinchListener.onPagesChanged(toRects(list));
			}
		}
		
		@Override
		public void onDeselected(final List list) {
			final PageArrayListener arrayListener = scrollListener;
			if (arrayListener != null) {
				arrayListener.onPagesUpdated(toRects(list));
			}
		}
	}

	
	/**
	 * Chogazo counterpart of SearchResultListener, which also updates link highlights first and
	 * needs a live bookView.
	 */
	private class PageListListener implements jp.welvimex.android.chogazo.core.PageView.ManipulationListener {
		private PageRegion[] toRects(final List list) {
			final PageRegion[] pageStatus = new PageRegion[list.size()];
			for (int i = 0, size = list.size(); i < size; ++i) {
				pageStatus[i] = new PageRegion(((jp.welvimex.android.chogazo.core.PageView.PageStatus) list.get(i)).getPageIndex() + 1, new RectF(((jp.welvimex.android.chogazo.core.PageView.PageStatus) list.get(i)).getDisplayedArea()));
			}
			Arrays.sort(pageStatus, PAGE_COMPARATOR);
			return pageStatus;
		}
		
		@Override
		public void onLinksUpdated(final List list) {
			if (bookView == null) {
				return;
			}
			linkHighlighter.updateVisibility(list, bookView.isScrollFinished());
			final PinchListener pinchListener = scaleListener;
			if (pinchListener != null) {
				pinchListener.onPagesChanged(toRects(list));
			}
		}
		
		@Override
		public void onDeselected(List list) {
			if (bookView == null) {
				return;
			}
			linkHighlighter.updateVisibility(list, bookView.isScrollFinished());
			if (scrollListener != null) {
				scrollListener.onPagesUpdated(toRects(list));
			}
		}
	}
}
