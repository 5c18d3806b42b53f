/*
 * Drives drag-and-drop moves of books in an expandable book list grouped by shelf. The list view
 * passes itself in three times: bookContext gives DAOs and the activity, uiContext a Context, and
 * listController positions and child views. While moving is true, onMoveEvent moves the drag
 * popup, runs vacant animations and starts edge auto-scroll timers. moveBook performs the drop: it
 * validates the target, updates DAOs, refreshes, animates and syncs the affected shelves.
 * finishMove or cancelMove then reset the drag fields. Dialog listeners f_2$d and f_2$d$a finish
 * moves that need a user choice.
 */
package com.handmark.pulltorefresh.library;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookshelfStore2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.BookListActivity;
import jp.galnorex.kreader.android.epub.books.BookListAdapter;
import jp.galnorex.kreader.android.epub.support.BookListHost;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.DragImagePopup;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.ListViewHelper;
import jp.galnorex.kreader.android.epub.support.UiContextProvider;
import jp.galnorex.kreader.android.epub.support.VacantPageAnimator;

class f_2 {

	private UiContextProvider uiContext;
	private ListViewHelper listController;
	/**
	 * Package-private so f_2$d and f_2$d$a can reach the DAOs and the activity through it.
	 */
	BookListHost bookContext;

	/**
	 * Copy of the last accepted drop event, read by the vacant animation that moveBook posts to
	 * run 20 ms later.
	 */
	private MotionEvent dragEvent = null;
	private DragImagePopup dragTouchView = null;

	private VacantPageAnimator vacantAnimator = null;

	/**
	 * Repeating auto-scroll timer; moveBook and onMoveEvent cancel it on entry, so at most one
	 * such timer is live.
	 */
	private Timer scrollTimer = null;

	/**
	 * Public drag flag; moveBook, onMoveEvent and finishMove return false at once while it is
	 * false.
	 */
	public boolean moving = false;
	/**
	 * Touch y at drag start and the dragged row's height, both -1 when idle; the SCR cancel band
	 * and the edge scroll zones are built from them.
	 */
	private int startY = -1;
	private int dragHeight = -1;
	/**
	 * Flat list positions of the dragged row and the drop row, -1 when unset.
	 */
	private int originPosition = -1;
	private int targetPosition = -1;
	private String uuidFrom = null;
	private String uuidTo = null;
	/**
	 * Numeric shelf id held as text; moveBook parses it with Long.parseLong and compares it with
	 * String.valueOf of long ids.
	 */
	private String shelfIdFrom = null;
	private String shelfIdTo = null;
	private CheckBox checkBox = null;
	private boolean checked = false;

	/**
	 * The same view object fills all three collaborator fields, each typed by a different
	 * interface.
	 */
	public f_2(PullToRefreshExpandableListView listView) {
		bookContext = listView;
		uiContext = listView;
		listController = listView;
	}

	/**
	 * Returns true for an empty shelf; otherwise it scans the shelf's books and compares each
	 * getVersion() with bookUuid, showing the notice dialog and returning false on the first
	 * match.
	 */
	private boolean checkNoDuplicateBook(long shelfId, String bookUuid) {
		for (BookInfoSource book : bookContext.getBookDao().getBooksByShelf(shelfId)) {
			if (book.getVersion().equals(bookUuid)) {
				showNoticeDialog(bookContext.getBookListActivity()).show();
				return false;
			}
		}
		return true;
	}

	/**
	 * A shelf with a null or empty skin id takes any number of books. Otherwise the skin DAO is
	 * asked about the count after adding: a shelf holding 9 books is checked with 10, and a
	 * refusal shows the limit dialog and returns false.
	 */
	private boolean checkCanAddToShelf(long shelfId) {
		String skinId = bookContext.getBookshelfDao().getSkinId(shelfId);
		if (EpubTextUtils.isNullOrEmpty(skinId)) {
			return true;
		}
		int number = Arrays.asList(bookContext.getBookDao().getBooksByShelf(shelfId)).size() + 1;
		boolean result = bookContext.getSkinDao().canAddBook(uiContext.getContextUi(), skinId, number);
		if (!result) {
			bookContext.getSkinDao().createLimitDialog(bookContext.getBookListActivity(), skinId, number).show();
			return false;
		}
		return true;
	}

	/**
	 * Maps a raw hit position to a row. A y past the top of the last visible child, or a position
	 * at or after the last visible one, yields the last visible position. A y above the list, with
	 * rows scrolled off, yields the first visible position; otherwise the position itself is kept,
	 * but never below 1. Example with rows 3 to 12 visible: position 5 stays 5; y -10 with
	 * position -1 gives 3; position -1 from a y below row 12's top gives 12.
	 */
	private int clampPositionY(float viewPosY, int position) {
		View childLast = listController.getChildAtPosition(listController.getLastVisiblePositionUi());
		if ((childLast == null)
				|| !(viewPosY > listController.getChildAtPosition(listController.getLastVisiblePositionUi()).getTop())) {
			int lastPos = listController.getLastVisiblePositionUi();
			if (position < lastPos) {
				if (viewPosY < 0 && listController.getFirstVisiblePositionUi() > 0) {
					if (KReaderLog.enabled) {
						KReaderLog.debug("correctOutOfBoundaryY B getFirstVisiblePosition():"
								+ listController.getFirstVisiblePositionUi());
					}
					return listController.getFirstVisiblePositionUi();
				}
				if (position >= 1) {
					return position;
				}
				if (KReaderLog.enabled) {
					KReaderLog.debug("correctOutOfBoundaryY A getFirstVisiblePosition():"
							+ listController.getFirstVisiblePositionUi());
				}
				return 1;
			}
		}
		if (KReaderLog.enabled) {
			KReaderLog.debug("correctOutOfBoundaryY C getLastVisiblePosition():"
					+ listController.getLastVisiblePositionUi());
		}
		return listController.getLastVisiblePositionUi();
	}

	private void refreshAfterMove(boolean processing, final BookListAdapter adapter, final String moveUuid,
			final String moveShelfId1) {

		if (KReaderLog.enabled) {
			KReaderLog.debug("RefreshView " + "A");
		}

		// Expansion snapshot taken before the reload, sized by the group count at this moment and
		// replayed through expandGroup in the listener.
		final boolean[] preExpanded = new boolean[adapter.getGroupCount()];

		for (int i = 0; i < adapter.getGroupCount(); i++) {
			preExpanded[i] = listController.isPositionSelectable(i);
		}

		final int rememberVisiblePos = listController.getFirstVisiblePositionUi();
		BookListActivity.OnFinishListener listener = new BookListActivity.OnFinishListener() {
			@Override
			public void onFinish() {

				if (KReaderLog.enabled) {
					KReaderLog.debug("RefreshView " + "B");
				}

				for (int i = 0; i < adapter.getGroupCount(); i++) {
					bookContext.getBookListActivity().expandGroup(i, preExpanded[i]);
				}

				listController.setPointSelectionUi(rememberVisiblePos);

				// Expands the group now holding the moved book, even if it was collapsed before,
				// so the landing row is on screen.
				int groupId = bookContext.getBookListActivity().findBookPosition(moveUuid, moveShelfId1);
				if (groupId >= 0) {
					bookContext.getBookListActivity().expandGroup(groupId, true);
				}

				Handler handler = new Handler();
				// Posted 20 ms later on the current thread's looper; the popup is dismissed and
				// nulled before animateLanding runs.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						bookContext.getBookListAdapter().positions.clear();
						dragTouchView.dismiss();
						dragTouchView = null;
						animateLanding();
					}
				}, 20);

			}
		};

		// With processing true, the listener runs after the activity's background work. moveBook
		// always passes true; the false path refreshes and restores synchronously.
		if (processing) {
			bookContext.getBookListActivity().runInBackgroundThenFinish(listener);
		} else {
			bookContext.getBookListActivity().refreshList();
			listener.onFinish();
		}

	}

	private void finishDrag(boolean restoreOrder) {
		// 編集キャンセル
		if (restoreOrder) {
			clearDragState();
		}

		moving = false;
		startY = -1;
		dragHeight = -1;
		originPosition = -1;
		uuidTo = null;
		shelfIdTo = null;
		checkBox = null;
		checked = false;
		// Cancels the timer so no scroll task posts selection changes after the drag ends.
		if (scrollTimer != null) {
			scrollTimer.cancel();
		}
		scrollTimer = null;
	}

	/**
	 * Undoes the visual part of a drag without clearing moving, so moveBook's cancel paths leave
	 * the flag for finishMove.
	 */
	private void clearDragState() {
		targetPosition = -1;
		uuidFrom = null;
		shelfIdFrom = null;

		bookContext.getBookListAdapter().positions.clear();

		if (dragTouchView != null) {
			dragTouchView.dismiss();
			dragTouchView = null;
		}
		if (vacantAnimator != null) {
			vacantAnimator.resetVisibleAnimations(null);
			vacantAnimator = null;
		}
	}

	/**
	 * Returns true only when newPosition is before the last visible row and y is not past that
	 * row's top. A y above the list top with a position below 1 gives false, and so does any y
	 * past the last row's top; position 4 with last visible 12 gives true.
	 */
	private boolean isPositionOutOfBounds(float y, int newPosition) {
		if (y < listController.getListViewTop()) {
			if (newPosition < 1) {
				return false;
			}
		}
		View posViewLast = listController.getChildAtPosition(listController.getLastVisiblePositionUi());
		if ((posViewLast != null)
				&& (y > listController.getChildAtPosition(listController.getLastVisiblePositionUi()).getTop())) {
			return false;
		}
		int lastPos = listController.getLastVisiblePositionUi();
		if (newPosition < lastPos) {
			return true;
		}
		return false;
	}

	private boolean isLastGroup(int groupPos) {
		// onMoveEvent uses this to stop downward auto-scroll: a negative group for the next flat
		// position means no row follows.
		if (bookContext.getBookListActivity().getGroupPositionForFlat(groupPos + 1) < 0) return true;
		return false;
	}

	private void animateLanding() {

		if (KReaderLog.enabled) {
			KReaderLog.debug("moveLandingAnimation");
		}

		// The landing animation needs a valid drop row; -1 after clearDragState ends it here.
		if (targetPosition < 0) return;
		View viewTo = listController.getChildAtPosition(targetPosition);

		if (KReaderLog.enabled) {
			KReaderLog.debug("Animation getChildByIndex view :" + viewTo + " mPositionTo :" + targetPosition);
		}
		if (viewTo == null) return;
		TextView textViewTo = bookContext.findSubtitle(viewTo);
		// A row without a subtitle is a group header, so the row below it is checked instead, as
		// the comment says.
		if (textViewTo == null) {
			// 次の位置のビューで代用する
			viewTo = listController.getChildAtPosition(targetPosition + 1);
			if (viewTo == null) return;
			if (bookContext.findSubtitle(viewTo) == null) return;
		}
		if (uuidFrom == null) return;
		// Animates only when the row shows the dragged book, since subtitle text holds a book
		// uuid, as moveBook reads it.
		if (uuidFrom.equals(bookContext.findSubtitle(viewTo).getText())) {
			vacantAnimator.startLandingAnimation(viewTo);
		}
	}

	private void animateVacant(MotionEvent event) {
		if (KReaderLog.enabled) {
			KReaderLog.debug("moveVacantAnimation");
		}
		if (event == null) return;
		// The raw position decides the early exits; the clamped one picks which row to animate.
		int positionTmp = listController.positionForOffset(0, (int) event.getY());
		int positionTo = clampPositionY(event.getY(), positionTmp);
		if (positionTmp < 0) return;
		// Leaves the vacant animation off while the finger is over the dragged row itself.
		if (positionTmp == originPosition) {
			return;
		}
		View viewPrev = listController.getChildAtPosition(positionTo - 1);
		View viewNext = null;
		// The row just below the target is not used as a neighbour when it is the dragged row.
		if (originPosition != positionTo + 1) {
			viewNext = listController.getChildAtPosition(positionTo + 1);
		}
		// Row 0 is never animated, even though neighbour rows were already looked up.
		if (positionTmp == 0) {
			return;
		}
		View curView = listController.getChildAtPosition(positionTo);
		if (curView == null) return;
		TextView textViewCur = bookContext.findSubtitle(curView);
		if (textViewCur == null) return;
		TextView textViewCur1 = bookContext.findSubtitle(curView);
		if (textViewCur1 == null) return;
		vacantAnimator.startVacantAnimation(curView, viewPrev, viewNext);
	}

	/**
	 * 書庫移動時のShelfSelectionDialog
	 */
	public void showShelfChoiceDialog(final Context context, final String uuidFrom, final String shelfIdFrom,
			final String uuidTo, final String shelfIdTo) {

		Resources res = context.getResources();
		CharSequence[] items = new CharSequence[] {
				res.getString(R.string.shelf_exclusion),
				res.getString(R.string.shelf_insert)
		};

		AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(context);
		alertDlgBuilder.setTitle(R.string.shelf_choice);
		alertDlgBuilder.setCancelable(false);
		// No row is pre-checked, so f_2$d reads -1 and ignores the button until a row is chosen.
		alertDlgBuilder.setSingleChoiceItems(items, -1, null);
		// A null listener is given here; the real one is set on the button after show(), because
		// getButton has a button only once the dialog is shown, and a listener set there keeps the
		// dialog open on a bad choice.
		alertDlgBuilder.setPositiveButton(R.string.decide, null);
		alertDlgBuilder.setNegativeButton(R.string.dialog_cancel, null);

		final AlertDialog dialog = alertDlgBuilder.create();
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new f_2$d(this, dialog, context, shelfIdFrom, uuidFrom, uuidTo, shelfIdTo));

	}

	public AlertDialog showNoticeDialog(Context context) {

		final String message = context.getString(R.string.dialog_same_book_on_same_bookshelf);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.decide, null);

		AlertDialog dialog = builder.show();

		// The message view exists only after the dialog is shown, so centering is done after
		// builder.show().
		TextView textView = (TextView) dialog.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);

		return dialog;
	}

	/**
	 * True while the drag popup exists and is showing; after a drop this lasts until
	 * refreshAfterMove's delayed task dismisses it.
	 */
	public boolean isLanding() {
		if (dragTouchView == null) return false;
		boolean isPopupShowing = dragTouchView.isPopupShowing();
		if (!isPopupShowing) return false;
		return true;
	}

	// ドラッグ時のイベント処理
	public boolean moveBook(MotionEvent event, PullToRefreshExpandableListView.c_2 touchMode) {
		// Returns false for drops rejected without cleanup, such as missing ids, groups or DAO
		// refusals. Returns true when the drop was handled, including cancels that cleared the
		// drag state and hand-offs to a dialog.
		if (KReaderLog.enabled) {
			KReaderLog.debug("moveBookAction event:" + event);
		}
		// A pending auto-scroll stops before any check, even for a null event.
		if (scrollTimer != null) {
			scrollTimer.cancel();
			scrollTimer = null;
		}
		boolean incremented = false;
		if (event == null) {
			return false;
		}
		if (!moving) {
			if (KReaderLog.enabled) {
				KReaderLog.debug("moveBookAction null moveTargetView");
			}
			return false;
		}

		targetPosition = listController.positionForOffset(0, (int) event.getY());

		// In SCR mode, a y inside the dragged row's own band cancels the drop. Example: startY
		// 400, dragHeight 100 and getDragHeightUnused 20 give a band of 380 to 480, both ends
		// excluded.
		if (touchMode == PullToRefreshExpandableListView.c_2.SCR) {
			if ((startY - dragTouchView.getDragHeightUnused()) < event.getY() && event.getY() < ((startY + dragHeight) - dragTouchView.getDragHeightUnused())) {
				if (KReaderLog.enabled) {
					KReaderLog.debug("moveBookAction pop touch moveTargetView cansel");
				}
				clearDragState();
				return true;
			}
		}

		if (originPosition == targetPosition) {
			if (KReaderLog.enabled) {
				KReaderLog.debug("moveBookAction own cansel mPositionTo:" + targetPosition);
			}
			clearDragState();
			return true;
		}

		View viewTo = listController.getChildAtPosition(targetPosition);
		// A missing row or -1 cancels only when isPositionOutOfBounds agrees. Drops above the list
		// top or past the last row's top fall through to clamping.
		if (viewTo == null || targetPosition < 0) {

			boolean isPositionOutOfBounds = isPositionOutOfBounds(event.getY(), targetPosition);

			if (isPositionOutOfBounds) {
				if (KReaderLog.enabled) {
					KReaderLog.debug("moveBookAction null == viewTo cansel mPositionTo:" + targetPosition);
				}
				clearDragState();
				return true;
			}
		}

		// Clamping can move the target, so the row view is fetched again.
		targetPosition = clampPositionY(event.getY(), targetPosition);
		viewTo = listController.getChildAtPosition(targetPosition);
		TextView textViewBookId = bookContext.findSubtitle(viewTo);
		if (textViewBookId == null) {
			// 本のない位置（グループ）へのドロップ
			int groupIndexFrom = bookContext.getBookListActivity().findBookPosition(uuidFrom, shelfIdFrom);
			if (groupIndexFrom < 0) {
				if (KReaderLog.enabled) {
					KReaderLog.debug("moveBookAction groupIndexFrom < 0 cansel");
				}
				return false;
			}
			int groupIndexTo = bookContext.getBookListActivity().getGroupPositionForFlat(targetPosition);
			if (groupIndexTo < 0) {
				if (KReaderLog.enabled) {
					KReaderLog.debug("moveBookAction groupIndexTo < 0 cansel");
				}
				return false;
			}
			long shelfIdMoveTo = bookContext.getBookListActivity().getItemId2(groupIndexTo);
			// Shelf ids below 1 are rejected, except MINUS_ONE, which is accepted as a drop
			// target.
			if ((shelfIdMoveTo < 1L) && (shelfIdMoveTo != BookshelfStore2.MINUS_ONE.longValue())) {
				if (KReaderLog.enabled) {
					KReaderLog.debug("moveBookAction bookshelfIdTo < 1 cansel");
				}
				return false;
			}
			// Capacity is checked only when the book changes group; duplicates are checked only
			// when the shelf id changes.
			if (groupIndexFrom != groupIndexTo && !checkCanAddToShelf(shelfIdMoveTo)) {
				clearDragState();
				return true;
			}
			if (!shelfIdFrom.equals(String.valueOf(shelfIdMoveTo)) && !checkNoDuplicateBook(shelfIdMoveTo, uuidFrom)) {
				clearDragState();
				return true;
			}
			BookInfoSource movingBook = bookContext.getBookDao().findBook(uuidFrom);
			// Moving a book whose getLastPage() exceeds 1 into MINUS_ONE hands over to the
			// shelf-choice dialog. The target pair is null, so f_2$d$a binds it to MINUS_ONE, and
			// the drag is cleared here.
			if ((shelfIdMoveTo == BookshelfStore2.MINUS_ONE.longValue()) && (movingBook.getLastPage().intValue() > 1)) {
				showShelfChoiceDialog(bookContext.getBookListActivity(),
						uuidFrom, shelfIdFrom, null, null);
				clearDragState();
				return true;
			}
			// An entry held under the old shelf is re-registered under the new shelf id.
			if (bookContext.getBookListActivity().containsBook(uuidFrom,
					Long.parseLong(shelfIdFrom))) {
				bookContext.getBookListActivity().removeEntry(uuidFrom,
						shelfIdFrom);
				bookContext.getBookListActivity().registerOpenedBook(uuidFrom,
						String.valueOf(shelfIdMoveTo));
			}
			bookContext.getBookDao().bindShelf(bookContext.getBookListActivity(), uuidFrom, shelfIdFrom, shelfIdMoveTo);
			// For a move to the same or an earlier group, the target is shifted one row down and
			// incremented is set, so the group lookup below can undo it. Example: target 5 becomes
			// 6, and the lookup uses 5.
			if (groupIndexFrom >= groupIndexTo) {
				targetPosition += 1;
				incremented = true;
			}
			// The target pair names the moved book itself, so refreshAfterMove expands the group
			// it now belongs to.
			uuidTo = uuidFrom;
			shelfIdTo = String.valueOf(shelfIdMoveTo);
		} else {
			TextView textViewBookId2 = bookContext.findSubtitle(viewTo);
			if (textViewBookId2 == null) {
				if (KReaderLog.enabled) {
					KReaderLog.debug("moveBookAction null == textViewBookId cansel");
				}
				return false;
			}
			// In a book row, the subtitle text is the book uuid and the label text its shelf id;
			// both are cast from CharSequence to String.
			uuidTo = (String) textViewBookId2.getText();
			TextView textViewShelfId = bookContext.findLabel(viewTo);
			if (textViewShelfId == null) {
				if (KReaderLog.enabled) {
					KReaderLog.debug("moveBookAction null == textViewBookId cansel");
				}
				return false;
			}
			shelfIdTo = (String) textViewShelfId.getText();
			int groupIndexFrom = bookContext.getBookListActivity().findBookPosition(uuidFrom,
					shelfIdFrom);
			int groupIndexTo = bookContext.getBookListActivity().findBookPosition(uuidTo, shelfIdTo);
			if ((groupIndexFrom < 0) || (groupIndexTo < 0)) {
				if (KReaderLog.enabled) {
					KReaderLog.debug("moveBookAction groupIndexFrom < 0 || groupIndexTo < 0 cansel groupIndexFrom:"
							+ groupIndexFrom + " mUuidTo:" + uuidTo);
				}
				return false;
			}
			// Within one group, a drop above the origin shifts the target one row down. Example:
			// origin 8 and hit 7 gives 8, a no-op cancel; hit 5 gives 6, whose book becomes
			// uuidTo.
			if (groupIndexFrom == groupIndexTo) {
				if (originPosition > targetPosition) {
					targetPosition += 1;
					if (originPosition == targetPosition) {
						if (KReaderLog.enabled) {
							KReaderLog.debug("moveBookAction own cansel mPositionTo:" + targetPosition);
						}
						clearDragState();
						return true;
					}
					View viewToNext = listController.getChildAtPosition(targetPosition);
					if (viewToNext == null) {
						if (KReaderLog.enabled) {
							KReaderLog.debug("moveBookAction null == viewToNext cansel mPositionTo:" + targetPosition);
						}
						clearDragState();
						return true;
					}
					TextView textViewBookIdNext = bookContext.findSubtitle(viewToNext);
					if (textViewBookIdNext == null) {
						if (KReaderLog.enabled) {
							KReaderLog.debug("moveBookAction null == textViewBookIdNext cansel");
						}
						return false;
					}
					uuidTo = (String) textViewBookIdNext.getText();
				}
				if (KReaderLog.enabled) {
					KReaderLog.debug("moveBookAction mUuidFrom:" + uuidFrom
							+ " mUuidTo:" + uuidTo);
				}
				// A false result from isInstalled rejects the drop without clearing the drag
				// state.
				if (!bookContext.getBookDao().isInstalled(bookContext.getBookListActivity(), uuidFrom, uuidTo, shelfIdFrom)) {
					if (KReaderLog.enabled) {
						KReaderLog.debug("moveBookAction !bookDaoInstance.removal(mUuidFrom, mUuidTo) cansel");
					}
					return false;
				}
			} else {
				// For a different group, the same shelf id, capacity, duplicate and MINUS_ONE
				// checks apply; the capacity check always runs here because the groups differ.
				long shelfIdMoveTo = bookContext.getBookListActivity().getItemId2(groupIndexTo);
				if ((shelfIdMoveTo < 1L) && (shelfIdMoveTo != BookshelfStore2.MINUS_ONE.longValue())) {
					return false;
				}
				if (!checkCanAddToShelf(shelfIdMoveTo)) {
					clearDragState();
					return true;
				}
				if (!checkNoDuplicateBook(shelfIdMoveTo, uuidFrom)) {
					clearDragState();
					return true;
				}
				BookInfoSource movingBook = bookContext.getBookDao().findBook(uuidFrom);
				if ((shelfIdMoveTo == BookshelfStore2.MINUS_ONE.longValue()) && (movingBook.getLastPage().intValue() > 1)) {
					showShelfChoiceDialog(bookContext.getBookListActivity(),
							uuidFrom, shelfIdFrom, uuidTo, shelfIdTo);
					clearDragState();
					return true;
				}
				if (bookContext.getBookListActivity().containsBook(uuidFrom,
						Long.parseLong(shelfIdFrom))) {
					bookContext.getBookListActivity().removeEntry(uuidFrom,
							shelfIdFrom);
					bookContext.getBookListActivity().registerOpenedBook(uuidFrom,
							String.valueOf(shelfIdMoveTo));
				}
				// The target book and shelf go to isDownloaded, and a false result rejects the
				// drop without cleanup.
				if (!bookContext.getBookDao().isDownloaded(bookContext.getBookListActivity(), uuidFrom, uuidTo, shelfIdFrom, shelfIdTo)) {
					return false;
				}
				if (groupIndexFrom >= groupIndexTo) {
					targetPosition += 1;
				}
			}
		}

		// obtain makes a copy because the delayed task reads the event after this handler returns.
		dragEvent = MotionEvent.obtain(event);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				animateVacant(dragEvent);
			}
		}, 20);

		refreshAfterMove(true, bookContext.getBookListAdapter(), uuidTo, shelfIdTo);

		BookListActivity activity = bookContext.getBookListActivity();

		int groupMoveFrom = activity.findBookPosition(uuidFrom, shelfIdFrom);
		int groupMoveTo1;
		// viewTo is the row picked before any shift. For a group drop, the group comes from the
		// flat position, minus one when it was incremented.
		if (bookContext.findSubtitle(viewTo) != null) {
			groupMoveTo1 = activity.findBookPosition(uuidTo, shelfIdTo);
		} else {
			if (incremented) {
				groupMoveTo1 = activity.getGroupPositionForFlat(targetPosition - 1);
			} else {
				groupMoveTo1 = activity.getGroupPositionForFlat(targetPosition);
			}
		}

		Long bookShelfFrom = activity.getItemId2(groupMoveFrom);
		Long bookShelfTo = activity.getItemId2(groupMoveTo1);

		//未登録本棚以外を対象とする。
		if (!BookshelfStore2.MINUS_ONE.equals(bookShelfFrom)) {
			//移動元本棚の操作ログ
			BookshelfSyncController.ShelfChangeLog log = new BookshelfSyncController.ShelfChangeLog();
			// Before and after carry the same shelf id, and syncShelfAndReload runs at once. A
			// move between two real shelves syncs the source first, then the target.
			log.before.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(bookShelfFrom));
			log.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(bookShelfFrom));
			BookshelfSyncController record = new BookshelfSyncController(activity, BookshelfSyncController.BookshelfScreen.BOOK_LIST, BookshelfSyncController.BookshelfAction.BOOK_SORT, null, log);
			record.syncShelfAndReload();
		}

		//未登録本棚以外を対象とする。
		if (!BookshelfStore2.MINUS_ONE.equals(bookShelfTo)) {
			//移動先本棚の操作ログ
			BookshelfSyncController.ShelfChangeLog log = new BookshelfSyncController.ShelfChangeLog();
			log.before.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(bookShelfTo));
			log.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(bookShelfTo));
			BookshelfSyncController record = new BookshelfSyncController(activity, BookshelfSyncController.BookshelfScreen.BOOK_LIST, BookshelfSyncController.BookshelfAction.BOOK_SORT, null, log);
			record.syncShelfAndReload();
		}

		return true;
	}

	public void cancelMove() {
		// Ends the drag with restoreOrder true, so the popup, the animator and the origin fields
		// are all cleared.
		finishMove(null, true);
	}

	public boolean finishMove(MotionEvent event, boolean restoreOrder) {
		if (KReaderLog.enabled) {
			KReaderLog.debug("moveBookEnd event:" + event);
		}
		// Returns false when no drag is in progress; otherwise it always resets and returns true.
		if (!moving) {
			if (KReaderLog.enabled) {
				KReaderLog.debug("moveBookEnd !isMoving");
			}
			return false;
		}
		finishDrag(restoreOrder);

		return true;
	}

	public boolean onMoveEvent(MotionEvent event) {
		if (scrollTimer != null) {
			scrollTimer.cancel();
			scrollTimer = null;
		}
		if (event == null)
			return false;
		if (!moving)
			return false;
		if (dragTouchView == null) {
			return false;
		}

		// While the first visible position is 0 or 1, row 2 is the top reference. Example: first
		// visible 0 uses row 2; first visible 5 uses row 5.
		int firstIdx = listController.getFirstVisiblePositionUi() > 1 ? listController.getFirstVisiblePositionUi() : 2;
		View firstView = listController.getChildAtPosition(firstIdx);
		View lastView = listController.getChildAtPosition(listController.getLastVisiblePositionUi());

		// Every edge or animation action depends on the popup accepting the move; a refusal
		// returns false.
		boolean result = dragTouchView.moveTo(event, dragHeight);
		if (result) {
			// Within half a drag height of the top reference row: at the list top only the vacant
			// animation runs. Otherwise a timer scrolls one row up every 250 ms, posting to the
			// activity handler because Timer tasks run on their own thread.
			if ((event.getY() <= firstView.getTop() + (dragHeight / 2))
					|| (event.getY() <= firstView.getTop() + (dragHeight / 2))) {
				if (listController.getFirstVisiblePositionUi() <= 0) {
					animateVacant(event);
				} else {
					scrollTimer = new Timer();
					scrollTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							bookContext.getBookListActivity().handler.post(new Runnable() {
								@Override
								public void run() {
									int firstPosition = listController.getFirstVisiblePositionUi();
									listController.setPointSelectionUi(firstPosition - 1);
								}
							});
						}
					}, 0, 250);
				}
			} else if ((event.getY() >= lastView.getTop()) || (event.getY() >= lastView.getTop())) {
				// At or below the top of the last visible row, downward scrolling runs the same
				// way unless no row follows.
				if (isLastGroup(listController.getLastVisiblePositionUi())) {
					animateVacant(event);
				} else {
					scrollTimer = new Timer();
					scrollTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							bookContext.getBookListActivity().handler.post(new Runnable() {
								@Override
								public void run() {
									int firstPosition = listController.getFirstVisiblePositionUi();
									listController.setPointSelectionUi(firstPosition + 1);
								}
							});
						}
					}, 0, 250);
				}
			} else {
				animateVacant(event);
			}
			// After any branch, animations are reset, leaving only the row under the finger.
			int positionTmp = listController.positionForOffset(0, (int) event.getY());
			positionTmp = clampPositionY(event.getY(), positionTmp);
			View viewTmp = listController.getChildAtPosition(positionTmp);
			vacantAnimator.resetVisibleAnimations(viewTmp);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Cancels only while the popup is showing, the same test as isLanding.
	 */
	public void cancelMoveIfLanding() {
		if (dragTouchView == null) return;
		boolean isPopupShowing = dragTouchView.isPopupShowing();
		if (!isPopupShowing) return;
		cancelMove();
	}

}
