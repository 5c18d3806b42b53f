package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookshelfStore2;

import app.sync.ReadingNotesSyncTask;
import app.sync.MemoUpdateTask;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.reader.view.Orientation;
import com.talbeza.bookreader.B_2;
import com.talbeza.bookreader.BookPageView;
import java.util.LinkedList;
import java.util.Map;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.ShareHelper;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.ScreenUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

import util001.framework.init.AppStrings;

public class PageViewActivity extends KreaderBaseActivity
		implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, MemoUpdateTask.Callback {

	BookInfoSource       book;
	BookshelfStore2      bookRepository;

	BookPageView         pageView;

	private int pageIndex = 0;
	int currentPage;
	private int lastOrientation;

	private boolean paused = false;
	private boolean isLoading = false;
	private boolean isCopyAllowed = false;

	private boolean hasPickedUri = false;

	boolean flag = false;

	private boolean isVisible = true;
	private LinkedList history;
	private LinkedList secondaryAreas;
	private Map highlightMap;

	private B_2[] pageAreaArray;
	String bookId4;
	private String bookId;
	private LinearLayout footerView;
	private LinearLayout toolbarLayout;
	private View headerView;
	private View contentView;
	private View bottomBar2;
	private View contentView2;

	int bottomMargin = 0;

	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			PageViewActivity.this.onLayoutChanged();
		}
	};


	/**
	 * Vertical paging or disabled page flip shows the menu bar and base frame; otherwise the
	 * footer and toolbar are shown, when present.
	 */
	private void applyViewVisibility() {
		if (headerView != null) {
			contentView.setBackgroundResource(2131231529);
			bottomBar2.setBackgroundResource(2131231529);
			headerView.setBackgroundResource(2131231529);
			contentView2.setBackgroundResource(2131231529);
		}
		if (isPagingSupported() && getViewerSettings().getScrollDirectionType() == Orientation.VERTICAL ||
		    isPageFlipDisabled()) {
			findViewById(2131297994).setVisibility(View.VISIBLE);
			findViewById(2131296900).setVisibility(View.VISIBLE);
		} else {
			if (footerView != null) {
				footerView.setVisibility(View.VISIBLE);
			}

			if (toolbarLayout != null) {
				toolbarLayout.setVisibility(View.VISIBLE);
			}
		}

		// Margins are recomputed before updateLayout so the layout pass sees the new padding.
		updateLayoutMargins();
		updateLayout();
	}

	/**
	 * Rebuilds history and secondaryAreas on every call. With a null area array or a single area
	 * the image is treated as single-area.
	 */
	final void prepareShareImage(Map highlightMap) {
		this.history = new LinkedList<>();
		this.secondaryAreas = new LinkedList<>();
		this.highlightMap = highlightMap;
		B_2[] pageAreas = this.pageAreaArray;
		boolean mulitiArea = false;
		if (pageAreas != null) {
			for (B_2 pageArea : pageAreas) {
				KReaderLog.info(new StringBuilder().append("[share image] pageArea : ").append(pageArea.a()).toString());

				this.history.add(pageArea);
			}
			mulitiArea = 1 < this.history.size();
		}

		Display activityWindow = this.getWindowManager().getDefaultDisplay();
		Point point = new Point(0, 0);
		activityWindow.getSize(point);
		KReaderLog.info("[share image] ScreenSize : (" + point.x + AppStrings.SIZE_SEPARATOR + point.y + AppStrings.SIZE_SUFFIX);
		KReaderLog.info(new StringBuilder().append("[share image] zoomScale : * ").append(pageView.getScale()).toString());
		this.showShareImage(point.x, point.y, mulitiArea);
	}

	private void updateSlideAnimation() {
		EpubViewerSettings.PageAnimationType pageAnimationType = getViewerSettings().selectPageAnimationType(isPagingSupported(), book.isHidden());
		// No animation with page flip enabled becomes a slide lasting zero, so pages still change
		// by sliding.
		if (pageAnimationType == EpubViewerSettings.PageAnimationType.NONE && !isPageFlipDisabled()) {
			pageView.setPageAnimationType(BookPageView.x_2.SLIDE);
			pageView.setSlideAnimationDuration(0);
		} else if (BuildVariant.isDebugBuild()) {
			pageView.setSlideAnimationDuration(getViewerSettings().getAnimationDuration());
		} else if (BuildVariant.isStgConfig()) {
			pageView.setSlideAnimationDuration(getViewerSettings().getAnimationDuration());
		} else {
			pageView.setSlideAnimationDuration(getLayoutWidth());
		}
	}

	/**
	 * Exactly one of the two views is visible. INVISIBLE keeps the other's space in the layout.
	 */
	private void updatePageVisibility() {
		if (isPagingSupported() && getViewerSettings().getScrollDirectionType() == Orientation.VERTICAL ||
		    isPageFlipDisabled()) {
			findViewById(2131297587).setVisibility(View.INVISIBLE);
			findViewById(2131297255).setVisibility(View.VISIBLE);
		} else {
			findViewById(2131297587).setVisibility(View.VISIBLE);
			findViewById(2131297255).setVisibility(View.INVISIBLE);
		}
	}

	final void shareBook() {
		new Intent("android.intent.action.SEND").setType("text/plain");
		String localPath = bookRepository.findBook(bookId4).getLocalPath(this);
		boolean isNews = bookRepository.findBook(bookId4).isNew();
		String commentText;
		// New books share empty text; others get the formatted string, plus an acode parameter
		// when an affiliate code is set.
		if (isNews) {
			commentText = "";
		} else {
			commentText = getString(2131756211, bookId4);
			final String affiliateCode = AppPreferences.getAffiliateCode(this);
			if (!EpubTextUtils.isNullOrEmpty(affiliateCode)) {
				commentText = commentText + "?acode=" + affiliateCode;
			}
		}

		// Set before the share sheet opens.
		hasPickedUri = true;
		ShareHelper.shareToSns(this, bookId4, commentText, localPath, 0, null, null, null);
	}

	/**
	 * Derives padding for the menu footers and margins for the menu bar and base frame from the
	 * bar, notch and multi-window state. Every margin is zero in multi-window.
	 */
	private void updateLayoutMargins() {
		int statusBarHeight = DisplayCutoutHelper.getDisplayValue(this);
		Display display = this.getWindowManager().getDefaultDisplay();
		final Point realSize = new Point(0, 0);
		final Point displaySize = new Point(0, 0);
		int sdkVersion = Build.VERSION.SDK_INT;
		display.getRealSize(realSize);
		display.getSize(displaySize);

		int marginBottom;
		int marginRight;
		if (isInMultiWindow()) {
			marginBottom = 0;
			marginRight = 0;
		} else {
			if (DisplayCutoutHelper.NotchInfo.hasNotch) {
				statusBarHeight = DisplayCutoutHelper.getStatusBarHeightLegacy(getWindow());
				marginBottom = DisplayCutoutHelper.getNavBarHeight(getWindow());
				marginRight = DisplayCutoutHelper.getNavBarHeight(getWindow());
			} else {
				// the navigation bar takes the space between the real and the usable display size
				marginBottom = realSize.y - displaySize.y;
				// In landscape the bar sits at the side, so the width difference is used. Example:
				// real width 2400, usable 2280 gives 120.
				marginRight = realSize.x - displaySize.x;
			}
			headerView.getLayoutParams().height = realSize.y;
			contentView2.getLayoutParams().height = realSize.y;

			int notchTopValue = DisplayCutoutHelper.NotchInfo.topNotchHeight;
			// Portrait always subtracts the top notch height from the bottom margin; landscape
			// subtracts it from the right margin only on API 30 and below.
			if (!ScreenUtils.isLandscape(getApplicationContext())) {
				marginBottom -= notchTopValue;
			} else if (sdkVersion <= 30) {
				marginRight -= notchTopValue;
			}
		}

		boolean isReverseLandscape = DisplayCutoutHelper.isReverseLandscape(getWindow());

		int marginLeft;
		int marginTop;
		if (!isInMultiWindow() && !DisplayCutoutHelper.NotchInfo.hasNotch) {
			// in reverse landscape the navigation bar sits on the left side
			marginLeft = getViewerSettings().isNavigationbar() && isReverseLandscape ? marginRight : 0;
			marginTop = getViewerSettings().isStatusbar() ? statusBarHeight : 0;
			// This must run after marginLeft has copied marginRight: in reverse landscape the bar
			// width moves to the left and the right side is cleared.
			if (!getViewerSettings().isNavigationbar() || isReverseLandscape) {
				marginRight = 0;
			}
			if (!getViewerSettings().isNavigationbar()) {
				marginBottom = 0;
			}
		} else if (DisplayCutoutHelper.NotchInfo.hasNotch && !isInMultiWindow()
				&& ScreenUtils.isLandscape(getApplicationContext())) {
			// With a notch in landscape only side padding survives; top and bottom are cleared
			// below.
			marginLeft = getViewerSettings().isNavigationbar() && isReverseLandscape ? marginRight : 0;
			if (!getViewerSettings().isNavigationbar() || isReverseLandscape) {
				marginRight = 0;
			}
			marginBottom = 0;
			marginTop = 0;
		} else {
			marginBottom = 0;
			marginRight = 0;
			marginLeft = 0;
			marginTop = 0;
		}

		if (flag && DisplayCutoutHelper.isGestureNavBar() &&
				ScreenUtils.isLandscape(getApplicationContext())) {
			marginRight = 0;
			marginLeft = 0;
		}

		// Earlier steps leave at most one side margin nonzero: left in reverse landscape, right
		// otherwise. Clearing that side means that when flag is false, a landscape window outside
		// multi-window gets no side padding at all.
		if (!flag && !isInMultiWindow() &&
				ScreenUtils.isLandscape(getApplicationContext())) {
			if (isReverseLandscape) {
				marginLeft = 0;
			} else {
				marginRight = 0;
			}
		}

		// Outside multi-window both heights were just reset to the real screen height, so repeated
		// calls don't stack; in multi-window all four margins are zero. Example: real height 2400,
		// top 80, bottom 120 leaves 2200.
		headerView.getLayoutParams().height = headerView.getLayoutParams().height - marginTop - marginBottom;
		contentView2.getLayoutParams().height = contentView2.getLayoutParams().height - marginTop - marginBottom;

		LinearLayout menuFooterRight = (LinearLayout) findViewById(2131297716);
		menuFooterRight.setPadding(
				0,
				0,
				marginRight,
				0);

		LinearLayout menuFooterLeft = (LinearLayout) findViewById(2131297430);
		menuFooterLeft.setPadding(
				marginLeft,
				0,
				0,
				0);

		LinearLayout menuFooter = (LinearLayout) findViewById(2131297587);
		menuFooter.setPadding(
				marginLeft,
				marginTop,
				marginRight,
				marginBottom);

		final View menuBar = (LinearLayout) findViewById(2131297994);
		final View baseFrame = (LinearLayout) findViewById(2131296900);

		ViewGroup.MarginLayoutParams menuBarParams = (FrameLayout.LayoutParams) menuBar.getLayoutParams();
		ViewGroup.MarginLayoutParams baseFrameParams = (FrameLayout.LayoutParams) baseFrame.getLayoutParams();
		final boolean isNotch = DisplayCutoutHelper.NotchInfo.hasNotch;

		if (!isNotch) {
			menuBarParams.setMargins(0, statusBarHeight, 0, 0);
			menuBar.setLayoutParams(menuBarParams);
			baseFrameParams.setMargins(0, 0, 0, lastOrientation == 1 ? bottomMargin : 0);
			baseFrame.setLayoutParams(baseFrameParams);
			// Devices without a notch stop here; the notch path below also adds the bottom notch
			// height.
			return;
		}

		int menuBarMargin = statusBarHeight;
		if (lastOrientation == 1) {
			// With a notch, statusBarHeight was taken from the legacy helper, but when
			// lastOrientation is 1 the top notch height is used instead.
			menuBarMargin = DisplayCutoutHelper.NotchInfo.topNotchHeight;
		}
		menuBarParams.setMargins(0, menuBarMargin, 0, 0);
		menuBar.setLayoutParams(menuBarParams);

		if (lastOrientation == 1) {
			baseFrameParams.setMargins(0, 0, 0, bottomMargin + DisplayCutoutHelper.NotchInfo.bottomNotchHeight);
		} else {
			baseFrameParams.setMargins(0, 0, 0, 0);
		}
		baseFrame.setLayoutParams(baseFrameParams);
	}
}
