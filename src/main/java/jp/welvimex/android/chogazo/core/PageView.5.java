package jp.welvimex.android.chogazo.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import image.pipeline.Size;
import java.util.List;
import render.Painter;
import render.RenderSurface;
import util001.framework.init.AppStrings;

public class PageView extends RenderSurface {
  private PageLayout currentPage;
  private ManipulationListener manipulationListener;
  private DrawingAreaListener drawingAreaListener;
  private DrawListener drawListener;
  private Size pageSize;
  private final HighlightHandler fitDispatcher;

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private boolean flinging;
  private int continuousScrollPrevSheetCacheExtent = 1000;
  private int pageGap = 50;
  private int animationDuration = 250;

  private static class HighlightArea {
    private final PageStatus page;
    /**
     * Surface coordinates, as computed in onTouch.
     */
    private final RectF bounds;

    HighlightArea(PageStatus page, RectF bounds) {
      this.page = page;
      this.bounds = bounds;
    }
  }

  /** Tracks touches and reports zoom and scroll changes of the displayed pages. */
  class ScrollStateTracker {
    private List<PageStatus> lastLinks;
    private float lastScale;
    private boolean scrolling;

    private ScrollStateTracker() {
      reset();
    }

    private void reset() {
      lastLinks = null;
      // Zero makes the first notification with any non-zero scale report a zoom.
      lastScale = 0.0f;
    }

    /** Notifies the listener when the scale or the displayed pages have changed. */
    private void notifyLinksChanged() {
      PageLayout page = currentPage;
      ManipulationListener l = manipulationListener;
      if (page == null) {
        return;
      }
      if (l == null) {
        return;
      }

      List<PageStatus> links = page.getItemViews();
      float scale = page.getCurrentSheetSize();

      // A scale change wins over a page change. When both change in one call, only onZoomed is
      // sent.
      if (scale != lastScale) {
        l.onZoomed(links);
      } else if (!isSamePageList(links, lastLinks)) {
        l.onScrolled(links);
      }

      lastLinks = links;
      lastScale = scale;
    }

    /** Resets the zoom when the current page is shown zoomed in. */
    private void recenterIfNeeded() {
      PageLayout pg = currentPage;
      if (pg == null) {
        return;
      }

      if (!pg.isVisibleAt(PageView.this.getCurrentPageIndex())) {
        return;
      }

      if (PageView.this.isZoomed()) {
        // Animates back to scale 1 around the surface center.
        PageView.this.animateScale(
            pageSize.width / 2f,
            pageSize.height / 2f,
            1f,
            false,
            true
        );
      }
    }

    void onScrollStart() {
      // Reports are held back while a finger is down or an animation runs. ACTION_UP or
      // ACTION_CANCEL triggers the deferred end handling.
      if (scrolling) {
        return;
      }
      if (isAnimating()) {
        return;
      }
      notifyLinksChanged();
    }

    void onScrollEnd() {
      if (scrolling) {
        return;
      }
      if (isAnimating()) {
        return;
      }
      // Recentering comes before notifying, so that a zoom reset has a chance to show up as
      // onZoomed.
      recenterIfNeeded();
      notifyLinksChanged();
    }

    void onTouchEvent(MotionEvent event) {
      int action = event.getAction();
      // ACTION_MOVE and other actions leave the scrolling flag unchanged.
      if (action == MotionEvent.ACTION_DOWN) {
        scrolling = true;
        return;
      }

      if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
        scrolling = false;
        onScrollEnd();
      }
    }

    void refreshState() {
      recenterIfNeeded();
      notifyLinksChanged();
    }
  }

  /** Reports on the main thread when the current page becomes ready or stops being ready. */
  class VisibilityNotifier {
    /**
     * Null means nothing has been reported yet, so the first update always posts, whether the page
     * is ready or not.
     */
    private Boolean lastVisible;

    private VisibilityNotifier() {}

    private void notifyVisibility(PageLayout page, boolean visible) {
      final DrawListener listener = drawListener;
      if (listener == null) {
        return;
      }

      // The page is captured when the task is posted. If the current page has changed by the time
      // it runs, the report is dropped. lastVisible has already been updated at that point.
      if (page != currentPage) {
        return;
      }

      if (visible) {
        listener.onStart();
      } else {
        listener.onDrawEnd();
      }
    }

    void update() {
      final PageLayout page = currentPage;
      final boolean visible = page != null && page.isLineReady();

      // Only a change of readiness is reported. Repeated updates in the same state post nothing.
      if (visible && lastVisible == Boolean.TRUE) {
        return;
      }
      if (!visible && lastVisible == Boolean.FALSE) {
        return;
      }

      lastVisible = visible;
      // Listener calls always happen on the main looper, even when update runs on another thread.
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          notifyVisibility(page, visible);
        }
      });
    }
  }

  /** Outlines the link area under the finger while it is pressed. */
  private class HighlightHandler {
    private HighlightArea highlight;
    private int color = Color.argb(128, 0xff, 0x99, 0);
    private final float density;

    HighlightHandler(Context context) {
      density = context.getResources().getDisplayMetrics().density;
    }

    void clearHighlight() {
      highlight = null;
      refresh();
    }

    void draw(Painter painter) {
      final HighlightArea area = highlight;
      if (area == null) {
        return;
      }

      if (pageSize == null) {
        return;
      }

      // A color of 0 (fully transparent) turns the outline off.
      if (color == 0) {
        return;
      }
      painter.setColor(color);
      // The stroke is 2 dp wide, multiplied by the zoom scale.
      painter.setStrokeWidth(density * 2f * getZoomScale());
      painter.drawRect(area.bounds, Painter.PaintStyle.STROKE);
    }

    int getColor() {
      return this.color;
    }

    void updateHighlight(List<PageStatus> pages) {
      final HighlightArea area = highlight;
      if (area == null) {
        return;
      }
      // The highlight survives page changes as long as its page is still displayed.
      if (containsPage(pages, area.page)) {
        return;
      }
      clearHighlight();
    }

    void onTouch(MotionEvent event) {
      final float x = event.getX();
      final float y = event.getY();

      final int action = event.getAction();
      if (action == MotionEvent.ACTION_DOWN) {
        final PageLayout page = currentPage;
        if (page == null) {
          return;
        }

        // A highlight is only started when the touch hits a map entry and lies inside a laid-out
        // part.
        final ImageMap.MapHit mapHit = page.hitTest(x, y);
        if (mapHit == null) {
          return;
        }

        final PageStatus area = page.findPartAt(x, y);
        if (area == null) {
          return;
        }

        final float scale = area.getScale();
        final RectF dst = area.getDrawingArea();
        final RectF rect = mapHit.getBounds();
        // The map hit is in page image coordinates. It is scaled and offset into surface
        // coordinates. For example, dst.left 100, rect.left 20 and scale 1.5 give left 130. A
        // width of 40 then gives right 190.
        final float left   = dst.left + rect.left * scale;
        final float top    = dst.top + rect.top * scale;
        final float right  = rect.width() * scale + left;
        final float bottom = rect.height() * scale + top;
        highlight = new HighlightArea(area, new RectF(left, top, right, bottom));
        refresh();
      } else if (action == MotionEvent.ACTION_UP) {
        clearHighlight();
      } else if (action == MotionEvent.ACTION_MOVE) {
        final HighlightArea area = highlight;
        // Moving the finger out of the outlined rectangle drops the highlight for the rest of the
        // gesture.
        if (area != null && !area.bounds.contains(x, y)) {
          clearHighlight();
        }
      } else if (action == MotionEvent.ACTION_CANCEL) {
        clearHighlight();
      }
    }

    void setColor(int c) {
      this.color = c;
    }
  }

  /** Snapshot of where a page is laid out on the surface. */
  public static class PageStatus {
    private final String key;
    private final int    pageIndex;
    private final int    errorImageIndex;
    private final Size   surfaceSize;
    private final Size   size;
    private final RectF  drawingArea;
    private final RectF  displayedArea;
    private final List   linkBoundingBoxes;
    private final boolean isBlankPage;

    PageStatus(
        String key,
        int pageIndex,
        int errorImageIndex,
        Size surfaceSize,
        Size size,
        RectF drawingArea,
        List boundingBoxes,
        boolean isBlankPage
    ) {
      this.key = key;
      this.pageIndex = pageIndex;
      this.errorImageIndex = errorImageIndex;
      this.surfaceSize = surfaceSize;
      this.size = size;
      this.drawingArea = drawingArea;
      this.displayedArea = clampArea(surfaceSize, drawingArea);
      this.linkBoundingBoxes = boundingBoxes;
      this.isBlankPage = isBlankPage;
    }

    /** Returns the part of the drawing area inside the surface, in percent of the drawing area. */
    private static RectF clampArea(Size surfaceSize, RectF drawingArea) {
      float w0 = drawingArea.width();
      float h0 = drawingArea.height();

      // left bound
      final float x0 = drawingArea.left;
      final float dl = x0 < 0.0f ? -x0 : 0.0f;

      // top bound
      final float y0 = drawingArea.top;
      final float dt = y0 < 0.0f ? -y0 : 0.0f;

      // right bound
      final float x1 = drawingArea.right;
      final int surfaceWidth = surfaceSize.width;
      // The right and bottom edges are measured from the drawing area's left and top, not from the
      // surface origin.
      final float dr = x1 > surfaceWidth ? w0 - (x1 - surfaceWidth) : w0;

      // bottom bound
      final float y1 = drawingArea.bottom;
      final int surfaceHeight = surfaceSize.height;
      final float db = y1 > surfaceHeight ? h0 - (y1 - surfaceHeight) : h0;

      // Each edge is a percentage of the drawing area's own size. For example, left -50 and right
      // 150 (width 200) on a surface 100 wide give dl 50 and dr 150, so the horizontal range is 25
      // to 75. A zero width or height gives NaN or infinity here, not an exception.
      return new RectF(
          dl / w0 * 100.0f,
          dt / h0 * 100.0f,
          dr / w0 * 100.0f,
          db / h0 * 100.0f
      );
    }

    public RectF getDisplayedArea() {
      return displayedArea;
    }

    public RectF getDrawingArea() {
      return drawingArea;
    }

    public String getKey() {
      return key;
    }

    public List getLinkBoundingBoxes() {
      return linkBoundingBoxes;
    }

    public int getPageIndex() {
      return pageIndex;
    }

    public float getScale() {
      // This is the ratio of displayed width to image width. For example, 600 / 1200 gives 0.5.
      return drawingArea.width() / size.width;
    }

    public Size getSize() {
      return size;
    }

    @Override
    public String toString() {
      return new StringBuilder()
          .append("PageStatus(")
          .append("key=").append(key).append(", ")
          .append("pageIndex=").append(pageIndex).append(", ")
          .append("errorImageIndex=").append(errorImageIndex).append(", ")
          .append("surfaceSize=").append(surfaceSize).append(", ")
          .append("size=").append(size).append(", ")
          .append("drawingArea=").append(drawingArea).append(", ")
          .append("displayedArea=").append(displayedArea).append(", ")
          .append("linkBoundingBoxes=").append(linkBoundingBoxes).append(", ")
          .append("isBlankPage=").append(isBlankPage)
          .append(AppStrings.TO_STRING_END)
          .toString();
    }
  }

  public static interface AccessScrollListener {
    void onAccessScroll(String key, boolean smooth, boolean adjustPadding);
  }

  /** Notified when the current page becomes ready or stops being ready. */
  public static interface DrawListener {
    void onStart();
    void onDrawEnd();
  }

  /** Notified when the displayed pages change. */
  public static interface DrawingAreaListener {
    void onPagesLoaded(List<PageStatus> pages);
  }

  public static interface ManipulationListener {
    void onZoomed(List<PageStatus> pages);
    void onScrolled(List<PageStatus> pages);
  }

  /** Page transition style. */
  public static enum TransitionAnimation {
    SLIDE,
    SCROLL,
    NONE;
  }

  /** How the parts of a page are loaded. */
  public static enum LoadMode {
    PER_PART,
    PER_LAYER,
    ALL_AT_ONCE;
  }

  /** Reports changes of the displayed pages to the highlight and the drawing area listener. */
  class LinkNotifier {
    private List<PageStatus> lastLinks;

    private LinkNotifier() {
      reset();
    }

    private void reset() {
      lastLinks = null;
    }

    void notifyListChanged() {
      PageLayout page = currentPage;
      if (page == null) {
        return;
      }

      List<PageStatus> links = page.getItemViews();
      List<PageStatus> previous = lastLinks;
      // The first call always reports, because no previous list exists yet.
      if (previous != null && isSamePageList(links, previous)) {
        return;
      }

      // The stale highlight is cleared before the listener sees the new pages.
      fitDispatcher.updateHighlight(links);
      final DrawingAreaListener listener = drawingAreaListener;
      if (listener != null) {
        listener.onPagesLoaded(links);
      }
      lastLinks = links;
    }
  }

  public static interface ZoomListener {
    void onPinchStart(float x);
    void onPinchScale(float f);
    void onZoomEnd(float f);
  }

  public static interface TapListener {
    void onDoubleTap(MotionEvent event);
    void onSingleTapConfirmed(MotionEvent event);
    void onLongPress(MotionEvent event);
  }

}
