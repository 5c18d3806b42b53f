/*
 * Hosts an ExpandableListView of a bookshelf inside the pull-to-refresh base class, and serves as
 * the list helper, UI context and handler host for the book list code. The activity, adapter and
 * three data accessors arrive through the setters and are then handed out by the getters. Touch
 * events pass through onInterceptTouchEvent and onTouchEvent, which block input while the activity
 * reports missing book data. They also route move and up events to the handler T while the list is
 * in editing, read-only mode and the touch mode P is IOS. The remaining methods wrap the inner
 * list's position, visibility and layout queries and read header and status bar heights from the
 * activity window.
 */
package com.handmark.pulltorefresh.library;

import app.db.BookshelfDao2;
import app.db.BookshelfStore2;
import app.db.SkinDao2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.Timer;

import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;

import jp.galnorex.kreader.android.epub.books.BookListActivity;
import jp.galnorex.kreader.android.epub.books.BookListAdapter;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;
import jp.galnorex.kreader.android.epub.support.BookListHost;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.support.ListViewHelper;
import jp.galnorex.kreader.android.epub.support.UiContextProvider;
import jp.galnorex.kreader.android.epub.support.UiHandlerHost;

/**
 * 本棚表示にてプルダウンリフレッシュ機能を実現するリストビュー.
 */
public class PullToRefreshExpandableListView extends PullToRefreshAdapterViewBase implements BookListHost, UiContextProvider, UiHandlerHost, ListViewHelper {

	/**
	 * Touch mode values; onTouchEvent checks only for IOS, and X and Y put the mode back to NON.
	 */
	enum c_2 {
		NON,
		SCR,
		IOS
	};

	/** true のときステータスバーの高さを 0 とする */
	public boolean S = false;
	/** タッチ操作モード */
	private c_2 P = c_2.NON;
	/** タイマ */
	private Timer Q = null;
	/** 退避したタッチイベント */
	private MotionEvent R = null;

	/** タッチ操作ハンドラ */
	private final f_2 T = new f_2(this);

	/** 本棚表示アクティビティ */
	private BookListActivity U = null;
	/** 本の一覧表示アダプター */
	private BookListAdapter V = null;
	/** 本の情報へのアクセサ */
	private BookshelfStore2 W = null;
	/** スキンの情報へのアクセサ */
	private SkinDao2 a0 = null;
	/** 本棚の情報へのアクセサ */
	private BookshelfDao2 b0 = null;

	/**
	 * Used for layout inflation; the activity, adapter and data accessors stay null until their
	 * setters run, and the touch and host methods dereference U, so setActivityInstance must be
	 * called before touches arrive.
	 */
	public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View createRefreshableView(Context context, AttributeSet attrs) {
		// The base class receives the b_2 list built by V as its refreshable view; the casts to
		// ExpandableListView in the getters below depend on this.
		return V(context, attrs);
	}

	protected ExpandableListView V(Context context, AttributeSet attrs) {
		ExpandableListView lv = new b_2(context, attrs);
		// With splitting disabled, a multi-touch gesture is delivered to one child instead of
		// being split across list rows.
		lv.setMotionEventSplittingEnabled(false);
		lv.setId(android.R.id.list);
		return lv;
	}

	final class b_2 extends a_2 {

		public b_2(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverscrollX, int maxOverscrollY, boolean isTouchEvent) {
			// The super result is computed first and returned unchanged, so the inner list scrolls
			// normally while the outer view is also told the deltas and scroll positions through
			// OverscrollHelper.
			final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverscrollX, maxOverscrollY, isTouchEvent);

			// Pass the results, and return the value
			OverscrollHelper.overScrollBy(PullToRefreshExpandableListView.this, deltaX, scrollX, deltaY, scrollY, isTouchEvent);

			return returnValue;
		}
	}

	/**
	 * EmptyViewMethodAccessor を実装したリストビュー.
	 */
	abstract class a_2 extends ExpandableListView implements EmptyViewMethodAccessor {

		public a_2(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * Calls to the inner list's setEmptyView are redirected to the outer view, while
		 * setEmptyViewInternal below reaches the ExpandableListView's own implementation.
		 */
		@Override
		public void setEmptyView(final View emptyView) {
			PullToRefreshExpandableListView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(final View emptyView) {
			super.setEmptyView(emptyView);
		}

		@Override
		protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverscrollX, int maxOverscrollY, boolean isTouchEvent) {
			return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverscrollX, maxOverscrollY, isTouchEvent);
		}
	}

	/**
	 * タッチイベントを処理するか否かを問い合わせる.
	 */
	@Override
	public final boolean onInterceptTouchEvent(MotionEvent ev) {
		// Down, up and move are refused whenever book data is missing; other actions except cancel
		// and outside go straight to the base class, so only cancel and outside reach the checks
		// after the switch.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (KReaderLog.enabled) {
				KReaderLog.debug("onInterceptTouchEvent ACTION_DOWN");
			}
			if (U.isBookDataMissing()) {
				return false;
			}
			return super.onInterceptTouchEvent(ev);
		case MotionEvent.ACTION_UP:
			if (KReaderLog.enabled) {
				KReaderLog.debug("onInterceptTouchEvent ACTION_UP");
			}
			if (U.isBookDataMissing()) {
				return false;
			}
			return super.onInterceptTouchEvent(ev);
		case MotionEvent.ACTION_MOVE:
			if (KReaderLog.enabled) {
				KReaderLog.debug("onInterceptTouchEvent ACTION_MOVE");
			}
			if (U.isBookDataMissing()) {
				return false;
			}
			return super.onInterceptTouchEvent(ev);
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			if (KReaderLog.enabled) {
				KReaderLog.debug("onInterceptTouchEvent ACTION_CANCEL ACTION_OUTSIDE");
			}
			break;
		default:
			return super.onInterceptTouchEvent(ev);
		}

		if (U.isBookDataMissing()) {
			return false;
		}

		if (!U.isEditing()) {
			return super.onInterceptTouchEvent(ev);
		}

		if (!U.isReadOnly()) {
			return super.onInterceptTouchEvent(ev);
		}

		// Only a cancel or outside event in editing, read-only mode gets here: the timer is
		// stopped, the saved event dropped and the touch mode reset before the base class sees the
		// event.
		if (Q != null) {
			Q.cancel();
		}
		R = null;
		X();
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		// Down and any other unlisted action skip every check below; only move, up, cancel and
		// outside are filtered by the activity state.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (KReaderLog.enabled) {
				KReaderLog.debug("onTouchEvent ACTION_MOVE");
			}
			break;
		case MotionEvent.ACTION_UP:
			if (KReaderLog.enabled) {
				KReaderLog.debug("onTouchEvent ACTION_UP");
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			break;
		default:
			return super.onTouchEvent(ev);
		}

		if (U.isBookDataMissing()) {
			return false;
		}

		// Outside editing, read-only mode the list behaves as a plain pull-to-refresh list.
		if (!U.isEditing()) {
			return super.onTouchEvent(ev);
		}

		if (!U.isReadOnly()) {
			return super.onTouchEvent(ev);
		}

		boolean handled = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Outside IOS mode, move and up events go to the base class unless T.isLanding() is true, in
			// which case they are not consumed.
			if (P != c_2.IOS) {
				if (T == null) {
					return super.onTouchEvent(ev);
				}
				if (T.isLanding()) {
					return false;
				}
				return super.onTouchEvent(ev);
			}
			// In IOS mode the move is consumed only when T reports it handled, and it never
			// reaches the base class.
			handled = this.Z(ev);
			return handled ? true : false;

		case MotionEvent.ACTION_UP:
			if (P != c_2.IOS) {
				if (T == null) {
					return super.onTouchEvent(ev);
				}
				if (T.isLanding()) {
					return false;
				}
				return super.onTouchEvent(ev);
			}
			// An up event in IOS mode needs two steps to succeed, W's moveBook and then Y's
			// finishMove, and falls back to the base class at whichever step returns false; Y also
			// resets the mode to NON before that result is known.
			handled = this.W(ev, this.P);
			if (!handled) {
				return super.onTouchEvent(ev);
			}
			handled = this.Y(ev, false);
			if (!handled) {
				return super.onTouchEvent(ev);
			}
			return true;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			// A cancel or outside event resets the touch mode and then still goes to the base
			// class.
			this.X();
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * タッチモードに応じた処理を行います.
	 *
	 * @param ev      タッチイベント
	 * @param tchmode タッチモード
	 */
	public boolean W(final MotionEvent ev, final c_2 tchmode) {
		return T.moveBook(ev, tchmode);
	}

	/**
	 * タッチモードを初期化します.
	 */
	public void X() {
		// The mode is reset before T.cancelMove runs, so P is NON once this returns.
		P = c_2.NON;
		T.cancelMove();
	}

	/**
	 * タッチ終了を処理します.
	 *
	 * @param ev       タッチイベント
	 * @param isButton ボタン判定
	 */
	public boolean Y(final MotionEvent ev, final boolean isButton) {
		// P becomes NON whatever finishMove returns, so a failed finish still leaves the mode
		// reset.
		P = c_2.NON;
		return T.finishMove(ev, isButton);
	}

	/**
	 * 移動タッチイベントを処理します.
	 *
	 * @param ev タッチイベント
	 */
	public boolean Z(final MotionEvent ev) {
		return T.onMoveEvent(ev);
	}

	/**
	 * 状態をリセットする.
	 */
	public void a0() {
		T.cancelMoveIfLanding();
	}

	@Override
	public boolean isPositionSelectable(final int position) {
		// The position is treated as a group position; a collapsed group counts as not selectable.
		return ((ExpandableListView) getRefreshableView()).isGroupExpanded(position);
	}

	@Override
	public int positionForOffset(final int x, final int y) {
		return ((ExpandableListView) getRefreshableView()).pointToPosition(x, y);
	}

	@Override
	public int pointToPosition2(final MotionEvent ev) {
		// A null event gives -1, the same value pointToPosition uses for a point over no row;
		// coordinates are truncated toward zero.
		if (ev == null) {
			return -1;
		}
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();
		return positionForOffset(x, y);
	}

	@Override
	public View getChildAtPosition(int childIndex) {
		// Converts an adapter position to a child index: position 12 with first visible 10 gives
		// child 2; positions off screen give an index out of range, for which getChildAt returns
		// null.
		return ((ExpandableListView) getRefreshableView()).getChildAt(childIndex - ((ExpandableListView) getRefreshableView()).getFirstVisiblePosition());
	}

	@Override
	public TextView findLabel(View view) {
		if (view == null) {
			return null;
		}
		return (TextView) view.findViewById(2131296326);
	}

	@Override
	public TextView findSubtitle(View view) {
		if (view == null) {
			return null;
		}
		return (TextView) view.findViewById(2131296287);
	}

	/**
	 * UI スレッドなら invalidate, それ以外なら postInvalidate する.
	 */
	@Override
	public void clearSelection() {
		// invalidate may only be called on the UI thread, so other threads queue the redraw with
		// postInvalidate.
		if (!Thread.currentThread().equals(getContext().getMainLooper().getThread())) {
			((ExpandableListView) getRefreshableView()).postInvalidate();
			return;
		}
		((ExpandableListView) getRefreshableView()).invalidate();
	}

	@Override
	public Context getContextUi() {
		return getContext();
	}

	@Override
	public Handler getUiHandleUi() {
		// Returns the activity's handler field; it throws NullPointerException if
		// setActivityInstance was never called.
		return U.handler;
	}

	@Override
	public int getListViewTop() {
		return ((ExpandableListView) getRefreshableView()).getTop();
	}

	@Override
	public int getListViewHeight() {
		return ((ExpandableListView) getRefreshableView()).getHeight();
	}

	@Override
	public int getFirstVisiblePositionUi() {
		return ((ExpandableListView) getRefreshableView()).getFirstVisiblePosition();
	}

	@Override
	public int getLastVisiblePositionUi() {
		// When the activity maps the last visible flat position to a negative group position, the
		// row before it is reported: last visible 10 then gives 9.
		int flatCount = U.getGroupPositionForFlat(((ExpandableListView) getRefreshableView()).getLastVisiblePosition());
		// 負の値なら、最後の項目は一つ前の項目
		return flatCount < 0 ? ((ExpandableListView) getRefreshableView()).getLastVisiblePosition() - 1 : ((ExpandableListView) getRefreshableView()).getLastVisiblePosition();
	}

	@Override
	public BookListActivity getBookListActivity() {
		return U;
	}

	@Override
	public BookListAdapter getBookListAdapter() {
		return V;
	}

	@Override
	public BookshelfListActivity getBookshelfListActivity() {
		// This list serves the book list activity only, so no bookshelf list activity is exposed.
		return null;
	}

	@Override
	public BookshelfStore2 getBookDao() {
		return W;
	}

	@Override
	public BookshelfDao2 getBookshelfDao() {
		return b0;
	}

	@Override
	public SkinDao2 getSkinDao() {
		return a0;
	}

	@Override
	public Resources getResourcesUi() {
		return getResources();
	}

	@Override
	public int getHeaderTabsHeightUi() {
		Button button = (Button) U.findViewById(2131296574);
		if (button != null) {
			// When the button is found, 14 px are added to its height: a 100 px button gives 114.
			// Otherwise 47 dp are converted to pixels for the current screen density.
			return button.getHeight() + 14;
		}
		return (int) LayoutUtils.dpToPx(getContext(), 47f);
	}

	@Override
	public int getStatusBarHeightUi() {
		if (S) {
			return 0;
		}
		// ------------------------------------------------
		// ステータスバーの高さを取得する処理.
		// ------------------------------------------------
		Rect rect = new Rect();
		// The cast requires the view's context to be an Activity; any other context makes it throw
		// ClassCastException.
		Window window = ((Activity) getContext()).getWindow(); // Activityのインスタンスの取得
		if (window != null) {
			window.getDecorView().getWindowVisibleDisplayFrame(rect);
			// The top of the visible display frame is taken as the status bar height; a
			// window-less activity yields 0.
			return rect.top;
		}
		return 0;
	}

	@Override
	public WindowManager getWindowManagerUi() {
		return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	}

	@Override
	public boolean isUiThreadAvailable() {
		return Thread.currentThread().equals(getContext().getMainLooper().getThread());
	}

	@Override
	public void setPointSelectionUi(final int position) {
		((ExpandableListView) getRefreshableView()).setSelection(position);
		// setSelection の後に短く待機する
		try {
			// Blocks the calling thread for 50 ms; an interrupt ends the wait early and is
			// otherwise ignored.
			Thread.sleep(50L);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Each setter only stores the reference; the matching getter returns null until it is called,
	 * and values may be replaced at any time.
	 */
	public void setActivityInstance(BookListActivity activity) {
		U = activity;
	}

	public void setAdapterInstance(BookListAdapter adapter) {
		V = adapter;
	}

	public void setBookDaoInstance(BookshelfStore2 bookDao) {
		W = bookDao;
	}

	public void setBookshelfDaoInstance(BookshelfDao2 bookshelfDao) {
		this.b0 = bookshelfDao;
	}

	public void setSkinDaoInstance(SkinDao2 skinDao) {
		this.a0 = skinDao;
	}

	@Override
	public final PullToRefreshBase.Orientation getPullToRefreshScrollDirection() {
		// Pulling is vertical only, matching the vertically scrolling inner list.
		return PullToRefreshBase.Orientation.VERTICAL;
	}
}
