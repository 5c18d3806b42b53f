/*
 * Draws one end of a text selection over a page, as a thin line along one edge of the selection
 * frame plus a handle image beside it, and reports whether a touch falls on that handle. Both
 * images are looked up by resource name in the host app's package when the object is built. If a
 * resource is missing, that drawable stays null, and the matching part is skipped: no line, or no
 * handle and no touch hit. Both rectangles are recomputed from the PageFrame passed to each call,
 * so nothing about position is cached.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import app.reader.view.PageOverlay;
import app.reader.view.ReadingDirection;

/**
 * テキスト選択中に選択範囲の端に表示させるハンドルを、PageOverlayとして描画します。
 */
class SelectionHandleDrawable implements PageOverlay {

	public enum HandleSide {
		START, END
	}

	private final SpreadView view;
	private final HandleSide side;

	private final Drawable lineDrawable;
	private final Drawable handleDrawable;

	SelectionHandleDrawable(SpreadView view, HandleSide side) {
		this.view = view;
		this.side = side;

		Context context = view.getContext();
		Resources r = context.getResources();
		String pkg = context.getPackageName();

		// getIdentifier returns 0 for an unknown name, and getDrawable(0) then throws
		// NotFoundException, which loadDrawable turns into null.
		this.handleDrawable = loadDrawable(r, r.getIdentifier(getHandleResourceName(side), "drawable", pkg));
		this.lineDrawable = loadDrawable(r, r.getIdentifier("publus_select_handle_line", "drawable", pkg));
	}

	private static String getHandleResourceName(HandleSide side) {
		switch (side) {
		case START:
			return "publus_select_handle_start";
		case END:
			return "publus_select_handle_end";
		default:
			throw new AssertionError();
		}
	}

	private static Drawable loadDrawable(Resources r, int id) {
		try {
			return r.getDrawable(id);
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	private void drawHandle(Canvas canvas, PageFrame frame) {
		if (handleDrawable != null) {
			Rect bounds = computeHandleBounds(frame);
			handleDrawable.setBounds(bounds);
			handleDrawable.draw(canvas);
		}
	}

	private void drawLine(Canvas canvas, PageFrame frame) {
		if (lineDrawable != null) {
			Rect bounds = computeLineBounds(frame);
			lineDrawable.setBounds(bounds);
			lineDrawable.draw(canvas);
		}
	}

	/**
	 * 選択範囲の端に描画するラインの領域を算出します。
	 */
	private Rect computeLineBounds(PageFrame frame) {
		RectF r = frame.getBounds();

		Rect bounds = new Rect(
			Math.round(r.left),  //Left
			Math.round(r.top),  //Top
			Math.round(r.right),  //Right
			Math.round(r.bottom));  //Bottom
		// Pixels per dp. The (int) casts below truncate it, so a density of 1.5 widens the line by
		// 1 pixel on each side.
		float density = view.getContext().getResources().getDisplayMetrics().density;

		switch (frame.getOrientation()) {
		case LEFT_TO_RIGHT:
			switch (side) {
			case START:
				bounds.right = bounds.left;
				break;
			case END:
				bounds.left = bounds.right;
				break;
			}
			// Negative insets grow the rectangle. Example: frame (100,200,300,240), START, density
			// 2, handle 48 px tall: the rectangle collapses to (100,200,100,240), then becomes
			// (98,200,102,240), then (98,194,102,246).
			bounds.inset(-(int)density, 0);
			if (handleDrawable != null) {
				bounds.inset(0, -handleDrawable.getIntrinsicHeight() / 8);
			}
			break;

		case TOP_TO_BOTTOM:
			switch (side) {
			case START:
				bounds.bottom = bounds.top;
				break;
			case END:
				bounds.top = bounds.bottom;
				break;
			}
			// Mirrors the case above: the line lies along the top or bottom edge and reaches past
			// the frame by an eighth of the handle width on each side.
			bounds.inset(0, -(int)density);
			if (handleDrawable != null) {
				bounds.inset(-handleDrawable.getIntrinsicWidth() / 8, 0);
			}
			break;

		default:
			throw new AssertionError();
		}
		return bounds;
	}

	private Rect computeHandleBounds(PageFrame frame) {
		RectF r = frame.getBounds();
		// Callers check handleDrawable for null before calling this. In left-to-right text, the
		// start handle is centred horizontally below the frame's bottom-left corner and the end
		// handle below its bottom-right corner. Otherwise the start
		// handle sits right of the top-right corner and the end handle left of the top-left
		// corner, both centred vertically on the top.
		Rect bounds = new Rect(0, 0, handleDrawable.getIntrinsicWidth(), handleDrawable.getIntrinsicHeight());

		// Example: a 40×48 START handle on a left-to-right frame with left 100 and bottom 240 is
		// moved to (100,240,140,288) and then shifted to (80,240,120,288).
		if (frame.getOrientation() == ReadingDirection.LEFT_TO_RIGHT) {
			if (side == HandleSide.START) {
				bounds.offsetTo(Math.round(r.left), Math.round(r.bottom));
				bounds.offset(-bounds.width() / 2, 0);
			} else {  // End
				bounds.offsetTo(Math.round(r.right), Math.round(r.bottom));
				bounds.offset(-bounds.width() / 2, 0);
			}
		} else {
			if (side == HandleSide.START) {
				bounds.offsetTo(Math.round(r.right), Math.round(r.top));
				bounds.offset(0, -bounds.height() / 2);
			} else {  // End
				bounds.offsetTo(Math.round(r.left), Math.round(r.top));
				bounds.offset(-bounds.width(), -bounds.height() / 2);
			}
		}
		return bounds;
	}


	@Override
	public void draw(Canvas canvas, PageFrame frame) {
		// The line is painted first, so the handle image covers it where the two overlap.
		this.drawLine(canvas, frame);
		this.drawHandle(canvas, frame);
	}


	@Override
	public boolean onTouch(PointF point, PageFrame frame) {
		// ハンドルをタッチされたかを判定
		if (handleDrawable != null) {
			// Only the handle rectangle is hit-tested, never the line. The point is truncated to
			// ints, and Rect.contains excludes the right and bottom edges.
			Rect bounds = computeHandleBounds(frame);
			if (bounds.contains((int)point.x, (int)point.y)) {
				return true;
			}
			return false;
		}
		return false;
	}
}
