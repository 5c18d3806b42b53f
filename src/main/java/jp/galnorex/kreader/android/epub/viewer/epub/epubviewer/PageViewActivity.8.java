package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.bookshelf.ui.BookInfoSource;
import app.books.api.ReadingRecord;
import app.reader.view.Orientation;
import app.reader.view.ResultConsumer;
import app.sync.MemoUpdateTask;
import app.sync.ReadingNotesSyncTask;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.format.Time;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.talbeza.bookreader.B_2;
import com.talbeza.bookreader.BookPageView;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

import util001.framework.init.AppStrings;

public class PageViewActivity extends KreaderBaseActivity
		implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, MemoUpdateTask.Callback {

	private long mReadStartTime;
	ReadingRecord bookData;
	private Time endTime;
	Time endTime2;
	private int lastPage;
	private int maxPageNumber;
	private int minPageNumber;
	private int currentPageNumber;
	private int previousPageNum;
	/** 現在表示しているページに対応する読了率の最大値 */
	private double maxProgress;
	private int totalPageCount;
	private double minProgress;
	private double pageRatio;
	int currentPage;
	private ArrayList readPages;
	private String bookId;
	private boolean pendingFlag;
	private LinkedList history;
	BookPageView pageView;
	private LinkedList secondaryAreas;
	private Map highlightMap;
	private String bookName;
	BookInfoSource book;
	String bookId4;
	private LinearLayout toolbarLayout;
	private boolean finishRequested = false;
	private int lastLayoutWidth = Integer.MIN_VALUE;
	boolean isReady = false;
	private int pageIndex = 0;
	private boolean isLoading = false;
	private boolean isVisible = true;
	private boolean finishing = false;
	protected double lastProgress = -1;
	int selectedIndex = -1;

	/**
	 * 読書ノートの値を設定する
	 */
	final void saveReadingNotes(Intent data) {
		updateProgress();
		int lastPageNum = currentPageNumber;
		// mReadStartTime must be in epoch seconds, because it is subtracted from the current time
		// in seconds.
		long readSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - mReadStartTime;
		double endRate = 0;
		if (data != null) {
			int totalPageCount = this.totalPageCount;
			double proRate = lastProgress;
			// A negative lastProgress, such as the initial -1, is treated as a finished read:
			// progress 100 and the last page set to the total page count.
			if(0 > proRate){
				lastProgress = 100;
				lastPage = totalPageCount;
				setAmountReadPages(1);
			}
			// The first page is reported as end page 0 with rate 0. The stored end page still
			// becomes 1 further down.
			if(1 == lastPageNum) {
				// 1ページ目の場合は終了ページを0とする
				lastPageNum = 0;
				endRate = 0;
			} else {
				lastPageNum = previousPageNum;
				// The end rate comes from the previous page. For example, page 30 of 120 gives
				// 25.0.
				endRate = previousPageNum/(double)totalPageCount*100;
			}
		} else {
			// finishRequested is consumed once, so only this save uses the previous page.
			if (finishRequested){
				lastPageNum = previousPageNum;
				finishRequested = false;
			}
			if(1 == lastPageNum) {
				lastPageNum = 0;
				endRate = 0;
			} else {
				endRate = pageRatio;
			}
		}
		double startRate;
		double startProgress = lastProgress;
		// Progress wraps at 100, so a session that passes the end and restarts still counts
		// forward. For example, starting at 80 and ending at 30 gives 30 - 80 + 100 = 50.
		if (endRate < startProgress ) {
			startRate = endRate - startProgress + 100;
		} else {
			startRate = endRate - startProgress;
		}
		pageIndex = lastPageNum;
		// With no bookData nothing is recorded. If the page is not loaded and the book is not
		// completed, the record is discarded.
		if (bookData == null) {
			return;
		} else if (!isPageLoaded()) {
			if(!book.isCompleted()) {
				bookData = null;
				return;
			}
		}
		// A negative duration means the start time is later than now, so the record is dropped
		// instead of sent.
		if(0 > readSeconds) {
			bookData = null;
			return;
		}
		bookData.setUuid(bookId4);
		bookData.setReadSeconds(readSeconds);
		bookData.setReadRate(startRate);
		bookData.setStartRate( lastProgress );
		bookData.setEndRate(endRate);
		// Page 0 is never stored; it is reported as 1.
		bookData.setStartPage(lastPage != 0 ? lastPage : 1);
		bookData.setEndPage(lastPageNum != 0 ? lastPageNum : 1);
		// A selected index is used for one save only and then reset to -1.
		if(0 <= selectedIndex){
			bookData.setAmountPage(selectedIndex);
			selectedIndex=-1;
		}else{
			bookData.setAmountPage(currentPage != 0 ? currentPage : 1);
		}
		KReaderLog.info("======== readingNotes ========");
		KReaderLog.info(book.getTitle());
		KReaderLog.info(AppStrings.readSecondsLabel + bookData.getReadSeconds());
		KReaderLog.info(AppStrings.totalPageCountLabel + pageView.getTotalPageCount());
		KReaderLog.info(AppStrings.startRateLabel + bookData.getStartRate());
		KReaderLog.info(AppStrings.endRateLabel + bookData.getEndRate());
		KReaderLog.info(AppStrings.endPageLabel + bookData.getEndPage());
		KReaderLog.info(AppStrings.startPageLabel + bookData.getStartPage());
		KReaderLog.info(AppStrings.readRateLabel + bookData.getReadRate());
		KReaderLog.info(AppStrings.amountPageLabel + bookData.getAmountPage());
		KReaderLog.info("=============================");

		// With a single page the max and min rates are both sent as 0.
		if (maxPageNumber == 1){
			bookData.setMaxRate(0.0);
			bookData.setMinRate(0.0);
		} else{
			bookData.setMaxRate(maxProgress);
			bookData.setMinRate(minProgress);
		}

		bookData.setStartTime(endTime.format3339(false));
		bookData.setEndTime(endTime2.format3339(false));
		bookData.setPages(readPages);
		KReaderLog.info("===== KADOKAWA subscriptionNotes =====");
		KReaderLog.info(AppStrings.maxPageNumberLabel + maxPageNumber);
		KReaderLog.info(AppStrings.minPageNumberLabel + minPageNumber);
		KReaderLog.info(AppStrings.maxRateLabel + bookData.getMaxRate());
		KReaderLog.info(AppStrings.minRateLabel + bookData.getMinRate());
		KReaderLog.info(AppStrings.startTimeLabel + endTime.format3339(false));
		KReaderLog.info(AppStrings.endTimeLabel + endTime2.format3339(false));
		KReaderLog.info(AppStrings.pagesLabel + bookData.getPagesText());
		KReaderLog.info("=============================");
	}

	/**
	 * ページのビットマップを取得してシェア処理に受け渡す。
	 * @param viewWidth
	 *            ページ表示領域の幅
	 * @param viewHeight
	 *            ページ表示領域の高さ
	 * @param multiScreenshot
	 *            　2ページ以上を含むスクリーンショットを作る
	 */
	private void renderPageBitmap(final int viewWidth, final int viewHeight, final boolean multiScreenshot) {
		final B_2 region;
		// Left-to-right or vertical layouts take regions from the front of history; otherwise they
		// come from the back.
		if (isLeftToRight() || getViewerSettings().getOrientation() == Orientation.VERTICAL) {
			region = (B_2) history.poll();
		} else {
			region = (B_2) history.pollLast();
		}
		final int regionIndex = region != null ? region.a() : getPageIndex();
		pageView.l1(regionIndex, viewWidth, viewHeight, new ResultConsumer<Bitmap>() {
			@Override
			public void accept(Bitmap bitmap) {
				if (bitmap == null) {
					shareScreenshot(null);
					return;
				}
				final int currentTextureWidth = bitmap.getWidth();
				final int currentTextureHeight = bitmap.getHeight();
				RectF bounds = region.b();
				if (!multiScreenshot) {
					shareScreenshot(cropForShare(currentTextureWidth, currentTextureHeight, bounds, bitmap));
				} else {
					// Each callback stores one cropped area and renders the next region until
					// history is empty. Then all areas are joined in one bitmap.
					if (history.isEmpty()) {
						secondaryAreas.add(cropForShare(currentTextureWidth, currentTextureHeight, bounds, bitmap));
						int bitmapWidth = 0;
						int bitmapHeight = 0;
						for (Iterator i = secondaryAreas.iterator(); i.hasNext();) {
							Bitmap area = (Bitmap) i.next();
							// Horizontal layouts sum widths and vertical layouts sum heights. For
							// example, two 500x800 areas side by side give 1000x800.
							if (getViewerSettings().getOrientation() == Orientation.HORIZONTAL) {
								bitmapWidth += area.getWidth();
								bitmapHeight = area.getHeight();
							} else {
								bitmapWidth = area.getWidth();
								bitmapHeight += area.getHeight();
							}
						}
						Bitmap newTexture = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(newTexture);
						int position = 0;
						if (getViewerSettings().getOrientation() == Orientation.HORIZONTAL) {
							for (Iterator i = secondaryAreas.iterator(); i.hasNext();) {
								Bitmap area = (Bitmap) i.next();
								canvas.drawBitmap(area, position, 0, null);
								position += area.getWidth();
							}
						} else {
							for (Iterator i = secondaryAreas.iterator(); i.hasNext();) {
								Bitmap area = (Bitmap) i.next();
								canvas.drawBitmap(area, 0, position, null);
								position += area.getHeight();
							}
						}
						shareScreenshot(newTexture);
					} else {
						secondaryAreas.add(cropForShare(currentTextureWidth, currentTextureHeight, bounds, bitmap));
						renderPageBitmap(viewWidth, viewHeight, multiScreenshot);
					}
				}
			}
		});
	}

	/**
	 * 現在の読了率を book に設定する
	 * @param view
	 * @param book
	 */
	final void updateReadingPercent(BookPageView view, BookInfoSource book) {

		if (view == null || view.D0()) {
			book.setReadingProgress(-1);
			if (KReaderLog.enabled) {
				KReaderLog.debug("setReadingPercent val:" + book.getFontSize());
			}
			return;
		}
		// 現在の読み取り率を設定
		// 読み取り率 ＝＝＝＝＝＞ 現在の読んでいるページ数÷全ページ数
		int nowPageNo = getPageIndex();
		int allPageNo = view.getTotalPageCount();
		if (KReaderLog.enabled) {
			KReaderLog.debug("setReadingPercent allPageNo val:" + allPageNo);
		}
		// Without a page count the stored progress is left unchanged.
		if (allPageNo <= 0) {
			return;
		}
		if (allPageNo == nowPageNo) {
			book.setSample(true);
		}

		int per = allPageNo;
		// Integer division truncates, and 0 is raised to 1. For example, page 3 of 400 gives 0,
		// stored as 1; page 50 of 200 gives 25.
		per = nowPageNo * 100 / per;
		int persent = (per != 0) ? per : 1;

		book.setReadingProgress(persent);
		if (KReaderLog.enabled) {
			KReaderLog.debug("setReadingPercent val:" + book.getFontSize());
		}
	}
	/**
	 * 画面の明るさをセットする
	 * @param brightness
	 *            画面の明るさ
	 */
	private void setScreenBrightness(int brightness) {
		final float BRIGHTNESS_REFERENCE = 0.01f;
		final float ALPHA = 0.9f;
		// Maps 0 to 100 onto 0.1 to 1.0, so 0 never turns the screen fully dark. For example, 50
		// gives 0.55.
		float f = brightness * BRIGHTNESS_REFERENCE * ALPHA + 0.1f;
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = f;
		getWindow().setAttributes(lp);
	}

	/**
	 * lastLayoutWidth を更新し、pendingFlag が立っていなければ読了率の最大値・最小値も更新する
	 */
	private void updateLastLayoutWidth() {
		// lastLayoutWidth holds a page number here, not a pixel width.
		if (!pendingFlag && !pageView.D0()) {
			lastLayoutWidth = getExtremePageNumber(false);
			return;
		}
		lastLayoutWidth = lastPage;
		if (pendingFlag) {
			return;
		}
		// Progress bounds are only updated when pendingFlag is clear.
		updateReadingProgress();
	}

	/**
	 * 処理しないキーの場合は false を返す
	 */
	private boolean shouldHandleKey(int keyCode) {
		// The listed key codes are left unhandled; every other code returns true.
		if (16 == keyCode) {
			return false;
		}
		if (15 == keyCode) {
			return false;
		}
		if (13 == keyCode) {
			return false;
		}
		if (14 == keyCode) {
			return false;
		}
		if (20 == keyCode) {
			return false;
		}
		if (17 == keyCode) {
			return false;
		}
		return true;
	}
	/** 読了率の最大値・最小値と、そのページ番号を更新する */
	private void updateReadingProgress () {
		int allPage = pageView.getTotalPageCount();
		// Converts the page to a percent. For example, page 60 of 240 gives 25.0.
		maxProgress = getExtremePageNumber(true)*100/(double)allPage;
		// A minimum at page 1 counts as 0 percent, not 100 divided by the page count.
		if(1 != getExtremePageNumber(false)) {
			minProgress = getExtremePageNumber(false)*100/(double)allPage;
		} else {
			minProgress = 0;
		}

		maxPageNumber = getExtremePageNumber(true);
		minPageNumber = getExtremePageNumber(false);
	}

}
