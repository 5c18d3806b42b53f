/*
 * A ViewPager whose swiping can be switched off. While paging is disabled, both touch methods
 * return false without calling the parent. An IllegalArgumentException thrown by the parent's
 * touch handling is caught, logged only when logging is enabled, and reported as unhandled.
 */
package app.bookshelf.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class NonSwipeViewPager extends ViewPager {
	/**
	 * Starts as true, so swiping works until setPagingEnabled(false) is called.
	 */
	private boolean pagingEnabled = true;

	public NonSwipeViewPager(Context context) {
		super(context);
		initScroller();
	}

	// Replaces the pager's scroller field so page changes use a fixed duration
	private void initScroller() {
		try {
			// If the lookup or the assignment fails, the stack trace is printed and the pager
			// keeps its original scroller.
			Field localField = ViewPager.class.getDeclaredField("mScroller");
			localField.setAccessible(true);
			localField.set(this, new FixedSpeedScroller(getContext()));
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!this.pagingEnabled) {
			return false;
		}

		try {
			return super.onInterceptTouchEvent(event);
		} catch (IllegalArgumentException e) {
			if(KReaderLog.enabled) {
				KReaderLog.error("Error onInterceptTouchEvent", e);
			}
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!this.pagingEnabled) {
			return false;
		}

		try {
			return super.onTouchEvent(event);
		} catch (IllegalArgumentException e) {
			if(KReaderLog.enabled) {
				KReaderLog.error("Error onTouchEvent", e);
			}
			return false;
		}
	}

	public void setPagingEnabled(boolean pagingEnabled) {
		this.pagingEnabled = pagingEnabled;
	}

	public class FixedSpeedScroller extends Scroller {

		FixedSpeedScroller(Context context) {
			super(context, new DecelerateInterpolator());
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			// The duration the caller asks for is ignored; each scroll lasts 100 ms whatever its
			// distance.
			super.startScroll(startX, startY, dx, dy, 100);
		}
	}
}
