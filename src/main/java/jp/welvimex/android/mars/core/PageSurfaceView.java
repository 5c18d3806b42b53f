package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import colors.ColorValue;
import epub.PageDirection;
import epub.TextAlign;
import geometry.QuadShape;
import jp.welvimex.android.chogazo.core.PageView;

/**
 * The surface the viewer engine shows a book's pages on. It keeps the page layout of the three
 * page slots that the engine core renders, and holds the listeners and settings of the viewer.
 */
public class PageSurfaceView extends SurfaceView {

    /**
     * How a page turns.
     */
    public enum PageTransitionAnimation {
        SLIDE,
        CURL,
        FADE
    }

    /**
     * What a page slot shows.
     */
    public enum IndexedLabel {
        REFLOWABLE,
        FIXED
    }


    /**
     * The kind of tap that is asked about.
     */
    public enum TapType {
        SINGLE_TAP,
        DOUBLE_TAP
    }

    /**
     * What a tap hit on the page.
     */
    public enum TapTarget {
        NONE,
        INTERNAL_LINK,
        EXTERNAL_LINK,
        IMAGE,
        MARKER,
        VIDEO,
        UNKNOWN
    }

    /**
     * Hears what a tap hit.
     */
    public interface TapListener {
        void onTap(TapEvent event);

        /**
         * A tap at a point of the view and what it hit there: whether the image is transparent
         * there, the link's address and the id of the marker group.
         */
        class TapEvent {
            public final TapType type;
            public final float x;
            public final float y;
            public final boolean transparent;
            public final TapTarget target;
            public final Uri link;
            public final String groupId;

            public TapEvent(TapType type, float x, float y, boolean transparent, TapTarget target, Uri link,
                            String groupId) {
                this.type = type;
                this.x = x;
                this.y = y;
                this.transparent = transparent;
                this.target = target;
                this.link = link;
                this.groupId = groupId;
            }
        }
    }

    /**
     * Hears the engine analyse a book's layout: started, then finished (false when it did not
     * complete).
     */
    public interface AnalysisListener {
        void onAnalysisStarted(boolean started);

        void onAnalysisFinished(boolean completed);
    }

    /**
     * Hears the pages that are shown: the pages laid out around the current one, and each change
     * of the current page (its index, the first and last shown, and whether it is at the start or
     * the end of the book).
     */
    public interface PageChangedListener {
        void onPagesLoaded(int currentPage, List pages, boolean atStart, boolean atEnd);

        void onPageChanged(int pageIndex, int firstPage, int lastPage, boolean atStart, boolean atEnd);
    }

    /**
     * Hears whether moving past the last page is open, and whether it was chosen.
     */
    public interface MovingBlockListener {
        void onEnabled(boolean enabled);

        void onSelected(boolean selected);
    }

    /**
     * Receives the messages that a page's script posts, with the page's index.
     */
    public interface JavaScriptMessageListener {
        void onMessage(int pageIndex, String json);
    }

    /**
     * Gives the poster that a video without one shows.
     */
    public interface VideoPosterProvider {
        String getDefaultVideoPosterMimeType();

        InputStream getDefaultVideoPosterStream();
    }

    /**
     * Receives the page counts that the engine worked out, to be kept for the next opening.
     */
    public interface PageCountsCacheListener {
        void onChaptersLoaded(PageCache[] caches);
    }

    /**
     * Receives the links that a text lookup finds, then the end of the lookup.
     */
    public interface JsonCallback {
        void onLink(String link);

        void onComplete();
    }

    /**
     * The margins around the pages, as parts of the engine's page margin, and the gap between
     * pages in pixels; and the style that the engine lays the book's text out with.
     */
    public static class ContentViewStyle {
        private final float leftMargin;
        private final float rightMargin;
        private final float topMargin;
        private final float bottomMargin;
        private final int pageSpacing;

        public ContentViewStyle(float leftMargin, float rightMargin, float topMargin, float bottomMargin,
                                int pageSpacing) {
            this.leftMargin = leftMargin;
            this.rightMargin = rightMargin;
            this.topMargin = topMargin;
            this.bottomMargin = bottomMargin;
            this.pageSpacing = pageSpacing;
        }

        public float getLeftMargin() {
            return leftMargin;
        }

        public float getRightMargin() {
            return rightMargin;
        }

        public float getTopMargin() {
            return topMargin;
        }

        public float getBottomMargin() {
            return bottomMargin;
        }

        public int getPageSpacing() {
            return pageSpacing;
        }
        private ColorValue textColor;
        private ColorValue linkColor;
        private ColorValue backgroundColor;
        private ColorValue viewBackgroundColor;
        private float letterSpacing;
        private float wordSpacing;
        private int fontSize;
        private float fontScale;
        private TextAlign textAlign;
        private int paddingLeft;
        private int paddingTop;
        private int paddingRight;
        private int paddingBottom;
        private boolean spread;
        private int textIndent;
        private int horizontalPadding;
        private int verticalPadding;
        private int columnCount;
        private int columnGap;
        private int fontWeight;
        private String styleSheet;
        private String baseStyleSheet;
        private FontFamily fontFamily;
        private boolean justify;
        private boolean hyphenate;
        private String defaultFontName;
        private float contentScale;

        public void setTextColor(ColorValue textColor) {
            this.textColor = textColor;
        }

        public void setLinkColor(ColorValue linkColor) {
            this.linkColor = linkColor;
        }

        public void setBackgroundColor(ColorValue backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        public void setViewBackgroundColor(ColorValue viewBackgroundColor) {
            this.viewBackgroundColor = viewBackgroundColor;
        }

        public void setLetterSpacing(float letterSpacing) {
            this.letterSpacing = letterSpacing;
        }

        public void setWordSpacing(float wordSpacing) {
            this.wordSpacing = wordSpacing;
        }

        public void setFontSize(int fontSize) {
            this.fontSize = fontSize;
        }

        public void setFontScale(float fontScale) {
            this.fontScale = fontScale;
        }

        public void setTextAlign(TextAlign textAlign) {
            this.textAlign = textAlign;
        }

        public void setPaddingLeft(int paddingLeft) {
            this.paddingLeft = paddingLeft;
        }

        public void setPaddingTop(int paddingTop) {
            this.paddingTop = paddingTop;
        }

        public void setPaddingRight(int paddingRight) {
            this.paddingRight = paddingRight;
        }

        public void setPaddingBottom(int paddingBottom) {
            this.paddingBottom = paddingBottom;
        }

        public void setSpread(boolean spread) {
            this.spread = spread;
        }

        public void setTextIndent(int textIndent) {
            this.textIndent = textIndent;
        }

        public void setHorizontalPadding(int horizontalPadding) {
            this.horizontalPadding = horizontalPadding;
        }

        public void setVerticalPadding(int verticalPadding) {
            this.verticalPadding = verticalPadding;
        }

        public void setColumnCount(int columnCount) {
            this.columnCount = columnCount;
        }

        public void setColumnGap(int columnGap) {
            this.columnGap = columnGap;
        }

        public void setFontWeight(int fontWeight) {
            this.fontWeight = fontWeight;
        }

        public void setStyleSheet(String styleSheet) {
            this.styleSheet = styleSheet;
        }

        public void setBaseStyleSheet(String baseStyleSheet) {
            this.baseStyleSheet = baseStyleSheet;
        }

        public void setFontFamily(FontFamily fontFamily) {
            this.fontFamily = fontFamily;
        }

        public void setJustify(boolean justify) {
            this.justify = justify;
        }

        public void setHyphenate(boolean hyphenate) {
            this.hyphenate = hyphenate;
        }

        public void setDefaultFontName(String defaultFontName) {
            this.defaultFontName = defaultFontName;
        }

        public void setContentScale(float contentScale) {
            this.contentScale = contentScale;
        }
    }

    /**
     * A region of the view that turns pages, with the status the engine gives it.
     */
    public static class PageStatus {
        public final int status;
        public final int viewWidth;
        public final int viewHeight;
        public final RectF region;

        public PageStatus(int status, int viewWidth, int viewHeight, RectF region) {
            this.status = status;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            this.region = region;
        }
    }

    /**
     * A selection that moved with the page: its rectangles on the two pages, the regions of text
     * they cover, the direction of the move and the highlights to draw.
     */
    public static class PageMoveInfo {
        public final RectF firstRect;
        public final RectF rightRect;
        public final Object firstRegion;
        public final Object secondRegion;
        public final boolean forward;
        public final List<QuadShape> highlights;

        public PageMoveInfo(RectF firstRect, RectF rightRect, Object firstRegion, Object secondRegion,
                            boolean forward, List<QuadShape> highlights) {
            this.firstRect = firstRect;
            this.rightRect = rightRect;
            this.firstRegion = firstRegion;
            this.secondRegion = secondRegion;
            this.forward = forward;
            this.highlights = highlights;
        }
    }

    /**
     * Hears of a selection session: cleared when it starts, moved with the pages, and the text
     * it selected when it ends.
     */
    public interface SelectionEventListener {
        void onSelectionCleared();

        void onPageMove(PageMoveInfo info);

        void onSearch(String text);
    }

    /**
     * Decides whether a touch at the point hits the selection; it then receives the gesture.
     */
    public interface HitTester {
        boolean handleTouch(PointF point, int action);
    }

    /**
     * Reads the texts of the visible pages out for accessibility, the latest request only.
     */
    public static class AccessibilityHelper {
        private final PageSurfaceView view;
        private int requestId;

        AccessibilityHelper(PageSurfaceView view) {
            this.view = view;
        }

        public static void announce(AccessibilityHelper helper, int requestId, List names, String[] texts) {
            if (texts == null || requestId != helper.requestId) {
                return;
            }
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < texts.length; i++) {
                if (texts[i] == null) {
                    continue;
                }
                if (i < names.size()) {
                    text.append(names.get(i)).append(' ');
                }
                text.append(texts[i]).append('\n');
            }
            helper.view.announceForAccessibility(text);
        }
    }

    /**
     * Lays the pages out again once a change has settled.
     */
    public static class DelayedResetTask {
        private final PageSurfaceView view;

        DelayedResetTask(PageSurfaceView view) {
            this.view = view;
        }

        public static void invokeReset(DelayedResetTask task) {
            task.view.layout.abortScroll();
            task.view.layout.relayout();
        }
    }

    private final ViewerCore core = new ViewerCore();
    private final ContentViewStyle contentViewStyle = new ContentViewStyle(1.0F, 1.0F, 1.0F, 1.0F, 0);
    private final PageLayout layout;

    public PageSurfaceView(Context context) {
        super(context);
        layout = new PageLayout(context, core, contentViewStyle);
    }

    public ContentViewStyle getContentViewStyle() {
        return contentViewStyle;
    }

    public void setPageTransitionAnimation(PageTransitionAnimation animation) {
        layout.setPageTurnMode(animation);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> pendingUntilReady = new ArrayList<>();
    private final List<SearchListener> searchListeners = new ArrayList<>();
    private MarsInitParams initParams;
    private int pageCount;
    private int currentPage;
    private float zoomScale = 1.0F;
    private float panX;
    private float panY;
    private float maxScale;
    private boolean keepScale;
    private int slideAnimationDuration;
    private int curlAnimationDuration;
    private float pageTransitionThreshold;
    private boolean fitPrepaginatedToSideEdge;
    private boolean verticalScroll;
    private String injectingJavaScript;
    private ArrayList<ResourceEntry> markers = new ArrayList<>();
    private PageCache[] pageCountCaches;
    private ReflowableShowPolicy gutterMode = ReflowableShowPolicy.SHOW_IF_BOTH_REFLOWABLE;
    private MediaPlaybackPolicy mediaPlaybackPolicy;
    private PageView.PageChangingGesture pageChangingGesture = PageView.PageChangingGesture.FLICK_AND_SWIPE;
    private GestureDetector gestureDetector;
    private String selectionCfi;
    private String searchQuery;
    private int numberOfMatches;
    private int[] matchPages;
    private int focusedIndex = -1;
    private int focusedMatch = -1;
    private boolean wrapSearch;
    private AnalysisListener analysisListener;
    private PageChangedListener pageChangedListener;
    private PageChangeListener errorListener;
    private MovingBlockListener movingBlockListener;
    private PageView.DrawListener drawListener;
    private SelectionEventListener selectionEventListener;
    private HitTester hitTester;
    private VideoPosterProvider videoPosterProvider;
    private PageView.AccessScrollListener accessScrollListener;
    private PageView.ZoomListener pinchGestureListener;
    private PageView.ManipulationListener manipulationListener;
    private PageCountsCacheListener pageCountsCacheListener;
    private OpfErrorHandler opfErrorHandler;
    private NavErrorHandler navErrorHandler;
    private DisplayablePageProvider displayablePageProvider;
    private JavaScriptMessageListener javaScriptMessageListener;
    private MatchCountListener matchCountListener;
    private RenderListener renderListener;

    private FileProvider fileProvider;
    private NavigationTarget startPosition;

    /**
     * Keeps the engine's paths and options; the engine itself is not started here.
     */
    public void initialize(MarsInitParams params) {
        initParams = params;
    }

    /**
     * Opens a book at the position, its files read through the provider (scrambled ones with the
     * key). The book's direction sets which side turns forward. The engine core lays the pages
     * out; the page listener hears the start page (a CFI: its spine item's page, else the first),
     * the tasks waiting for the pages run and the analysis listener hears the layout analysed.
     */
    public void open(FileProvider provider, int scrambleKey, int index, NavigationTarget start,
                     PageDirection direction, int renditionLayout) {
        fileProvider = provider;
        startPosition = start;
        core.setRightToLeft(direction == PageDirection.RIGHT_TO_LEFT);
        pageCount = core.layOut(provider);
        currentPage = (start != null && start.kind == NavigationTarget.Kind.CFI) ? Math.max(0, Math.min(pageCount - 1, app.epubcfi.EpubCfi.parseSpineIndex(start.path))) : 0;
        if (!isContentReady()) {
            return;
        }
        if (pageChangedListener != null) {
            pageChangedListener.onPagesLoaded(currentPage, Collections.singletonList(currentPage), currentPage == 0, currentPage == pageCount - 1);
        }
        for (Runnable task : pendingUntilReady) {
            handler.post(task);
        }
        pendingUntilReady.clear();
        handler.post(() -> {
            if (analysisListener != null) {
                analysisListener.onAnalysisStarted(true);
                analysisListener.onAnalysisFinished(true);
            }
        });
    }

    /**
     * Whether the book's pages are laid out and can be shown.
     */
    public boolean isContentReady() {
        return pageCount > 0;
    }

    /**
     * Runs the task once the pages are ready: at once (posted) when they are.
     *
     * @return true: the task is accepted
     */
    public boolean runWhenReady(Runnable task) {
        if (isContentReady()) {
            handler.post(task);
        } else {
            pendingUntilReady.add(task);
        }
        return true;
    }

    /**
     * Lets go of the listeners and of the tasks still waiting.
     */
    public void release() {
        pendingUntilReady.clear();
        searchListeners.clear();
        analysisListener = null;
        pageChangedListener = null;
        errorListener = null;
        renderListener = null;
        matchCountListener = null;
    }

    /**
     * Lays the pages out again after their settings changed.
     */
    public void relayout() {
        layout.abortScroll();
        layout.relayout();
    }

    public int getPageCount() {
        return pageCount;
    }

    /**
     * The shown page's index; none while no page is laid out.
     */
    public List<Integer> getCurrentPageIndexes() {
        if (pageCount == 0) {
            return Collections.emptyList();
        }
        return Collections.singletonList(currentPage);
    }

    /**
     * Turns to the next page; past the last one, the moving block listener hears the end of the
     * book chosen.
     */
    public boolean moveForward(Runnable onMoved) {
        if (pageCount > 0 && currentPage == pageCount - 1 && movingBlockListener != null) {
            handler.post(() -> movingBlockListener.onSelected(true));
            return false;
        }
        return moveTo(currentPage + 1, onMoved);
    }

    public boolean moveBackward(Runnable onMoved) {
        return moveTo(currentPage - 1, onMoved);
    }

    /**
     * Turns the page toward the side; which side is forward follows the book's direction.
     */
    public boolean moveInDirection(Direction direction, Runnable onMoved) {
        boolean forward = (direction == Direction.DOWN)
                || (direction == (core.isRightToLeft() ? Direction.LEFT : Direction.RIGHT));
        return forward ? moveForward(onMoved) : moveBackward(onMoved);
    }

    /**
     * Shows the page; the listener hears whether it could.
     */
    public void jumpToPageWithCallback(int pageIndex, StateListener listener) {
        boolean moved = moveTo(pageIndex, null);
        if (listener != null) {
            listener.onStateChanged(moved);
        }
    }

    /**
     * A page within the book, and within the restrictor's limit when it sets one (-1: none), becomes the
     * current one and the page listener hears of it.
     */
    private boolean moveTo(int pageIndex, Runnable onMoved) {
        if (pageIndex < 0 || pageIndex >= pageCount || pageIndex == currentPage) {
            return false;
        }
        if (displayablePageProvider != null && displayablePageProvider.getDisplayableLimitPage() >= 0
                && pageIndex > displayablePageProvider.getDisplayableLimitPage()) {
            pageIndex = displayablePageProvider.getFallbackPage();
        }
        currentPage = pageIndex;
        if (pageChangedListener != null) {
            pageChangedListener.onPageChanged(pageIndex, pageIndex, pageIndex, pageIndex == 0, pageIndex == pageCount - 1);
        }
        if (onMoved != null) {
            handler.post(onMoved);
        }
        return true;
    }

    /**
     * Goes to a CFI. Locations are resolved by the engine, which is not rebuilt: nothing moves.
     */
    public void navigateToCfi(String cfi) {
    }

    /**
     * Goes to a CFI's page, as the engine core locates it; the listener hears whether there is one.
     */
    public void goToCfi(String cfi, StateListener listener) {
        goToPage(core.getPageOf(cfi), listener);
    }

    /** Goes to a store position; resolved by the engine: the listener hears false. */
    public void goToAcsPosition(String acsPosition, StateListener listener) {
        notifyNotMoved(listener);
    }

    /** Goes to a character of a spine item; resolved by the engine: the listener hears false. */
    public void goToCharIndex(int spineIndex, int charIndex, StateListener listener) {
        notifyNotMoved(listener);
    }

    /** Goes to a rate within a labelled item; resolved by the engine: the listener hears false. */
    public void goToLabelRate(String label, float rate, StateListener listener) {
        notifyNotMoved(listener);
    }

    /** Goes to the page of a link's chapter, as the engine core locates it; the listener hears whether there is one. */
    public void goToUri(String uri, StateListener listener) {
        goToPage(core.getPageOf(uri), listener);
    }

    private void goToPage(int pageIndex, StateListener listener) {
        boolean moved = pageIndex >= 0 && (pageIndex == currentPage || moveTo(pageIndex, null));
        if (listener != null) {
            listener.onStateChanged(moved);
        }
    }

    private static void notifyNotMoved(StateListener listener) {
        if (listener != null) {
            listener.onStateChanged(false);
        }
    }

    public float getZoomScale() {
        return zoomScale;
    }

    /**
     * Zooms around the point, up to the largest scale when one is set.
     */
    public void zoomTo(float x, float y, float scale) {
        zoomScale = (maxScale > 0.0F) ? Math.min(scale, maxScale) : scale;
        panTo(x, y);
    }

    public void panTo(float x, float y) {
        panX = x;
        panY = y;
    }

    /**
     * Tells what a tap at the event's point hit. Page contents are hit-tested by the engine,
     * which is not rebuilt: the answer is the point with nothing hit.
     */
    public void requestTapInfo(TapType type, MotionEvent event, TapListener listener) {
        listener.onTap(new TapListener.TapEvent(type, event.getX(), event.getY(), false, TapTarget.NONE, null, null));
    }

    /**
     * The CFI of the last selection; null when there is none.
     */
    public String getCfiFromPreviousSelection() {
        return selectionCfi;
    }

    public void clearSelectionState() {
        selectionCfi = null;
        if (selectionEventListener != null) {
            selectionEventListener.onSelectionCleared();
        }
    }

    /**
     * Selects the word at the point; the engine's text is not there, so nothing is selected.
     */
    public void selectAt(float x, float y) {
    }

    /**
     * Moves the selection's two ends to the points; the engine's text is not there, so nothing is
     * selected.
     */
    public void selectRange(float startX, float startY, float endX, float endY) {
    }

    /**
     * Hands the text of the range; the engine's text is not there, so the consumer gets null.
     */
    public void requestText(String cfi, ValueConsumer consumer) {
        consumer.accept(null);
    }

    /**
     * Looks up the links of a location; the engine is not rebuilt, so the lookup ends at once.
     */
    public void searchText(String params, JsonCallback callback) {
        callback.onComplete();
    }

    /**
     * Runs a script in the page; the engine's script host is not rebuilt.
     */
    public void evaluateScript(int pageIndex, String script) {
    }

    /**
     * Starts a search of the book's text; the engine core finds the matches and their pages. The
     * listeners hear of it after the call returns, as an engine's search does.
     */
    public void startSearch(String query, boolean matchCase, boolean wrap) {
        searchQuery = query;
        matchPages = core.findMatchPages(query, matchCase);
        numberOfMatches = (matchPages == null) ? -1 : matchPages.length;
        focusedIndex = -1;
        focusedMatch = -1;
        wrapSearch = wrap;
        handler.post(() -> {
            for (SearchListener listener : new ArrayList<>(searchListeners)) {
                listener.onSearchCompleted();
            }
            if (matchCountListener != null) {
                matchCountListener.onMatchesCounted();
            }
        });
    }

    /**
     * Cancels the search and forgets its matches.
     */
    public void cancelSearch() {
        if (searchQuery == null) {
            return;
        }
        searchQuery = null;
        numberOfMatches = 0;
        matchPages = null;
        focusedIndex = -1;
        focusedMatch = -1;
        for (SearchListener listener : new ArrayList<>(searchListeners)) {
            listener.onSearchCancelled();
        }
    }

    public int getNumberOfMatches() {
        return numberOfMatches;
    }

    /**
     * The page of the focused match; -1 when none is focused.
     */
    public int getFocusedMatchPage() {
        return focusedMatch;
    }

    public void focusNextMatch() {
        focusMatch(1);
    }

    public void focusPreviousMatch() {
        focusMatch(-1);
    }

    /**
     * Focuses the next match in the step's direction: the first from the shown page on while none
     * is focused, round the book's end when the search wraps. The search listeners then hear the
     * focused match (its page: getFocusedMatchPage), or the search ended when there is no further one.
     */
    private void focusMatch(int step) {
        int next = -1;
        if (matchPages != null && focusedIndex >= 0) {
            next = focusedIndex + step;
        } else if (matchPages != null) {
            for (int i = (step > 0) ? 0 : matchPages.length - 1; i >= 0 && i < matchPages.length && next < 0; i += step) {
                next = ((step > 0) ? matchPages[i] >= currentPage : matchPages[i] <= currentPage) ? i : -1;
            }
        }
        if (matchPages != null && matchPages.length > 0 && wrapSearch && (next < 0 || next >= matchPages.length)) {
            next = (step > 0) ? 0 : matchPages.length - 1;
        }
        boolean found = matchPages != null && next >= 0 && next < matchPages.length;
        if (found) {
            focusedIndex = next;
            focusedMatch = matchPages[next];
        }
        handler.post(() -> {
            for (SearchListener listener : new ArrayList<>(searchListeners)) {
                if (found) {
                    listener.onSearchUpdated();
                } else {
                    listener.onSearchCancelled();
                }
            }
        });
    }

    public void addSearchListener(SearchListener listener) {
        searchListeners.add(listener);
    }

    public void removeSearchListener(SearchListener listener) {
        searchListeners.remove(listener);
    }

    public void setMatchCountListener(MatchCountListener listener) {
        matchCountListener = listener;
    }

    /**
     * Renders a page into a bitmap; the renderer is the engine's, which is not rebuilt: the
     * render listener hears it cancelled.
     */
    public void requestBitmap(int pageIndex, int width, int height, BitmapReceiver receiver) {
        if (renderListener != null) {
            renderListener.onRenderCancelled();
        }
    }

    /**
     * Sets the listener of renders; null removes it.
     */
    public void setRenderListener(RenderListener listener) {
        renderListener = listener;
    }

    /**
     * Hands the CFI of the shown page, as the engine core locates it; null before a book is laid out.
     */
    public void requestCurrentPageCfi(ResultCallback callback) {
        handler.post(() -> callback.onResult(core.getPageCfi(currentPage)));
    }

    /**
     * Hands the CFIs of all shown pages, a list (one page is shown); empty before a book is laid out.
     */
    public void requestCurrentPageCfis(ResultCallback callback) {
        String cfi = core.getPageCfi(currentPage);
        handler.post(() -> callback.onResult(cfi == null ? Collections.emptyList() : Collections.singletonList(cfi)));
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setKeepScale(boolean keepScale) {
        this.keepScale = keepScale;
    }

    public void setSlideAnimationDuration(int duration) {
        slideAnimationDuration = duration;
    }

    public void setCurlAnimationDuration(int duration) {
        curlAnimationDuration = duration;
    }

    public void setPageTransitionThreshold(float threshold) {
        pageTransitionThreshold = threshold;
    }

    public void setFitPrepaginatedToSideEdge(boolean fit) {
        fitPrepaginatedToSideEdge = fit;
    }

    public void setVerticalScroll(boolean verticalScroll) {
        this.verticalScroll = verticalScroll;
    }

    public void setInjectingJavaScript(String script) {
        injectingJavaScript = script;
    }

    public void setMarkers(ArrayList<ResourceEntry> markers) {
        this.markers = markers;
    }

    public void setPageCountCaches(PageCache[] caches) {
        pageCountCaches = caches;
    }

    public void setScreenOrientation(Orientation orientation) {
        layout.setOrientation(orientation);
    }

    public void setGutterMode(ReflowableShowPolicy mode) {
        gutterMode = mode;
    }

    public void setMediaPlaybackPolicy(MediaPlaybackPolicy policy) {
        mediaPlaybackPolicy = policy;
    }

    public void setPageChangingGesture(PageView.PageChangingGesture gesture) {
        pageChangingGesture = gesture;
    }

    /**
     * Taps, long presses and flings on the view go to this detector.
     */
    public void setGestureDetector(GestureDetector detector) {
        gestureDetector = detector;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (hitTester != null && hitTester.handleTouch(new PointF(event.getX(), event.getY()), event.getActionMasked())) {
            return true;
        }
        if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setOnAnalysisListener(AnalysisListener listener) {
        analysisListener = listener;
    }

    public void setOnPageChangedListener(PageChangedListener listener) {
        pageChangedListener = listener;
    }

    /**
     * Sets the listener of the errors met while loading pages.
     */
    public void setErrorListener(PageChangeListener listener) {
        errorListener = listener;
    }

    public void setOnRequestMovingBlockListener(MovingBlockListener listener) {
        movingBlockListener = listener;
    }

    public void setOnDrawListener(PageView.DrawListener listener) {
        drawListener = listener;
    }

    public void setSelectionEventListener(SelectionEventListener listener) {
        selectionEventListener = listener;
    }

    /**
     * Touches go first to this tester, which takes those that drag the selection's ends.
     */
    public void setTouchEventWithSelectingListener(HitTester tester) {
        hitTester = tester;
    }

    public void setDefaultVideoPosterProvider(VideoPosterProvider provider) {
        videoPosterProvider = provider;
    }

    public void setOnAccessScrollListener(PageView.AccessScrollListener listener) {
        accessScrollListener = listener;
    }

    public void setPinchGestureListener(PageView.ZoomListener listener) {
        pinchGestureListener = listener;
    }

    public void setPageManipulationCompleteListener(PageView.ManipulationListener listener) {
        manipulationListener = listener;
    }

    public void setPageCountsCacheChangeListener(PageCountsCacheListener listener) {
        pageCountsCacheListener = listener;
    }

    public void setOpfErrorHandler(OpfErrorHandler handler) {
        opfErrorHandler = handler;
    }

    public void setNavErrorHandler(NavErrorHandler handler) {
        navErrorHandler = handler;
    }

    public void setDisplayablePageRestrictor(DisplayablePageProvider provider) {
        displayablePageProvider = provider;
    }

    public void setJavaScriptMessageListener(JavaScriptMessageListener listener) {
        javaScriptMessageListener = listener;
    }
}
