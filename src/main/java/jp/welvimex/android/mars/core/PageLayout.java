/*
 * Lays out three page rectangles held by the viewer at indexes 0, 1 and 2. Index 1 is the page in
 * view, and 0 and 2 are placed beside it; the layout then moves them as the user drags, flings or
 * zooms. relayout sizes index 1 from its alignment and the view size, then places both side pages
 * relative to it. layoutIfNeeded repeats that after setViewSize marks the layout dirty; otherwise
 * it only places side pages whose width is still zero. moveBy shifts the pages and switches the
 * viewer to a neighbour once an edge crosses the middle of the view; the Scroller feeds the same
 * path through fling, drawPageShadow and computeScroll. When the disabled flag is set, every axis
 * test uses y instead of x, and right-to-left reading flips which side pages go on in that
 * vertical case.
 */
package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;

import image.pipeline.Size;
import page.PagePosition;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

class PageLayout {

	/**
	 * Holds the page rects, scales and sizes; every position here is read from or written to it by
	 * page index, so the getters only mean something after a layout pass.
	 */
	private final ViewerCore viewer;
	/**
	 * Supplies the page spacing and the margin factors used when placing side pages, snapping and
	 * building regions.
	 */
	private final PageSurfaceView.ContentViewStyle callback;
	/**
	 * Animates flings and programmatic scrolls; computeScroll turns its position changes into
	 * moveBy calls.
	 */
	private final Scroller scroller;

	/**
	 * Set by setViewSize and cleared only at the end of a relayout that gets past the readiness
	 * check, so a resize while blank or loading keeps forcing full relayouts.
	 */
	private boolean dirty;
	private int viewWidth;
	private int viewHeight;
	private Lifecycle viewListener;

	/**
	 * When true, all scrolling, overscroll and page-switch tests work on the y axis instead of x.
	 */
	private boolean disabled = false;
	private boolean zoomable = false;
	private PageSurfaceView.PageTransitionAnimation pageTurnMode = PageSurfaceView.PageTransitionAnimation.SLIDE;
	private AlignMode alignment = AlignMode.CENTER;
	/**
	 * Null until setOrientation is called; the == comparisons in resolveAlignment and
	 * isSpreadAllowed then simply fail.
	 */
	private Orientation orientation;
	private boolean dualPage = false;

	PageLayout(Context context, ViewerCore viewer, PageSurfaceView.ContentViewStyle callback) {

		this.viewer = viewer;
		this.callback = callback;
		this.scroller = new Scroller(
				context, new AccelerateDecelerateInterpolator());

		// Zeroing the three rects makes their widths read 0, which layoutIfNeeded and moveBy treat
		// as "not placed yet".
		initialize();
	}

	void setDualPage(boolean dualPage) {

		this.dualPage = dualPage;
	}

	boolean isSlideMode() {

		return resolvePageTurnMode() == PageSurfaceView.PageTransitionAnimation.SLIDE;
	}

	/**
	 * Blank and loading states have no page sizes to work with, so the scale, layout and region
	 * code all bail out on this.
	 */
	private boolean isNotReady() {

		if (viewer.getState() == PageState.BLANK) {

			return true;
		}

		if (viewer.getState() ==
				PageState.LOADING) {

			return true;
		}

		return false;
	}

	/**
	 * Derives the current zoom from how far page 1's rect has grown past its fitted size, taking
	 * the larger of the width and height ratios; a rect 2000 wide over a fitted width of 1000
	 * gives 2.0.
	 */
	float getScale() {

		if (isNotReady()) {

			return 1.0f;
		}

		final AlignMode mode = getSecondAlignment();
		final Size size = computeSecondSize(getSecondRatio());

		return Math.max((float) getSecondMargin() / fitWidth(mode, size),
				(float) getSecondGap() / fitHeight(mode, size));
	}

	private float getFirstRatio() {

		return viewer.getPageScale(0);
	}

	private float getSecondRatio() {

		return viewer.getPageScale(1);
	}

	private AlignMode getSecondAlignment() {

		final Size size = computeSecondSize(1.0f);

		return resolveAlignment(1, size);
	}

	private Size computeSecondSize(float factor) {

		return viewer.getSizeByScaling(1,
				factor, viewWidth, viewHeight);
	}

	/**
	 * The "gap" and "margin" helpers return the height and width of a page's current rect, not any
	 * spacing.
	 */
	private int getSecondGap() {

		return viewer.getPageHeight(1);
	}

	private int getSecondMargin() {

		return viewer.getPageWidth(1);
	}

	private int getSecondLeft() {

		return viewer.getPageLeft(1);
	}

	private int getSecondTop() {

		return viewer.getPageTop(1);
	}

	private float getThirdRatio() {

		return viewer.getPageScale(2);
	}

	private AlignMode getThirdAlignment() {

		final Size size = computeThirdSize(1.0f);

		return resolveAlignment(2, size);
	}

	private Size computeThirdSize(float factor) {

		return viewer.getSizeByScaling(2,
				factor, viewWidth, viewHeight);
	}

	private int getThirdMargin() {

		return viewer.getPageWidth(2);
	}

	private AlignMode getFirstAlignment() {

		final Size size = computeFirstSize(1.0f);

		return resolveAlignment(0, size);
	}

	private Size computeFirstSize(float factor) {

		return viewer.getSizeByScaling(0,
				factor, viewWidth, viewHeight);
	}

	private int getFirstMargin() {

		return viewer.getPageWidth(0);
	}

	/**
	 * Never smaller than the view, so a page narrower than the view still scrolls as if it filled
	 * it.
	 */
	int getContentHeight() {

		return Math.max(getSecondGap(), viewHeight);
	}

	int getContentWidth() {

		return Math.max(getSecondMargin(), viewWidth);
	}

	/**
	 * When the scaled page is smaller than the view, returns half the leftover space on each axis
	 * so it can be drawn centered; a view 1000 wide and a scaled width of 800 give dx 100.
	 */
	PointF getCenterOffset() {

		final float scale = getScale();
		final AlignMode mode = getSecondAlignment();
		final Size size = computeSecondSize(1.0f);
		final int width = (int) (scale * fitWidth(mode, size));
		final int height = (int) (scale * fitHeight(mode, size));

		float dx = 0.0f;
		float dy = 0.0f;

		// 左右の余白計算
		if (width < viewWidth) {

			dx = (viewWidth - width) / 2.0f;
		}

		// 上下の余白計算
		if (height < viewHeight) {

			dy = (viewHeight - height) / 2.0f;
		}

		return new PointF(dx, dy);
	}

	/**
	 * Removes the centering offset and then the scroll position, which is negative when content
	 * has moved left, so subtracting it adds the scrolled distance; the PointF from
	 * getCenterOffset is reused for the result.
	 */
	PointF getContentPoint(float x, float y) {

		final PointF offset = getCenterOffset();

		offset.set((x - offset.x) - getCenteredX(), (y - offset.y) - getCenteredY());

		return offset;
	}

	/**
	 * Zero or negative: the scroll range on x runs from this value up to 0.
	 */
	int getAvailableWidth() {

		return viewWidth - getContentWidth();
	}

	int getAvailableHeight() {

		return viewHeight - getContentHeight();
	}

	/**
	 * Grows page 1's rect from its current top-left corner by the given scale over its fitted
	 * size, then re-places both side pages so they stay next to the enlarged page.
	 */
	void applyZoom(float scale) {

		final AlignMode mode = getSecondAlignment();
		final Size size = computeSecondSize(getSecondRatio() * scale);

		final int left = getSecondLeft();
		final int top = getSecondTop();
		final int right = (int) (left + scale * fitWidth(mode, size));
		final int bottom = (int) (top + scale * fitHeight(mode, size));

		viewer.setPageRect(1, left, top, right, bottom);

		layoutSides();
	}

	/**
	 * Side pages are positioned from page 1's rect, so page 1 must be placed first, and listeners
	 * are told only after both steps are done.
	 */
	void relayout() {

		// 状態を満たしていない場合は何もしない
		if (isNotReady()) {

			return;
		}

		// 中央ページを配置
		layoutSecond();

		// サイドレイアウトを再配置
		layoutSides();

		// View変更の通知
		notifyLayoutChanged();

		dirty = false;
	}

	private void initialize() {

		viewer.setPageRect(
				0, 0, 0, 0, 0);

		viewer.setPageRect(
				1, 0, 0, 0, 0);

		viewer.setPageRect(
				2, 0, 0, 0, 0);

		notifyLayoutChanged();
	}

	void notifyLayoutChanged() {

		viewer.syncLayouts();
		viewer.requestRender();

		if (viewListener == null) {

			return;
		}

		viewListener.update();
	}

	/**
	 * Needed after setViewSize, because that only stores the size and marks the layout dirty.
	 */
	void layoutIfNeeded() {

		if (dirty) {

			relayout();

			return;
		}

		// 未配置の前後ページのみ配置
		boolean changed = false;

		// A zero width means the rect is still the zeroed one from construction.
		if (getFirstMargin() == 0) {

			layoutFirst();
			changed = true;
		}

		if (getThirdMargin() == 0) {

			layoutThird();
			changed = true;
		}

		if (changed) {

			notifyLayoutChanged();
		}
	}

	/**
	 * Pages are offset by the negated delta, so a positive dx moves content left and brings in the
	 * page placed after page 1.
	 */
	void moveBy(int dx, int dy) {

		// 位置の変化なし
		if (dx == 0 && dy == 0) {

			return;
		}

		// 1番目のページを配置
		if (isSpreadAllowed2(dx, dy)) {

			layoutFirst();
		}

		// 3番目のページを配置
		if (canDragForward2(dx, dy)) {

			layoutThird();
		}

		if (!isDisabled()) {

			// The switch is decided before the offset below, so the tests compare the current
			// position with the one this delta would produce.
			if (dx > 0) {

				if (isOutsideOffsetRange(dx, dy)) {

					viewer.switchToThirdPage();

					notifyListenerStart();
				}

			} else if (dx < 0) {

				if (isOutsideCenteredRange(dx, dy)) {

					viewer.switchToFirstPage();

					notifyListenerEnd();
				}
			}

		} else {

			// In the vertical case, right-to-left swaps which direction of dy leads to the
			// previous page.
			if (viewer.isRightToLeft() ? dy > 0 : dy < 0) {

				if (isOutsideCenteredRange(dx, dy)) {

					viewer.switchToFirstPage();

					notifyListenerEnd();
				}

			} else if (viewer.isRightToLeft() ? dy < 0 : dy > 0) {

				if (isOutsideOffsetRange(dx, dy)) {

					viewer.switchToThirdPage();

					notifyListenerStart();
				}
			}
		}

		viewer.offsetPage(1, -dx, -dy);

		// Side pages follow only in slide mode, only along the active axis and only once placed;
		// in other modes they stay where layoutFirst and layoutThird put them.
		if (isSlideMode()) {

			dx = isDisabled() ? 0 : dx;
			dy = isDisabled() ? dy : 0;

			if (getFirstMargin() != 0) {

				viewer.offsetPage(0, -dx, -dy);
			}

			if (getThirdMargin() != 0) {

				viewer.offsetPage(2, -dx, -dy);
			}
		}
	}

	/**
	 * True when the move would pull page 1's trailing edge inside the view; with a view of 1000,
	 * centered x -100 and content 1000, a dx of 50 gives 850 < 1000, so the third page is laid
	 * out.
	 */
	private boolean canDragForward2(int dx, int dy) {

		if (hasForwardOverflow()) {

			return false;
		}

		if (!isDisabled()) {

			return getCenteredX() - dx + getContentWidth() < viewWidth;
		}

		final int y = getCenteredY() - dy;

		if (!viewer.isRightToLeft()) {

			return y + getContentHeight() < viewHeight;
		}

		return y > 0;
	}

	/**
	 * True when the move would bring page 1's leading edge past 0; in vertical right-to-left mode
	 * the test moves to the bottom edge.
	 */
	private boolean isSpreadAllowed2(int dx, int dy) {

		if (hasBackwardOverflow()) {

			return false;
		}

		if (!isDisabled()) {

			return getCenteredX() - dx > 0;
		}

		final int y = getCenteredY() - dy;

		if (!viewer.isRightToLeft()) {

			return y > 0;
		}

		return y + getContentHeight() < viewHeight;
	}

	/**
	 * Spreads only count in dual-page landscape layout; otherwise resolveAlignment falls back to
	 * the configured alignment.
	 */
	private boolean isSpreadAllowed(int index) {

		if (dualPage && orientation == Orientation.LANDSCAPE) {

			return viewer.isPageInSpread(index);
		}

		return false;
	}

	/**
	 * Reads the sign of the overscroll on the active axis; in vertical right-to-left mode positive
	 * and negative swap meaning, here and in hasForwardOverflow.
	 */
	private boolean hasBackwardOverflow() {

		final int c = getOverscroll();

		if (!isDisabled()) {

			return c > 0;
		}

		if (!viewer.isRightToLeft()) {

			return c > 0;
		}

		return c < 0;
	}

	private boolean hasForwardOverflow() {

		final int c = getOverscroll();

		if (!isDisabled()) {

			return c < 0;
		}

		if (!viewer.isRightToLeft()) {

			return c < 0;
		}

		return c > 0;
	}

	/**
	 * True when the trailing edge plus half the spacing is at or past the middle of the view now
	 * but falls before it after the move: with view 1000, spacing 20, x -480 and content 1000 it
	 * is 530 now and 490 after a dx of 40, so the next page takes over.
	 */
	private boolean isOutsideOffsetRange(int dx, int dy) {

		final int padding2 = callback.getPageSpacing() / 2;

		if (!isDisabled()) {

			final int w = viewWidth / 2;
			final int offsetX = getCenteredX();
			final int x = offsetX - dx;
			final int contentWidth = getContentWidth();

			return offsetX + contentWidth + padding2 >= w &&
					x + contentWidth + padding2 < w;
		}

		final int h = viewHeight / 2;
		final int offsetY = getCenteredY();
		final int y = offsetY - dy;
		final int contentHeight = getContentHeight();

		if (!viewer.isRightToLeft()) {

			return offsetY + contentHeight + padding2 >= h &&
					y + contentHeight + padding2 < h;
		}

		return offsetY - padding2 < h && y - padding2 >= h;
	}

	/**
	 * Mirror of isOutsideOffsetRange on the leading edge: it is before the middle now and at or
	 * past it after the move.
	 */
	private boolean isOutsideCenteredRange(int dx, int dy) {

		final int padding2 = callback.getPageSpacing() / 2;

		if (!isDisabled()) {

			final int w = viewWidth / 2;
			final int offsetX = getCenteredX();
			final int x = offsetX - dx;

			return offsetX - padding2 < w && x - padding2 >= w;
		}

		final int h = viewHeight / 2;
		final int offsetY = getCenteredY();
		final int y = offsetY - dy;
		final int contentHeight = getContentHeight();

		if (!viewer.isRightToLeft()) {

			return offsetY - padding2 < h && y - padding2 >= h;
		}

		return offsetY + contentHeight + padding2 >= h &&
				y + contentHeight + padding2 < h;
	}

	/**
	 * Refuses a fling while overscrolled on the active axis; a fling mostly across that axis is
	 * allowed, and one along it only if the position is not already at the bound it would move
	 * toward.
	 */
	boolean canFlingDirection(float vx, float vy) {

		if (!isSlideMode()) {

			return false;
		}

		final int x = getCenteredX();
		final int availableWidth = getAvailableWidth();
		final int y = getCenteredY();
		final int availableHeight = getAvailableHeight();

		// 表示範囲からはみ出している場合は不可
		if (!isDisabled()) {

			// Past this check the position lies within [available, 0], so the page covers the view
			// on this axis.
			if (x > 0 || x < availableWidth) {

				return false;
			}

		} else {

			if (y > 0 || y < availableHeight) {

				return false;
			}
		}

		if (!isAlongScrollAxis(vx, vy)) {

			return true;
		}

		if (!isDisabled()) {

			return vx > 0.0f ? x < 0 : x > availableWidth;
		}

		return vy > 0.0f ? y < 0 : y > availableHeight;
	}

	boolean isCurlMode() {

		return resolvePageTurnMode() == PageSurfaceView.PageTransitionAnimation.CURL;
	}

	boolean isFadeMode() {

		return resolvePageTurnMode() == PageSurfaceView.PageTransitionAnimation.FADE;
	}

	void setViewListener(Lifecycle listener) {

		this.viewListener = listener;
	}

	void setAlignment(AlignMode mode) {

		alignment = mode;
	}

	void setDisabled(boolean disabled) {

		this.disabled = disabled;
	}

	boolean isDisabled() {

		return disabled;
	}

	void setZoomable(boolean zoomable) {

		this.zoomable = zoomable;
	}

	/**
	 * Builds rect 0 in three passes: size and anchor it, push it across the scroll axis so its far
	 * edge is not short of the view's far edge, then set it along the axis before page 1 with the
	 * page spacing in slide mode, or flush to the view edge otherwise.
	 */
	private void layoutFirst() {

		if (isNotReady()) {

			return;
		}

		final float factor = getScale();

		final AlignMode mode = getFirstAlignment();
		final Size size = computeFirstSize(getFirstRatio() * factor);

		int width = fitWidth(mode, size);
		int height = fitHeight(mode, size);
		int left;
		int top;

		// When zoomed and zoomable, the neighbour is scaled to match page 1 and starts from page
		// 1's corner before being shifted aside.
		if (zoomable && factor > 1.0f) {

			width = (int) (factor * width);
			height = (int) (factor * height);

			left = getSecondLeft();
			top = getSecondTop();

		} else if (!isDisabled()) {

			left = getCenteredX();
			top = 0;

		} else {

			left = viewWidth - width;
			top = getCenteredY();
		}

		if (!isDisabled()) {

			top = Math.max(top, viewHeight - height);

		} else {

			left = Math.max(left, viewWidth - width);
		}

		if (!isDisabled()) {

			// With centered x 0, a width of 1000 and spacing 20, page 0 gets left -1020, leaving a
			// 20-pixel gap before page 1.
			left = (isSlideMode() ?
					left - width - callback.getPageSpacing() :
					viewWidth - width);

		} else {

			if (isSlideMode()) {

				top = (viewer.isRightToLeft() ?
						top + getSecondGap() + callback.getPageSpacing() :
						top - height - callback.getPageSpacing());

			} else {

				top = (viewer.isRightToLeft() ? 0 : viewHeight - height);
			}
		}

		final int right = left + width;
		final int bottom = top + height;

		viewer.setPageRect(0, left, top, right, bottom);
	}

	/**
	 * Places page 1 at unit scale at the top, flush left, or flush right when reading right to
	 * left, which discards any zoom or drag offset.
	 */
	private void layoutSecond() {

		final AlignMode mode = getSecondAlignment();
		final Size size = computeSecondSize(1.0f);

		final int width = fitWidth(mode, size);
		final int height = fitHeight(mode, size);
		final int left = viewer.isRightToLeft() ? viewWidth - width : 0;
		final int right = left + width;
		final int bottom = height;
		final int top = 0;

		viewer.setPageRect(1, left, top, right, bottom);

		if (viewListener != null) {

			viewListener.init();
		}
	}

	/**
	 * Mirror of layoutFirst: the page goes after page 1 with the spacing in slide mode, or at the
	 * view's start edge otherwise.
	 */
	private void layoutThird() {

		if (isNotReady()) {

			return;
		}

		final float factor = getScale();

		final AlignMode mode = getThirdAlignment();
		final Size size = computeThirdSize(getThirdRatio() * factor);

		int width = fitWidth(mode, size);
		int height = fitHeight(mode, size);
		int left;
		int top;

		if (zoomable && factor > 1.0f) {

			width = (int) (factor * width);
			height = (int) (factor * height);

			left = getSecondLeft();
			top = getSecondTop();

		} else if (!isDisabled()) {

			left = getCenteredX();
			top = 0;

		} else {

			left = 0;
			top = getCenteredY();
		}

		if (!isDisabled()) {

			top = Math.max(top, viewHeight - height);

		} else {

			left = Math.max(left, viewWidth - width);
		}

		if (!isDisabled()) {

			// With centered x 0, page 1 width 1000 and spacing 20, page 2 gets left 1020.
			left = (isSlideMode() ?
					left + getSecondMargin() + callback.getPageSpacing() :
					0);

		} else {

			if (isSlideMode()) {

				top = (viewer.isRightToLeft() ?
						top - callback.getPageSpacing() - height :
						top + getSecondGap() + callback.getPageSpacing());

			} else {

				top = (viewer.isRightToLeft() ? viewHeight - height : 0);
			}
		}

		final int right = left + width;
		final int bottom = top + height;

		viewer.setPageRect(2, left, top, right, bottom);
	}

	private void notifyListenerStart() {

		if (viewListener == null) {

			return;
		}

		viewListener.update();
	}

	private void notifyListenerEnd() {

		if (viewListener == null) {

			return;
		}

		viewListener.draw();
	}

	/**
	 * Chooses how a page is fitted from its viewer state and offset codes, the spread setting and
	 * two aspect tests. a0 holds when the page is narrower for its height than the view, and a1
	 * when it is shorter for its width; a 500x1000 page in a 1000x1600 view gives 0.5 < 0.625, so
	 * a0 is true.
	 */
	private AlignMode resolveAlignment(int index, Size size) {

		final int state = viewer.getPageState(index);
		final int offset = viewer.getPageOffset(index);

		final boolean a0 = ((float) size.width / size.height)
				< ((float) viewWidth / viewHeight);
		final boolean a1 = ((float) size.height / size.width)
				< ((float) viewHeight / viewWidth);

		if (offset == 1) {

			if (!isSpreadAllowed(index)) {

				return alignment;
			}

			return AlignMode.WIDTH;
		}

		if (orientation == Orientation.PORTRAIT &&
				state == 2) {

			return alignment;
		}

		if (orientation == Orientation.LANDSCAPE &&
				state == 3) {

			if (!isSpreadAllowed(index)) {

				return alignment;
			}

			return AlignMode.WIDTH;
		}

		if (offset == 2) {

			if (a0) {

				if (!isSpreadAllowed(index)) {

					return alignment;
				}

				return AlignMode.WIDTH;
			}

			return AlignMode.HEIGHT;

		} else if (offset == 3) {

			return AlignMode.WIDTH;

		} else if (offset == 4) {

			if (a0) {

				return AlignMode.WIDTH;
			}

			if (a1) {

				return AlignMode.HEIGHT;
			}

			return AlignMode.CENTER;
		}

		return AlignMode.CENTER;
	}

	/**
	 * For WIDTH the page is scaled to the view width but never left shorter than the view; a
	 * 500x1000 page in a view 1000 wide gives 2000. All other modes give the view height.
	 */
	private int fitHeight(AlignMode mode, Size size) {

		if (mode == AlignMode.HEIGHT) {

			return viewHeight;
		}

		if (mode == AlignMode.WIDTH) {

			final float factor = viewWidth / (float) size.width;

			return (int) Math.max(factor * size.height, viewHeight);
		}

		return viewHeight;
	}

	/**
	 * For HEIGHT a 500x1000 page in a view 1600 high scales to 800 wide, which is raised to a view
	 * width of 1000.
	 */
	private int fitWidth(AlignMode mode, Size size) {

		if (mode == AlignMode.WIDTH) {

			return viewWidth;
		}

		if (mode == AlignMode.HEIGHT) {

			final float factor = viewHeight / (float) size.height;

			return (int) Math.max(factor * size.width, viewWidth);
		}

		return viewWidth;
	}

	void layoutSides() {

		layoutFirst();
		layoutThird();
	}

	PageSurfaceView.PageTransitionAnimation getPageTurnMode() {

		return pageTurnMode;
	}

	int getOverscroll() {

		if (!isDisabled()) {

			return getOverscrollX();
		}

		return getOverscrollY();
	}

	/**
	 * Scroll position of page 1 on x, minus the centering gap when the page is narrower than the
	 * view: width 800 in a 1000 view gives padding 100, so a rect at left 100 reads 0. Returns 0
	 * before page 1 has a width.
	 */
	int getCenteredX() {

		final int width = getSecondMargin();

		if (width == 0) {

			return 0;
		}

		final int padding = (Math.max(width, viewWidth) - width) / 2;

		return getSecondLeft() - padding;
	}

	/**
	 * Positive by how far content is dragged past its start, negative by the excess past its end,
	 * and 0 within [available, 0].
	 */
	int getOverscrollX() {

		final int x = getCenteredX();

		if (x > 0) {

			return x;
		}

		final int min = getAvailableWidth();

		if (x < min) {

			return x - min;
		}

		return 0;
	}

	int getCenteredY() {

		final int height = getSecondGap();

		if (height == 0) {

			return 0;
		}

		final int padding = (Math.max(height, viewHeight) - height) / 2;

		return getSecondTop() - padding;
	}

	int getOverscrollY() {

		final int y = getCenteredY();

		if (y > 0) {

			return y;
		}

		final int min = getAvailableHeight();

		if (y < min) {

			return y - min;
		}

		return 0;
	}

	int getViewHeight() {

		return viewHeight;
	}

	int getViewWidth() {

		return viewWidth;
	}

	void abortScroll() {

		scroller.abortAnimation();
	}

	boolean isScrollFinished() {

		return scroller.isFinished();
	}

	/**
	 * Trims a drag so the position stays in [available, 0]: returning x lands exactly on 0, and x
	 * - min lands on the end. With x -50 and dx -100 the move would reach 50, so -50 is returned.
	 */
	float clampDeltaX(float dx) {

		final int x = getCenteredX();
		final float moved = x - dx;

		if (moved > 0.0f) {

			return x;
		}

		final int min = getAvailableWidth();

		if (moved < min) {

			return x - min;
		}

		return dx;
	}

	boolean isWiderThanView() {

		return fitWidth(getSecondAlignment(), computeSecondSize(1.0f)) > viewWidth;
	}

	float clampDeltaY(float dy) {

		final int y = getCenteredY();
		final float moved = y - dy;

		if (moved > 0.0f) {

			return y;
		}

		final int min = getAvailableHeight();

		if (moved < min) {

			return y - min;
		}

		return dy;
	}

	/**
	 * Ties count as across the axis, so an exactly diagonal movement returns false.
	 */
	boolean isAlongScrollAxis(float dx, float dy) {

		final float absX = Math.abs(dx);
		final float absY = Math.abs(dy);

		if (!isDisabled()) {

			return absX > absY;
		}

		return absX < absY;
	}

	/**
	 * Only clamps a drag toward an edge with no page to turn to; where a neighbour exists the drag
	 * passes through so the page can be pulled across.
	 */
	float limitDeltaX(float dx) {

		if (dx < 0.0f && !canPageLeft()) {

			final float x = getCenteredX();

			if (x - dx > 0.0f) {

				return x;
			}

			return dx;
		}

		if (dx > 0.0f && !canPageRight()) {

			final int x = getCenteredX();
			final int min = getAvailableWidth();

			if (x - dx < min) {

				return x - min;
			}
		}

		return dx;
	}

	float limitDeltaY(float dy) {

		if (dy < 0.0f && !canPageUp()) {

			final float y = getCenteredY();

			if (y - dy > 0.0f) {

				return y;
			}

			return dy;
		}

		if (dy > 0.0f && !canPageDown()) {

			final int y = getCenteredY();
			final int min = getAvailableHeight();

			if (y - dy < min) {

				return y - min;
			}
		}

		return dy;
	}

	float snapX(float x) {

		return snapXTowards(x, x);
	}

	/**
	 * Keeps x inside page 1's area less the scaled margins. For a double page an outer bound
	 * applies only when a neighbour exists on that side. Without one, x stays on the half away
	 * from the missing side, and a point between the two inner edges snaps to the half on anchor's
	 * side of the centre.
	 */
	float snapXTowards(float x, float anchor) {

		final boolean doublePage = viewer.isDoublePage(1);
		final boolean rightToLeft = viewer.isRightToLeft();
		final boolean hasPrevious = viewer.getPreviousIndex() >= 0;
		final boolean hasNext = viewer.getNextIndex() >= 0;

		// 読み方向に応じた左右の隣接ページの有無
		final boolean hasLeft = rightToLeft ? hasNext : hasPrevious;
		final boolean hasRight = rightToLeft ? hasPrevious : hasNext;

		final int centeredX = getCenteredX();
		// A page margin of 10 at zoom 2 gives 20, and a left factor of 1 adds another 20, so the
		// left edge sits 40 past centered x.
		final float margin = viewer.getPageMargin() * getScale();
		final float leftMargin = callback.getLeftMargin() * margin;
		final float offsetX = centeredX;
		final float leftEdge = leftMargin + offsetX + margin;

		if (x < leftEdge && (!doublePage || hasLeft)) {

			return leftEdge;
		}

		final int contentWidth = getContentWidth();
		final float rightMargin = callback.getRightMargin() * margin;
		final float width = contentWidth;
		final float rightEdge = width - rightMargin + offsetX - margin;

		if (x > rightEdge && (!doublePage || hasRight)) {

			return rightEdge;
		}

		if (!doublePage) {

			return x;
		}

		// 見開きの中央付近では左右どちらかの半分に寄せる
		final float half = width / 2.0f;
		final float center = half + offsetX;
		final float leftOfCenter = half - rightMargin + offsetX - margin;
		final float rightOfCenter = half + leftMargin + offsetX + margin;

		if (!hasLeft && x < rightOfCenter) {

			return rightOfCenter;
		}

		if (!hasRight && x > leftOfCenter) {

			return leftOfCenter;
		}

		if (x > leftOfCenter && x < rightOfCenter) {

			return anchor < center ? leftOfCenter : rightOfCenter;
		}

		return x;
	}

	/**
	 * Same bounding as snapXTowards on the y axis, without the double-page handling.
	 */
	float clampY(float y) {

		final int centeredY = getCenteredY();
		final float margin = viewer.getPageMargin() * getScale();
		final float topMargin = callback.getTopMargin() * margin;
		final float offsetY = centeredY;
		final float topEdge = topMargin + offsetY + margin;

		if (y < topEdge) {

			return topEdge;
		}

		return Math.min(y, getContentHeight() - callback.getBottomMargin() * margin + offsetY - margin);
	}

	boolean isTallerThanView() {

		return fitHeight(getSecondAlignment(), computeSecondSize(1.0f)) > viewHeight;
	}

	/**
	 * The page-turn checks answer only for the active axis; in the vertical case right-to-left
	 * swaps which of the leading and trailing pages lies below.
	 */
	boolean canPageDown() {

		if (!isDisabled()) {

			return false;
		}

		if (!viewer.isRightToLeft()) {

			return viewer.hasTrailingPage();
		}

		return viewer.hasLeadingPage();
	}

	boolean canPageLeft() {

		if (isDisabled()) {

			return false;
		}

		return viewer.hasLeadingPage();
	}

	boolean canPageRight() {

		if (isDisabled()) {

			return false;
		}

		return viewer.hasTrailingPage();
	}

	boolean isDirty() {

		return dirty;
	}

	boolean canPageUp() {

		if (!isDisabled()) {

			return false;
		}

		if (!viewer.isRightToLeft()) {

			return viewer.hasLeadingPage();
		}

		return viewer.hasTrailingPage();
	}

	/**
	 * The configured mode applies only at unit scale, with content exactly filling the view on
	 * both axes and no overscroll; any other case falls back to slide.
	 */
	PageSurfaceView.PageTransitionAnimation resolvePageTurnMode() {

		// 縦スクロール時はカールを使わない
		if (isDisabled() && pageTurnMode == PageSurfaceView.PageTransitionAnimation.CURL) {

			return PageSurfaceView.PageTransitionAnimation.SLIDE;
		}

		// 拡大中や表示範囲外にある間はスライドに固定
		if (isNotReady()) {

			return PageSurfaceView.PageTransitionAnimation.SLIDE;
		}

		if (getScale() != 1.0f) {

			return PageSurfaceView.PageTransitionAnimation.SLIDE;
		}

		if (getAvailableWidth() < 0) {

			return PageSurfaceView.PageTransitionAnimation.SLIDE;
		}

		if (getAvailableHeight() < 0) {

			return PageSurfaceView.PageTransitionAnimation.SLIDE;
		}

		if (getOverscroll() != 0) {

			return PageSurfaceView.PageTransitionAnimation.SLIDE;
		}

		return pageTurnMode;
	}

	/**
	 * Reads the position before advancing, so the step is the change between the old and new
	 * scroller positions. Returns false once the animation is over, which gives callers a loop
	 * condition.
	 */
	boolean computeScroll() {

		final int x = scroller.getCurrX();
		final int y = scroller.getCurrY();

		if (!scroller.computeScrollOffset()) {

			return false;
		}

		// moveBy negates its delta, so passing old minus new shifts the pages by new minus old and
		// keeps the centered position in step with the scroller.
		moveBy(x - scroller.getCurrX(), y - scroller.getCurrY());

		notifyLayoutChanged();

		return true;
	}

	void setViewSize(int width, int height) {

		this.viewWidth = width;
		this.viewHeight = height;

		dirty = true;
	}

	/**
	 * Starts from the current centered position with bounds [available, 0] on each axis, so the
	 * fling stops at the content edges rather than carrying into a neighbour.
	 */
	void fling(float vx, float vy) {

		scroller.fling(getCenteredX(), getCenteredY(), (int) vx, (int) vy,
				getAvailableWidth(), 0, getAvailableHeight(), 0);
	}

	/**
	 * A scroll is accepted along the active axis if the content can still move that way or a page
	 * lies beyond that edge; zero deltas and non-slide modes are refused.
	 */
	boolean canScrollBy(float dx, float dy) {

		if (!isSlideMode()) {

			return false;
		}

		if (!isDisabled()) {

			final int x = getCenteredX();

			if (dx > 0.0f) {

				if (x < 0) {

					return true;
				}

				if (canPageLeft()) {

					return true;
				}
			}

			if (!(dx < 0.0f)) {

				return false;
			}

			if (x > getAvailableWidth()) {

				return true;
			}

			return canPageRight();
		}

		final int y = getCenteredY();

		if (dy > 0.0f) {

			if (y < 0) {

				return true;
			}

			if (canPageUp()) {

				return true;
			}
		}

		if (!(dy < 0.0f)) {

			return false;
		}

		if (y > getAvailableHeight()) {

			return true;
		}

		return canPageDown();
	}

	void setPageTurnMode(PageSurfaceView.PageTransitionAnimation mode) {

		pageTurnMode = mode;
	}

	/**
	 * Returns up to two entries, each pairing a viewer value with the region for a page position;
	 * positions whose region is null are left out.
	 */
	List getPageRegions() {

		final List result = new ArrayList();
		final RectF rect0 = computeRegion(
				viewer.getPageTurnRegionPlaceholder());

		if (rect0 != null) {

			result.add(new PageSurfaceView.PageStatus(
					viewer.getStatus(), viewWidth, viewHeight, rect0));
		}

		final RectF rect1 = computeRegion(
				viewer.getBindingMode());

		if (rect1 != null) {

			result.add(new PageSurfaceView.PageStatus(
					viewer.getZoomMode(), viewWidth, viewHeight, rect1));
		}

		return result;
	}

	/**
	 * Builds a rectangle on page 1 for a position: ordinal 2 covers the whole page, 1 the left
	 * half and 3 the right half, while 0 yields null and any other ordinal throws.
	 */
	private RectF computeRegion(PagePosition position) {

		if (isNotReady()) {

			return null;
		}

		final Rect bounds = viewer.getPageRect(1);
		final Size base = computeSecondSize(
				getScale() * getSecondRatio());

		final float margin = getSecondMargin();
		final float gap = getSecondGap();
		final AlignMode mode = getSecondAlignment();

		final float paddingX;
		final float paddingY;

		// In CENTER alignment the page image can be smaller than its rect, so half the difference
		// is trimmed from each side; a rect 1000 wide around an 800-wide image trims 100 each
		// side. Other alignments use the rect as is.
		if (mode != AlignMode.CENTER) {

			paddingX = 0;
			paddingY = 0;

		} else {

			paddingX = (base.width < margin) ? (margin - base.width) / 2.0f : 0.0f;
			paddingY = (base.height < gap) ? (gap - base.height) / 2.0f : 0.0f;
		}

		final float left;
		final float top;
		final float right;
		final int bottom;

		switch (position.ordinal()) {
		case 2:
			left = bounds.left + paddingX;
			top = bounds.top + paddingY;
			right = bounds.right - paddingX;
			bottom = bounds.bottom;
			break;
		case 1:
			left = bounds.left + paddingX;
			top = bounds.top + paddingY;
			right = bounds.centerX();
			bottom = bounds.bottom;
			break;
		case 3:
			left = bounds.centerX();
			top = bounds.top + paddingY;
			right = bounds.right - paddingX;
			bottom = bounds.bottom;
			break;
		case 0:
			return null;
		default:
			throw new IllegalArgumentException();
		}

		final float adjustedBottom = bottom - paddingY;

		// Null when the region lies wholly outside the view on either axis.
		if (!(left < viewWidth) || !(top < viewHeight) ||
				!(right > 0.0f) || !(adjustedBottom > 0.0f)) {

			return null;
		}

		return new RectF(left, top, right, adjustedBottom);
	}

	void setOrientation(Orientation orientation) {

		this.orientation = orientation;
	}

	/**
	 * Starts a scroller animation from the current centered position to (vx, vy) lasting m
	 * milliseconds; computeScroll then applies it one step at a time through moveBy.
	 */
	void drawPageShadow(int vx, int vy, int m) {

		final int centerX = getCenteredX();
		final int centerY = getCenteredY();
		final int dx = vx - centerX;
		final int dy = vy - centerY;

		scroller.startScroll(centerX, centerY, dx, dy, m);
	}
}
