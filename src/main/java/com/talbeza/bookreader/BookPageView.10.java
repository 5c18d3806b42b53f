package com.talbeza.bookreader;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import com.talbeza.bookreader.CfiParser;
import epub.NavLink;
import java.io.InputStream;
import java.util.List;
import jp.welvimex.android.mars.core.FileProvider;
import jp.welvimex.android.mars.core.NavErrorHandler;
import app.reader.view.BookEventListener;
import app.reader.view.ContentSource;
import app.reader.view.PageOverlay;
import app.reader.view.ResultConsumer;
import app.reader.view.VisibilityListener;

public class BookPageView extends FrameLayout {
    private final DisplaySettings bookConfig;
    private BookEventListener selectionListener;
    private VisibilityListener drawListener;
    private ContentSource defaultVideoPosterProvider;
    private PinchListener scaleListener;
    private jp.welvimex.android.mars.core.s_2 marsView;
    private final PageStateTracker pageChangeListener2 = new PageStateTracker();
    private final ReaderEventListener chogazoListener = new ReaderEventListener();
    private SpreadView gestureListener;
    private final LenientNavErrorHandler navErrorHandler = new LenientNavErrorHandler();
    private final DisplayablePageLimitProvider displayableLimiter = new DisplayablePageLimitProvider();
    private PageImageView fileHandler;
    private List pageList = null;
    private PageOverlay leftBound;
    private PageOverlay endSelectionHandle;
    private PageFrame leftPanel;
    private PageFrame pendingPageHandler;
    private final RectF leftRectF = new RectF();
    private final RectF rectB = new RectF();
    private final PointF leftCenter = new PointF();
    private final PointF pointB = new PointF();
    private MotionEvent lastMotionEvent;

    public enum SearchOption {
        IGNORE_CASE,
        WRAP
    }

    // Accepts malformed navigation documents instead of failing on them.
    private static class LenientNavErrorHandler
            implements NavErrorHandler {
        /**
         * This is the only hook here answered with false. Every other hook answers true, so the
         * parse carries on past those problems.
         */
        @Override
        public boolean onTreatSpanWithAAsLink() {
            return false;
        }

        @Override
        public boolean onSpanElementWithoutSublistExists() {
            return true;
        }

        @Override
        public boolean onAElementWithoutHrefExists() {
            return true;
        }

        @Override
        public boolean onEmptyItemExists() {
            return true;
        }

        @Override
        public boolean onNoListAfterHeading() {
            return true;
        }

        @Override
        public boolean onNamelessItemExists() {
            return true;
        }

        @Override
        public boolean onTocNotFound() {
            return true;
        }

        @Override
        public boolean onUnrecognizedChildElement() {
            return true;
        }

        @Override
        public boolean onUnexpectedXhtmlNamespace() {
            return true;
        }

        private LenientNavErrorHandler() {
        }
    }

    private class ChapterListListener
            implements jp.welvimex.android.mars.core.y_2 {
        private ChapterListListener() {
        }

        @Override
        public void a(jp.welvimex.android.mars.core.x_2[] paramArrayOfChapterInfo) {
            // Each chapter list report replaces the stored JSON; reports are not merged.
            BookPageView.this.appliedPageCountKey = PageCacheJsonWriter.toJson(paramArrayOfChapterInfo);
        }
    }

    private class PageContentListener
            implements jp.welvimex.android.mars.core.s_2.P_2 {
        private PageContentListener() {
        }

        @Override
        public void a(jp.welvimex.android.mars.core.s_2.Q_2 info) {
            // The e flag swaps which of a and b is treated as the left rectangle. The rest of this
            // method only uses the ordered copies.
            if (!info.e) {
                BookPageView.this.leftRectF.set(info.b);
                BookPageView.this.rectB.set(info.a);
            } else {
                BookPageView.this.leftRectF.set(info.a);
                BookPageView.this.rectB.set(info.b);
            }
            BookPageView.this.pageList = info.f;
            // Equal rectangles mean there is no range to show, so no frames are built. The panels
            // keep their previous values.
            if (info.a.equals(info.b)) {
                BookPageView.this.gestureListener.clearPages();
            } else {
                BookPageView.this.leftPanel = new PageFrame(BookPageView.this.leftRectF);
                BookPageView.this.pendingPageHandler = new PageFrame(BookPageView.this.rectB);
                BookPageView.this.gestureListener.setPages(BookPageView.this.leftBound, BookPageView.this.leftPanel, BookPageView.this.endSelectionHandle, BookPageView.this.pendingPageHandler);
            }
            // Called only after the pages are updated, so the listener sees the new state.
            if (BookPageView.this.selectionListener != null) {
                BookPageView.this.selectionListener.onFinish();
            }
        }

        @Override
        public void e(String paramString) {
            BookPageView.this.pageList = null;
            if (BookPageView.this.selectionListener != null) {
                // Only a string accepted by CfiParser.hasThreeParts is forwarded. Anything else is
                // reported as null.
                BookPageView.this.selectionListener.onMessage(CfiParser.hasThreeParts(paramString) ? paramString : null);
            }
            // Dropping both frames makes TouchDragHandler refuse every drag until content arrives
            // again.
            BookPageView.this.gestureListener.clearPages();
            BookPageView.this.leftPanel = null;
            BookPageView.this.pendingPageHandler = null;
        }

        @Override
        public void f() {
            if (BookPageView.this.selectionListener != null) {
                BookPageView.this.selectionListener.onStart();
            }
        }
    }

    private class VideoPosterProvider
            implements jp.welvimex.android.mars.core.s_2.k_2 {
        private VideoPosterProvider() {
        }

        @Override
        public String getDefaultVideoPosterMimeType() {
            // With no provider set, both the MIME type and the stream are null.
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
            implements jp.welvimex.android.mars.core.s_2.C_2, jp.welvimex.android.chogazo.core.q_2.j_2 {
        private PageLifecycleListener() {
        }

        @Override
        public void a() {
            if (BookPageView.this.drawListener != null) {
                BookPageView.this.drawListener.onShow();
            }
        }

        @Override
        public void b() {
            if (BookPageView.this.drawListener != null) {
                BookPageView.this.drawListener.onHide();
            }
        }
    }

    private class TouchDragHandler implements jp.welvimex.android.mars.core.s_2.V_2 {
        private final PointF dragOffset;
        private boolean leftDragged;
        private boolean rightDragged;

        /**
         * Motion codes: 0 starts a drag, 2 moves the grabbed handle, and any other code ends the
         * drag and clears its state.
         */
        @Override
        public boolean a(PointF point, int motion) {
            // Without a handle already being dragged, only a touch-down can start a drag.
            if ((!this.leftDragged) && (!this.rightDragged) &&
                    (motion != 0)) {
                return false;
            }
            // Frames are null after an error callback, so no drag can start or continue until the
            // next content report.
            if ((BookPageView.this.leftPanel == null) || (BookPageView.this.pendingPageHandler == null)) {
                return false;
            }
            // Takes a snapshot of the frame bounds at touch-down. The centres computed from them
            // stay fixed for the rest of this drag.
            if (motion == 0) {
                BookPageView.this.leftRectF.set(BookPageView.this.leftPanel.getBounds());
                BookPageView.this.rectB.set(BookPageView.this.pendingPageHandler.getBounds());

                // Both handles are tested against their own frames. If both report a hit, the left
                // handle wins at the branch below.
                this.leftDragged = ((BookPageView.this.leftBound != null) && (BookPageView.this.leftBound.onTouch(point, BookPageView.this.leftPanel)));
                this.rightDragged = ((BookPageView.this.endSelectionHandle != null) && (BookPageView.this.endSelectionHandle.onTouch(point, BookPageView.this.pendingPageHandler)));

                if ((!this.leftDragged) && (!this.rightDragged)) {
                    return false;
                }
                BookPageView.this.leftCenter.set(BookPageView.this.leftRectF.centerX(), BookPageView.this.leftRectF.centerY());
                BookPageView.this.pointB.set(BookPageView.this.rectB.centerX(), BookPageView.this.rectB.centerY());
                if (this.leftDragged) {
                    // Keeps the gap between the touch point and the handle's centre so the handle
                    // does not jump under the finger. For example, centre (100,200) and touch
                    // (90,195) give offset (10,5); a later touch at (120,210) then places the
                    // centre at (130,215).
                    this.dragOffset.set(BookPageView.this.leftCenter.x - point.x, BookPageView.this.leftCenter.y - point.y);
                } else {
                    this.dragOffset.set(BookPageView.this.pointB.x - point.x, BookPageView.this.pointB.y - point.y);
                }
                return true;
            }
            if (motion == 2) {
                float centerBx = point.x + this.dragOffset.x;
                float centerBy = point.y + this.dragOffset.y;
                // Only the dragged end moves. The other end's last centre is passed unchanged to
                // h1 so the range keeps that end.
                if (this.leftDragged) {
                    BookPageView.this.marsView.h1(centerBx, centerBy, BookPageView.this.pointB.x, BookPageView.this.pointB.y);
                    BookPageView.this.leftCenter.set(centerBx, centerBy);
                } else {
                    BookPageView.this.marsView.h1(BookPageView.this.leftCenter.x, BookPageView.this.leftCenter.y, centerBx, centerBy);
                    BookPageView.this.pointB.set(centerBx, centerBy);
                }
                return true;
            }

            // Reached on any motion other than 0 or 2, such as a lift or cancel. Returning false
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

    private class FileEventListener implements jp.welvimex.android.mars.core.s_2.A_2 {
        @Override
        public void a(String filePath, boolean isDirectory, boolean isReadable) {
            BookPageView.this.fileHandler.setImageKey(filePath, isDirectory, isReadable);
        }

        private FileEventListener() {
        }
    }

    private class PinchGestureListener
            implements jp.welvimex.android.mars.core.s_2.L_2, jp.welvimex.android.chogazo.core.q_2.v_2 {
        private PinchGestureListener() {
        }

        @Override
        public void a(float startPoint) {
            if (BookPageView.this.scaleListener != null) {
                BookPageView.this.scaleListener.onPinchUpdate(new PinchListener.PinchEvent(startPoint, null));
            }
        }

        @Override
        public void b(float pointCount) {
            if (BookPageView.this.scaleListener != null) {
                // Start and end are skipped until a touch event has been recorded, because they
                // carry the pointer positions. Updates are always sent, with null points.
                if (BookPageView.this.lastMotionEvent != null) {
                    BookPageView.this.scaleListener.onPinchStart(new PinchListener.PinchEvent(pointCount, toPointFs(BookPageView.this.lastMotionEvent)));
                }
            }
        }

        @Override
        public void c(float pointCount) {
            if (BookPageView.this.scaleListener != null)
                if (BookPageView.this.lastMotionEvent != null)
                    BookPageView.this.scaleListener.onPinchEnd(new PinchListener.PinchEvent(pointCount, toPointFs(BookPageView.this.lastMotionEvent)));
        }

        /**
         * Builds one point per pointer in pointer-index order. The coordinates come from the
         * recorded event, not the current one.
         */
        private PointF[] toPointFs(MotionEvent paramMotionEvent) {
            PointF[] retPointFArr = new PointF[paramMotionEvent.getPointerCount()];
            for (int i = 0; i < retPointFArr.length; ++i) {
                retPointFArr[i] = new PointF(paramMotionEvent.getX(i), paramMotionEvent.getY(i));
            }
            return retPointFArr;
        }
    }

    private class AnalysisListener
            implements jp.welvimex.android.mars.core.s_2.B_2 {
        private AnalysisListener() {
        }

        @Override
        public void c(boolean isReset) {
            // Resources are released only for a non-reset end, and before the loading indicator is
            // told.
            if (!isReset) {
                BookPageView.this.releaseResources();
            }
            BookPageView.this.loadingIndicator.endUpdate(isReset);
        }

        @Override
        public void d(boolean isStart) {
            BookPageView.this.loadingIndicator.beginUpdate(isStart);
        }
    }

    static class ItemLoader {
        private final ContentLoader loader;

        ItemLoader(FileProvider paramFileProvider, NavLink[] navLinks, ContentCache paramContentCache) {
            this.loader = new ContentLoader(paramFileProvider, navLinks, paramContentCache);
        }

        public static void acceptFirstItem(ResultConsumer paramResultConsumer, ContentLoader.PageInfo[] paramArrayOfID) {
            acceptFirstItemId(paramResultConsumer, paramArrayOfID);
        }

        private static void acceptFirstItemId(ResultConsumer paramResultConsumer, ContentLoader.PageInfo[] paramArrayOfID2) {
            // A null array yields null. A non-null array must hold at least one item, and only the
            // first id is used.
            paramResultConsumer.accept(paramArrayOfID2 != null ? paramArrayOfID2[0].id : null);
        }

        void closeSearch() {
            this.loader.close();
        }

        void loadItem(ContentLoader.RequestType paramRequestType, String id, ResultConsumer paramResultConsumer) {
            ContentLoader.RequestParam[] arrayOfRequestParam = new ContentLoader.RequestParam[1];
            // The request carries a single parameter under the key "id". clearSearchHighlight
            // clears the same key.
            arrayOfRequestParam[0] = new ContentLoader.RequestParam("id", id);
            this.loader.request(paramRequestType, arrayOfRequestParam, false, new ImageCallback(paramResultConsumer));
        }

        void clearSearchHighlight() {
            this.loader.clearHighlight("id");
        }
    }

    private static class BooleanCallbackAdapter
            implements jp.welvimex.android.mars.core.A_2 {
        final ResultConsumer callback;

        BooleanCallbackAdapter(ResultConsumer callback) {
            this.callback = callback;
        }

        @Override
        public void a(boolean paramBoolean) {
            // Boxes the result so the generic callback helper can take it.
            BookPageView.invokeCallback(this.callback, Boolean.valueOf(paramBoolean));
        }
    }
}
