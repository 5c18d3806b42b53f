package com.talbeza.bookreader;

import android.graphics.RectF;
import android.net.Uri;
import android.widget.FrameLayout;
import app.reader.view.PageOverlay;
import app.reader.view.ResultConsumer;
import app.reader.view.StateListener;
import app.reader.view.ToggleListener;
import epub.NavLink;
import errors.ErrorCodeException;
import errors.RectCopyException;
import errors.WrapException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import jp.welvimex.android.mars.core.FileProvider;
import jp.welvimex.android.mars.core.OpfErrorHandler;
import jp.welvimex.android.mars.core.u0_2;
import jp.welvimex.android.mars.core.v0_2;

public class BookPageView extends FrameLayout
{
    /**
     * Page-turn animation (or scrolling mode)
     */
    public enum PageAnimationType {
        /** Curl animation */
        CURL,
        /** Fade animation */
        FADE,
        /** Slide animation */
        SLIDE,
        /** Scroll */
        SCROLL
    }

    /**
     * Sentinel used for unknown page numbers and elapsed times.
     */
    private static final int INVALID_PAGE_NUMBER = -1;

    private class PageStateTracker implements jp.welvimex.android.mars.core.s_2.D_2, jp.welvimex.android.chogazo.core.q_2.n_2 
    {
        private int lastIndex;
        private int[] lastIndexes;
        private long lastTime;

        private PageStateTracker()
        {
            // Starts with no recorded page, page list or time.
            reset();
        }

        private void recordPages(int start, List pages, boolean atStart, boolean atEnd, boolean checkDuplicates) {
            // In scroll mode every report is passed on unless duplicates are to be skipped
            if (checkDuplicates || pageAnimationType != PageAnimationType.SCROLL) {
                int[] indexes = BookPageView.toIntArray(pages);
                if (!Arrays.equals(lastIndexes, indexes)) {
                    lastIndexes = indexes;
                } else {
                    return;
                }
            }

            long currentTime = System.currentTimeMillis();
            if (pageChangeListener == null) {
                lastIndex = start;
                lastTime = currentTime;
                return;
            } else {
                // The event is built before lastIndex and lastTime are updated, so it carries the
                // previously reported page and the time since that report. For example, with
                // lastIndex 4 and start 6 it reports a move from page 5 to page 7.
                pageChangeListener.onPageChanged(new PageChangeListener.PageChangeEvent(currentIndex(), start + 1, elapsedSince(currentTime), atStart, atEnd, false));
                lastIndex = start;
                lastTime = currentTime;
            }
        }

        @Override
        public void a(int firstIndex, List pages, boolean atStart, boolean atEnd) {
            recordPages(firstIndex, pages, atStart, atEnd, false);
        }

        @Override
        public void b(jp.welvimex.android.chogazo.core.q_2.w_2 where, boolean isScrolling) {
            if (endOfBookListener == null) {
                return;
            } else {
                endOfBookListener.onSelected(isScrolling);
            }
        }

        @Override
        public void c(int pageIndex, int firstPage, int lastPage, boolean atStart, boolean atEnd) {
            long currentTime = System.currentTimeMillis();
            if (pageChangeListener == null) {
                lastIndex = pageIndex;
                lastTime = currentTime;
                // Content is marked changed whether or not a listener is set.
                pageChangeHandler.notifyContentChanged();
                return;
            } else {
                // A page index of -1 passes through as INVALID_PAGE_NUMBER, and any other index is
                // reported 1-based.
                pageChangeListener.onPageChanged(new PageChangeListener.PageChangeEvent(currentIndex(), pageIndex == -1 ? INVALID_PAGE_NUMBER : pageIndex + 1, elapsedSince(currentTime), atStart, atEnd, false));
                lastIndex = pageIndex;
                lastTime = currentTime;
                pageChangeHandler.notifyContentChanged();
            }
        }

        @Override
        public void d(jp.welvimex.android.chogazo.core.q_2.w_2 where, boolean atBoundary) {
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
            // Maps the 0-based index to a 1-based page number, for example 0 becomes 1. The -1
            // sentinel stays INVALID_PAGE_NUMBER.
            return lastIndex == -1 ? INVALID_PAGE_NUMBER : lastIndex + 1;
        }

        int elapsedSince(long time) {
            // Gives milliseconds since the last report, or -1 before any report has been recorded.
            return lastTime == -1 ? INVALID_PAGE_NUMBER : (int)(time - lastTime);
        }
    }

    private class AnalysisListener implements jp.welvimex.android.mars.core.s_2.B_2 
    {
        private AnalysisListener() {
        }

        @Override
        public void c(boolean isVisible) {
            // Resources are released before the update ends, so pending actions run after the
            // release.
            if (!isVisible) {
                releaseResources();
            }
            loadingIndicator.endUpdate(isVisible);
        }

        @Override
        public void d(boolean isPaused) {
            loadingIndicator.beginUpdate(isPaused);
        }
    }

    private static class LenientOpfErrorHandler implements OpfErrorHandler 
    {
        private LenientOpfErrorHandler() {
        }

        /**
         * Every OPF problem gets the same answer, true.
         */
        public boolean onInvalidMetadataViewportValue() {
            return true;
        }

        public boolean onItemMediaTypeNotSpecified() {
            return true;
        }

        public boolean onItemResourceNotFound() {
            return true;
        }

        public boolean onItemrefToNonExistentItem() {
            return true;
        }

        public boolean onUniqueIdentifierNotFound() {
            return true;
        }

        public boolean onUniqueIdentifierNotSpecified() {
            return true;
        }

        public boolean onUnknownGlobalDirection() {
            return true;
        }
    }

    private class ReaderEventListener implements jp.welvimex.android.chogazo.core.q_2.D_2 
    {
        private ReaderEventListener() {
        }

        @Override
        public void a(jp.welvimex.android.chogazo.core.q_2.C_2 newStage) {
            if (bookView == null) {
                return;
            } else {
                // Stages are matched by their position in the enum
                switch (newStage.ordinal()) {
                    case 0:
                        loadingIndicator.beginUpdate(false);
                        return;
                    case 2:
                        loadingIndicator.endUpdate(true);
                        updatePageIndexes();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    private class FileEventListener implements jp.welvimex.android.mars.core.s_2.A_2
    {
        private FileEventListener() {
        }

        @Override
        public void a(String fileId, boolean isBackward, boolean isStart) {
            fileHandler.setImageKey(fileId, isBackward, isStart);
        }
    }

    private class LinkHighlightListener implements jp.welvimex.android.chogazo.core.q_2.h_2 
    {
        private LinkHighlightListener() {
        }

        @Override
        public void a(String fileId, boolean isBackward, boolean isStart) {
            fileHandler.setImageKey(fileId, isBackward, isStart);
        }
    }

    private class PageStatusListener implements jp.welvimex.android.chogazo.core.q_2.m_2 
    {
        private boolean paused;

        private PageStatusListener() {
        }

        @Override
        public void a(ErrorCodeException exception, int pageIndex) {
            // Only these two exception types are reported. Others are dropped without any
            // reaction.
            if (exception instanceof WrapException || exception instanceof RectCopyException) {
                reportError(new BookReaderException(BookReaderException.ErrorType.fromNativeError(exception), exception));
                if (bookView == null) {
                    return;
                } else if (!paused) {
                    return;
                } else if (exception.isRecoverable()) {
                    bookView.r1(pageIndex, 0);
                } else {
                    bookView.f0(pageIndex);
                }
            }
        }

        void setPaused(boolean isPaused) {
            paused = isPaused;
        }
    }

    private class EngineErrorListener implements v0_2 
    {
        private EngineErrorListener() {
        }

        @Override
        public void a(u0_2 error) {
            reportError(new BookReaderException(BookReaderException.ErrorType.fromMarsError(error), error));
        }
    }

    private static class PageComparator implements Comparator<PageRegion>
    {
        private PageComparator() {
        }

        public int compare(PageRegion lhs, PageRegion rhs) {
            return compareByPosition(lhs, rhs);
        }

        public int compareByPosition(PageRegion lhs, PageRegion rhs) {
            // Orders regions by ascending page index.
            return lhs.getPageIndex() - rhs.getPageIndex();
        }
    }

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
            // Only the first call after beginUpdate does anything, so the enabled notification and
            // the pending actions fire once per update.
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
                    // The pending actions are copied and cleared before any of them runs. An
                    // action queued while the copy runs stays in the set for the next update
                    // instead of running in this pass.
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

        private void beginUpdate(boolean visible) {
            // Repeated begin calls are ignored, so the visibility notification is sent only once
            // until endUpdate resets the flag.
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

    private static class ContentLoaderAdapter 
    {
        private final ContentLoader loader;

        ContentLoaderAdapter(FileProvider fileProvider, NavLink[] regions, ContentCache contentCache) {
            loader = new ContentLoader(fileProvider, regions, contentCache);
        }

        void loadItem(ContentLoader.RequestType requestType, String xPath, ResultConsumer<String> callback) {
            // The request is keyed "id", the same key clearSearchHighlight removes.
            ContentLoader.RequestParam[] params = { new ContentLoader.RequestParam("id", xPath) };
            loader.request(requestType, params, false, new ImageCallback(callback));
        }

        void clearSearchHighlight() {
            loader.remove("id");
        }

        void closeSearch() {
            loader.close();
        }

        public static void acceptFirstItem(ResultConsumer<String> callback, ContentLoader.PageInfo[] pageInfos) {
            acceptFirstItemId(callback, pageInfos);
        }

        private static void acceptFirstItemId(ResultConsumer<String> callback, ContentLoader.PageInfo[] pageInfos) {
            String firstId;
            // A null array passes null to the callback. Otherwise the first entry's id is used.
            if (pageInfos != null) {
                firstId = pageInfos[0].id;
            } else {
                firstId = null;
            }
            callback.accept(firstId);
        }
    }

    private static class BooleanCallbackAdapter implements jp.welvimex.android.mars.core.A_2 
    {
        final ResultConsumer<Boolean> callback;

        BooleanCallbackAdapter(ResultConsumer<Boolean> callback) {
            this.callback = callback;
        }

        @Override
        public void a(boolean newState) {
            // Hands the callback the shared Boolean constants.
            invokeCallback(callback, newState ? Boolean.TRUE : Boolean.FALSE);
        }
    }

    private final PageStateTracker pageChangeListener2 = new PageStateTracker();
    private final ReaderEventListener chogazoListener = new ReaderEventListener();
    private final RenderLock loadingIndicator = new RenderLock();
    /**
     * The set is concurrent and keyed by identity. Queuing the same Runnable twice runs it only
     * once, and run order is not kept.
     */
    private final Set<Runnable> pendingActions = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final PageOverlayManager linkHighlighter = new PageOverlayManager(this);
    private PageAnimationType pageAnimationType = PageAnimationType.SLIDE;
    private AudioPauseType audioPlayingType;
    private List pageList = null;
    private final DisplaySettings bookConfig;
    private final RectF leftRectF = new RectF();
    private AnnotationList pageLayout = new AnnotationList();
    private StateListener analysisListener;

    private PageChangeListener pageChangeListener;
    private ToggleListener endOfBookListener;
    private jp.welvimex.android.mars.core.s_2 marsView;
    private jp.welvimex.android.chogazo.core.q_2 bookView;
    private PageLayoutCheckView pageChangeHandler;
    private PageImageView fileHandler;
    private ContentLoaderAdapter contentLoader2;
    private PageOverlay endSelectionHandle;

    public void goTo(Uri uri, ResultConsumer<Boolean> callback) {
        // Without the mars view, navigation falls back to the book view. It fails with false when
        // neither view exists or the URI resolves to no page.
        if (marsView == null) {
            if (bookView == null) {
                invokeCallback(callback, Boolean.FALSE);
                return;
            }
            int pageIndex = pageIndexOf(uri);
            if (pageIndex < 0) {
                invokeCallback(callback, Boolean.FALSE);
                return;
            }
            bookView.z0(pageIndex);
            List<jp.welvimex.android.chogazo.core.q_2.t_2> statuses = bookView.getCurrentPageStatuses();
            // With no page statuses, navigation still counts as done and the overlays are left as
            // they were.
            if (statuses == null) {
                invokeCallback(callback, Boolean.TRUE);
                return;
            }
            // Old overlays are cleared first so that only the new page's statuses are drawn.
            linkHighlighter.clear();
            linkHighlighter.update(statuses, bookView.D0());
            invokeCallback(callback, Boolean.TRUE);
            return;
        }
        // Any previous search highlight is removed before every mars-view navigation, including
        // ones that later fail.
        if (contentLoader2 != null) {
            contentLoader2.clearSearchHighlight();
        }
        // Span-format and DOM-position URIs are handled by the content loader before generic
        // parsing is tried.
        if (LocationUris.isSpanFormat(uri)) {
            goToContent(ContentLoader.RequestType.SPAN_FORMAT, uri, callback);
            return;
        }
        if (LocationUris.isDomPosition(uri)) {
            goToContent(ContentLoader.RequestType.DOM_POSITION, uri, callback);
            return;
        }
        ReaderLocation location;
        try {
            location = ReaderLocation.parse(uri);
        } catch (BookReaderException e) {
            invokeCallback(callback, Boolean.FALSE);
            return;
        }
        BooleanCallbackAdapter adapter;
        // A null callback becomes a null adapter, so the view gets no completion handler.
        if (callback == null) {
            adapter = null;
        } else {
            adapter = new BooleanCallbackAdapter(callback);
        }
        switch (location.getType()) {
            case CFI:
                marsView.I0(location.getValue(), adapter);
                return;
            case ACS_POSITION:
                marsView.H0(location.getValue(), adapter);
                return;
            case CHAR_INDEX:
                marsView.J0(location.getSpineIndex(), location.getCharIndex(), adapter);
                return;
            case SPINE_INDEX:
                // A bare spine index is treated as character offset 0 within that spine item.
                marsView.J0(location.getSpineIndex(), 0, adapter);
                return;
            case PAGE_RATE:
                marsView.K0(location.getRateIndex(), location.getRateValue(), adapter);
                return;
            case URI:
                marsView.L0(location.getValue(), adapter);
                return;
            // Any unhandled location type reports false.
            default:
                invokeCallback(callback, Boolean.FALSE);
                return;
        }
    }

    public boolean postCallback(ResultConsumer callback) {
        // The mars view takes precedence. False means neither view exists to accept the callback.
        if (marsView != null) {
            return marsView.x0(toRunnable(callback));
        }
        if (bookView == null) {
            return false;
        }
        return bookView.x0(toRunnable(callback));
    }
}
