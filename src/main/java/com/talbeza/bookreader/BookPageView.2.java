package com.talbeza.bookreader;

import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import api.ErrorListener;
import api.MarkerRange;
import app.reader.view.PageOverlay;
import app.reader.view.ResultConsumer;
import colors.ColorValue;
import epub.PackSource;
import epub.PagedRendition;
import epub.Rendition;
import epub.ScrollDirection;
import errors.ErrorCodeException;
import jp.welvimex.android.chogazo.core.PageLayout;
import jp.welvimex.android.chogazo.core.PageView;
import jp.welvimex.android.mars.core.PageCache;
import jp.welvimex.android.mars.core.PageSurfaceView;
import jp.welvimex.android.mars.core.ResourceEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BookPageView extends FrameLayout {
    private RangeResolver rangeResolver;
    private ErrorListener errorListener;
    private ScrollDirection pageDirection;
    private PageOverlay startSelectionHandle;
    private PageOverlay endSelectionHandle;
    private PageFrame pageFrame;
    private PageSurfaceView marsView;
    private PageView bookView;
    private final PageStateTracker pageStateTracker = new PageStateTracker();
    private final ReaderEventListener chogazoListener = new ReaderEventListener();
    private final RenderLock loadingIndicator = new RenderLock();
    private final ArrayList pendingRequests = new ArrayList<>();
    private final PageOverlayManager linkHighlighter = new PageOverlayManager(this);
    private final BidirectionalIntMap pageCache = new BidirectionalIntMap();
    private PageAnimationType pageAnimationType = PageAnimationType.SLIDE;
    private PageChangingGesture pageChangingGesture = PageChangingGesture.FLICK_AND_SWIPE;
    private float pageTransitionThreshold = 0.5F;
    private boolean keepScale = false;
    private int currentIndex = 0;
    private BackgroundColorType emptyAreaStyle = BackgroundColorType.BLANK_SPACE_COLOR;
    private AudioPauseType audioPlayingType;
    /**
     * The chained assignment gives audioPlayingType and videoPlayingType the same initial value.
     */
    private AudioPauseType videoPlayingType = audioPlayingType = AudioPauseType.PAUSE_ON_PAGE_CHANGE;
    private final LoadTracker activeLoad = new LoadTracker();
    private String appliedPageCountKey = null;
    private String pendingPageCountKey = null;
    /**
     * -1 means no page has media to pause.
     */
    private int mediaPageIndex = -1;
    private final DisplaySettings bookConfig;

    public enum PageChangingGesture {
        FLICK_AND_SWIPE,
        FLICK,
        SWIPE,
        DISABLE
    }

    public enum SearchOption {
        IGNORE_CASE,
        WRAP
    }

    private static void toUriArray(ResultConsumer consumer, List uriList) {
        // A null list yields null for the consumer, while an empty list yields an empty array.
        // Each element must be a String.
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

    private void sendCurrentPageNumbers(ResultConsumer consumer) {
        consumer.accept(getCurrentPageNumbers());
    }

    // Only EPUB CFI strings are turned into a fragment URI; anything else yields null.
    private static void parseUriAndAccept(ResultConsumer consumer, String anchor) {
        if (anchor != null) {
            if (anchor.startsWith("solnevex")) {
                consumer.accept(Uri.parse("#" + anchor));
            } else {
                consumer.accept(null);
            }
            return;
        }
        consumer.accept(null);
    }

    private void navigateToAnchor(ResultConsumer consumer, String anchor) {
        if (marsView == null) {
            // Both guards still answer the consumer, with null.
            invokeCallback(consumer, null);
            return;
        }
        if (anchor == null) {
            invokeCallback(consumer, null);
            return;
        }
        goToUri(Uri.parse("#" + anchor), consumer);
    }

    private void applyPendingPageCounts() {
        if (marsView == null) {
            return;
        }
        // Once marsView exists, the pending key is always consumed: it moves to
        // appliedPageCountKey even when its version is unsupported or parsing fails, so bad data
        // is not retried. Without marsView it stays pending for a later call.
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

    private void readAssetLines(StringBuilder builder, String assetName) {
        try {
            // Every line gets a trailing '\n', so the text ends with one and mixed line endings
            // become '\n'. An IOException is rethrown unchecked.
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
        // A spread can hold both the first and last page, so both flags may be true. Nothing is
        // reported when the index list is null.
        pageStateTracker.notifyPageChanged(currentPageIndex, currentPageIndexes, currentPageIndexes.contains(0),
                currentPageIndexes.contains(this.bookView.getPageCount() - 1), true);
    }

    private void reportError(BookReaderException exception) {
        ErrorListener listener = errorListener;
        if (listener == null) {
            return;
        }
        listener.onError(exception);
    }

    public static void fetchPageInfo(ResultConsumer consumer) {
        notifyEmpty(consumer);
    }

    private void enqueueRequest(ResultConsumer consumer) {
        // Without marsView the request is dropped and the consumer is never called.
        if (marsView == null) {
            return;
        }
        PendingRequest request = new PendingRequest(consumer);
        // Kept in pendingRequests so cancelPendingRequests can cancel it.
        pendingRequests.add(request);
        this.marsView.enqueue(request);
    }

    private void loadContent(PackSource source, Uri uri) {
        loadingIndicator.beginUpdate(true);
        PageLayout layout;
        try {
            layout = source.openContent();
        } catch (ErrorCodeException e) {
            reportError(new BookReaderException(BookReaderException.ErrorType.fromNativeError(e), e));
            // The failure path closes the update begun above with false; the success paths leave
            // it open.
            loadingIndicator.endUpdate(false);
            return;
        }
        // A positive page limit below the page count restricts the readable range.
        int pageLimit = bookConfig.getPageLimit();
        // For example, a limit of 10 on a 50-page layout gives the range 0 to 10; a limit of 0, or
        // one of 50 or more, keeps all 50 pages.
        if (pageLimit > 0 && pageLimit < layout.getPageCount()) {
            layout.setPageRange(0, pageLimit);
        } else {
            layout.getPageCount();
            layout.setPageRange(0, layout.getPageCount());
        }
        configureLayout(layout);
        Rendition rendition = source.getRendition();
        // A non-paged rendition leaves pageDirection at whatever the previous load set.
        if (rendition instanceof PagedRendition) {
            pageDirection = ((PagedRendition) rendition).getDirection();
        }
        if (uri == null) {
            getVerifiedPageView().setContent(layout);
            return;
        }
        if (!BookUri.hasPageNumber(uri.toString())) {
            getVerifiedPageView().setContentAtLocation(layout, BookUri.toLocation(uri));
            return;
        }
        int pageNumber = BookUri.getPageNumber(uri.toString());
        if (pageNumber < 1) {
            pageNumber = 1;
        }
        // Page numbers are 1-based and clamped to at least 1, mapped through pageCache, then made
        // 0-based; a request for page 0 is treated as page 1, giving lookup(1) - 1.
        getVerifiedPageView().setContentAtPage(layout, pageCache.lookup(pageNumber) - 1);
    }

    public static void parseUris(ResultConsumer consumer, List uriList) {
        toUriArray(consumer, uriList);
    }

    private void resolveRanges(RangeResolver.RangeQuery query, MarkerRange[] ranges, ResultConsumer consumer,
            boolean callbackFlag, boolean resolveFlag) {
        if (marsView == null) {
            invokeCallback(consumer, Boolean.FALSE);
            return;
        }
        if (rangeResolver == null) {
            invokeCallback(consumer, Boolean.FALSE);
            return;
        }
        // Entries line up with ranges by index, so the callback can pair each result with its
        // MarkerRange. A null ranges array throws.
        RangeResolver.RangeEntry[] entries = new RangeResolver.RangeEntry[ranges.length];
        for (int i = 0; i < ranges.length; i++) {
            MarkerRange range = ranges[i];
            entries[i] = new RangeResolver.RangeEntry(range.start, range.end);
        }
        rangeResolver.resolve(query, entries, resolveFlag,
                new RangeResolveCallback(this, consumer, entries, ranges, callbackFlag));
    }

    public static View getPageView(BookPageView view) {
        return view.getCurrentView();
    }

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
        // Reset after the script runs so one recorded page is paused once; without marsView the
        // index is kept.
        mediaPageIndex = -1;
    }

    public static void applyOptions(BookPageView view, String[] pageNumbers, int index, boolean[] flags, int[] values,
            MarkerRange[] ranges, MarkerRange[] selections, RangeResolver.RangeGroup[] groups, ResultConsumer consumer,
            String text) {
        view.applyPageLinks(pageNumbers, index, flags, values, ranges, selections, groups, consumer, text);
    }

    private void applyPageTransitionAnimation() {
        if (marsView == null) {
            PageView view = this.bookView;
            if (view == null) {
                return;
            }
            // Top-to-bottom content always scrolls, whatever animation type is set.
            if (pageDirection != ScrollDirection.TOP_TO_BOTTOM) {
                // Matches on ordinal, so reordering the PageAnimationType constants changes which
                // animation is chosen. With only bookView, ordinal 3 scrolls and the rest slide.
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
        // Here 0 maps to curl, 1 to fade and the rest to slide.
        switch (pageAnimationType.ordinal()) {
            case 0:
                this.marsView.setPageTransitionAnimation(PageSurfaceView.TransitionAnimation.CURL);
                return;
            case 1:
                this.marsView.setPageTransitionAnimation(PageSurfaceView.TransitionAnimation.FADE);
                return;
            default:
                this.marsView.setPageTransitionAnimation(PageSurfaceView.TransitionAnimation.SLIDE);
        }
    }

    public static void forwardNavigateToAnchor(BookPageView view, ResultConsumer consumer, String anchor) {
        view.navigateToAnchor(consumer, anchor);
    }

    private void applyPageChangingGesture() {
        // When marsView exists it takes the setting and bookView is left untouched, as in
        // applyPageTransitionAnimation.
        if (marsView == null) {
            if (bookView == null) {
                return;
            }
            switch (pageChangingGesture) {
                case FLICK:
                    this.bookView.setPageChangingGesture(PageView.ChangingGesture.FLICK);
                    return;
                case SWIPE:
                    this.bookView.setPageChangingGesture(PageView.ChangingGesture.SWIPE);
                    return;
                case DISABLE:
                    this.bookView.setPageChangingGesture(PageView.ChangingGesture.DISABLE);
                    return;
                default:
                    this.bookView.setPageChangingGesture(PageView.ChangingGesture.FLICK_AND_SWIPE);
                    return;
            }
        }
        switch (pageChangingGesture) {
            case FLICK:
                this.marsView.setPageChangingGesture(PageSurfaceView.ChangingGesture.FLICK);
                return;
            case SWIPE:
                this.marsView.setPageChangingGesture(PageSurfaceView.ChangingGesture.SWIPE);
                return;
            case DISABLE:
                this.marsView.setPageChangingGesture(PageSurfaceView.ChangingGesture.DISABLE);
                return;
            default:
                this.marsView.setPageChangingGesture(PageSurfaceView.ChangingGesture.FLICK_AND_SWIPE);
        }
    }

    public static void forwardPageNumbers(BookPageView view, ResultConsumer consumer) {
        view.sendCurrentPageNumbers(consumer);
    }

    // A negative configured spacing falls back to half the margin width.
    private float computePageSpacing() {
        float spacing = bookConfig.getMaxLines();
        float maxSpacing = bookConfig.getMargins().horizontal * 0.9F;
        // Non-negative spacing is capped at 90% of the horizontal margin: with a margin of 40, a
        // spacing of 50 becomes 36 and -1 becomes 20.
        if (!(spacing < 0.0F)) {
            return Math.min(spacing, maxSpacing);
        }
        return bookConfig.getMargins().horizontal * 0.5F;
    }

    public static void parseLink(ResultConsumer consumer, String anchor) {
        parseUriAndAccept(consumer, anchor);
    }

    private void cancelPendingRequests() {
        // The load callback is detached before the requests are cancelled, so activeLoad keeps no
        // callback once cancellation starts.
        activeLoad.setCallback(null);
        // Iterate a snapshot so that anything cancel() does to pendingRequests cannot disturb this
        // loop; the live list is already empty while each request is cancelled.
        ArrayList requests = new ArrayList<>(pendingRequests);
        pendingRequests.clear();
        Iterator iterator = requests.iterator();
        while (iterator.hasNext()) {
            ((PendingRequest) iterator.next()).cancel();
        }
    }

    public static void forwardStringResult(ResultConsumer consumer, String text) {
        handleStringResult(consumer, text);
    }

    private ArrayList toHighlightList(List ranges) {
        ArrayList highlights = new ArrayList<>(ranges.size());
        Iterator iterator = ranges.iterator();
        while (iterator.hasNext()) {
            MarkerRange range = (MarkerRange) iterator.next();
            // The packed Android color is split into alpha, red, green and blue channels.
            highlights.add(new ResourceEntry(range.start, range.end,
                    ColorValue.fromArgb(Color.alpha(range.color), Color.red(range.color), Color.green(range.color),
                            Color.blue(range.color))));
        }
        return highlights;
    }

    public static void forwardLocation(BookPageView view, ResultConsumer consumer, String location) {
        view.handleLocation(consumer, location);
    }

    private static int[] toIntArray(List pageNumbers) {
        return toSortedPageNumbers(pageNumbers, true);
    }

    private void refreshPages(boolean updateHint) {
        drawEmptyAreaStyle();
        applyViewSettings();
        applyPageSettings();
        PageView view = this.bookView;
        if (view == null) {
            return;
        }
        // The update is begun only when a relayout will follow; the settings above are applied
        // even without bookView.
        loadingIndicator.beginUpdate(updateHint);
        linkHighlighter.reset();
        this.bookView.relayout();
    }
}
