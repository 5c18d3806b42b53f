package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.SurfaceView;

import java.util.List;

import geometry.QuadShape;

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
     * The margins around the pages, as parts of the engine's page margin, and the gap between
     * pages in pixels.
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
}
