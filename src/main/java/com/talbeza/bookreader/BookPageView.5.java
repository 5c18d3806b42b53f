package com.talbeza.bookreader;

import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import app.solnevex.SolneVex;
import geometry.QuadShape;
import jp.welvimex.android.chogazo.core.PageView;
import jp.welvimex.android.mars.core.PageSurfaceView;
import app.reader.view.AdvertisementDeployment;
import app.reader.view.AdvertisementViewProvider;
import app.reader.view.BookEventListener;
import app.reader.view.ContentSource;
import app.reader.view.ImageLoaderCallback;
import readerview.LayoutCallback;
import app.reader.view.LinkFilter;
import app.reader.view.MessageListener;
import app.reader.view.PageArrayListener;
import app.reader.view.PageListConsumer;
import app.reader.view.PageOverlay;
import app.reader.view.PageTitleConsumer;
import app.reader.view.ResultConsumer;
import readerview.StateListener;
import app.reader.view.ToggleListener;
import app.reader.view.ViewActionListener;
import app.reader.view.ViewHolderFactory;
import app.reader.view.VisibilityListener;
import java.util.Collections;
import java.util.List;

/**
 * Hosts two page renderers; whenever marsView is set it takes precedence over bookView, and most
 * queries return null or -1 when neither is set.
 */
public class BookPageView extends FrameLayout {

    public enum PageAnimationType {
        CURL,
        FADE,
        SLIDE,
        SCROLL;
    }

    // User's page changing gesture definition
    public enum PageChangingGesture {
        // flick and drag
        FLICK_AND_SWIPE,
        // flick only
        FLICK,
        // drag only
        SWIPE,
        // disable
        DISABLE,
    }

    public enum BackgroundColorType {
        BACKGROUND_COLOR,
        BLANK_SPACE_COLOR;
    }

    public enum AudioPauseType {
        PAUSE_ON_PAGE_CHANGE,
        PAUSE_ON_FILE_CHANGE;
    }

    private final DisplaySettings bookConfig;
    private PageSurfaceView marsView;
    private TapListener tapEventListener;
    private PageChangeListener pageChangeListener;
    private BookEventListener selectionListener;
    private ImageLoaderCallback externalMediaPlayerListener;
    private ContentLoader contentLoader;
    private StateListener analysisListener;
    private LayoutCallback viewerErrorListener;
    private ToggleListener endOfBookListener;
    private PinchListener scaleListener;
    private VisibilityListener drawListener;
    private ViewActionListener customViewListener;
    private PageArrayListener scrollListener;
    private View videoLoadingProgressView;
    private LinkFilter fileScrambleListener;
    private PageOverlay leftBound;
    private PageOverlay endSelectionHandle;
    private final PageOverlayManager linkHighlighter = new PageOverlayManager(this);
    
    private PageView bookView;
    /**
     * Each entry here is subtracted from the total in getPageCountWithoutAdvertisement.
     */
    private final BidirectionalIntMap pageCache = new BidirectionalIntMap();
    private PageAnimationType pageAnimationType = PageAnimationType.SLIDE;
    private float maxClampedScale = 4f; // maximum scale value
    private int slideAnimationDuration = 250;
    private int curlAnimationDuration = 250;
    private int prevCacheExtent = 1000;
    private int nextCacheExtent = 5000;
    private PageChangingGesture pageChangingGesture = PageChangingGesture.FLICK_AND_SWIPE;
    private float pageTransitionThreshold = 0.5f;
    private boolean keepScale = false;
    /**
     * ARGB with alpha 128, so the orange link rectangles are half transparent over the page.
     */
    private int linkRectColor = Color.argb(128, 255, 153, 0);
    private int currentIndex = 0;
    private BackgroundColorType emptyAreaStyle = BackgroundColorType.BLANK_SPACE_COLOR;
    private AudioPauseType audioPlayingType = AudioPauseType.PAUSE_ON_PAGE_CHANGE;
    private AudioPauseType videoPlayingType = AudioPauseType.PAUSE_ON_PAGE_CHANGE;

    private List pageList = null;
    private MotionEvent lastMotionEvent;
    private ContentSource defaultVideoPosterProvider;
    private AnnotationList pageLayout = new AnnotationList();
    private String appliedPageCountKey = null;
    private String extraText = null;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The highlighter sees every event before the children do, so it also sees gestures they
        // consume.
        if (bookView != null)
            linkHighlighter.handleTouch(ev);
        boolean result = super.dispatchTouchEvent(ev);

        if (ev.getPointerCount() >= 2) {
            // keep a copy of the latest multi-touch event
            if (lastMotionEvent != null) {
                // Recycle the earlier copy before replacing it; obtain() makes a copy this view
                // owns, so only the newest multi-touch event is kept.
                lastMotionEvent.recycle();
                lastMotionEvent = null;
            }
            lastMotionEvent = MotionEvent.obtain(ev);
        }
        if (!result) {
            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                // re-dispatch an unhandled move as a down event
                MotionEvent e = MotionEvent.obtain(ev);
                // A move no child consumed is sent again as a down, so a child can start tracking
                // a gesture it missed the start of.
                e.setAction(MotionEvent.ACTION_DOWN);
                super.dispatchTouchEvent(e);
            }
        }

        if (bookView == null)
            return result;

        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // refresh the link highlights from the current page states
            List<PageView.PageStatus> state = bookView.getCurrentPageStatuses();
            // With no page states available, the highlights are left as they were.
            if (state == null) {
                return result;
            }
            linkHighlighter.updateVisibility(state, bookView.isScrollFinished());
        }
        
        return result;
    }

    public void loadFiles(String[] cfis, ResultConsumer consumer) {
        if (marsView != null) {
            // One null CFI marks the whole call as failed, but the remaining CFIs are still
            // processed.
            boolean isSuccessful = true;
            for (String cfi : cfis) {
                if (cfi != null) {
                    // The stored annotation and the loaded content are dropped before navigating,
                    // so the page is rebuilt from scratch.
                    pageLayout.removeById(cfi);

                    if (contentLoader != null)
                        contentLoader.unload(cfi);

                    marsView.navigateToCfi(cfi);
                } else {
                    isSuccessful = false;
                }
            }

            if (consumer != null) consumer.accept(isSuccessful);
            return;
        }

        // Without marsView nothing is reloaded, yet success is still reported; an empty array also
        // reports true.
        if (consumer != null) consumer.accept(true);
    }

    public void getCurrentPageUri(ResultConsumer getter) {
        if (marsView != null) {
            // Answered asynchronously through the listener, not before this method returns.
            marsView.addTouchListener(new PageTitleConsumer(getter));
            return;
        }

        if (bookView == null) {
            // The getter must be non-null here; it gets null when no view exists.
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

    public void getCurrentPageUris(ResultConsumer consumer) {
        if (marsView != null) {
            marsView.addLayerListener(new PageListConsumer(consumer));
            return;
        }

        if (bookView == null) {
            consumer.accept(null);
            return;
        }

        List<Integer> pageIndices = bookView.getCurrentPageIndexes();
        // A null index list is treated as an invalid state rather than an empty page set.
        if (pageIndices == null)
            throw new IllegalStateException();

        // Sorted ascending so the URIs come out in page order.
        Collections.sort(pageIndices);

        Uri[] uris = new Uri[pageIndices.size()];

        for (int i = 0, size = pageIndices.size(); i < size; i++) {
            String uri = bookView.getPagePath(pageIndices.get(i));

            if (uri != null) {
                // A page without a path leaves a null slot, so the array keeps one entry per
                // visible page.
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

    public String getCacheData() {
        // The applied page count key wins over extraText whenever it is set.
        return appliedPageCountKey != null ? appliedPageCountKey : extraText;
    }

    public DisplaySettings getConfiguration() {
        return bookConfig;
    }

    public int getCurlAnimationDuration() {
        return curlAnimationDuration;
    }

    public int[] getCurrentPageNumbers() {
        if (marsView != null) {
            List<Integer> pageIndexes = marsView.getCurrentPageIndexes();
            if (pageIndexes != null)
                return toIntArray(pageIndexes);
            return null;
        }

        if (bookView == null)
            return null;

        // While an operation is pending, page numbers are unknown and null is returned.
        if (isOperationPending()) return null;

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

    public int getPageCountWithoutAdvertisement() {
        int pageCount = getTotalPageCount();
        if (bookView != null)
            pageCount -= pageCache.size();
        return pageCount;
    }

    public float getPageTransitionThreshold() {
        return pageTransitionThreshold;
    }

    public float getScale() {
        if (marsView != null)
            return marsView.getZoomScale();

        // 1.0 means unscaled when no view is attached.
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

    public Uri getSelectionRange() {
        String cfi = null;
        if (marsView != null) {
            cfi = marsView.getCfiFromPreviousSelection();
        }

        if (cfi == null)
            return null;

        // Only a three-part CFI is returned, as a fragment URI such as "#" followed by the CFI;
        // anything else yields null.
        if (SolneVex.hasThreeParts(cfi))
            return Uri.parse("#" + cfi);

        return null;
    }

    public RectF getSelectionRect() {
        // Bounds of the stored quads; null when there is no selection.
        return pageList == null ? null : QuadShape.getBounds(pageList);
    }

    public int getSlideAnimationDuration() {
        return slideAnimationDuration;
    }

    public PageOverlay getStartSelectionHandle() {
        return leftBound;
    }

    public TapListener getTapEventListener() {
        return tapEventListener;
    }

    public String getTextHighlightData() {
        return pageLayout.toString();
    }

    public int getTotalPageCount() {
        if (marsView != null) {
            int pageCount = marsView.getPageCount();

            // an empty page count falls back to the other view
            if (pageCount > 0) {
                int totalPages = marsView.getPageCount();
                int dividerWidth = bookConfig.getDividerWidth();

                // A nonzero divider width caps the count: 300 pages with width 200 gives 200, and
                // 150 pages stays 150.
                if (dividerWidth != 0) {
                    totalPages = totalPages > dividerWidth ? dividerWidth : totalPages;
                }

                return totalPages;
            }
        }

        if (bookView == null)
            return -1;

        int pageCount = bookView.getPageCount();

        // A count of zero or less is reported as -1, meaning unknown.
        if (pageCount <= 0)
            return -1;

        return bookView.getPageCount();
    }

    public View getVideoLoadingProgressView() {
        return videoLoadingProgressView;
    }

    public AudioPauseType getVideoPlayingType() {
        return videoPlayingType;
    }

    public LayoutCallback getViewerErrorListener() {
        return viewerErrorListener;
    }
}
