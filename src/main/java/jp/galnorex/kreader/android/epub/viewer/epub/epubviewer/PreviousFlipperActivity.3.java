package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.text.format.Time;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;
import bookshelf.Book;
import app.books.api.EpubInfo;
import app.books.api.EpubInfo.PageStruct;
import app.books.api.ReadingRecord;
import db.BookshelfStore;
import app.sync.ReadingNotesSyncTask;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import jp.galnorex.kreader.android.epub.support.BarcodeBitmaps;
import jp.galnorex.kreader.android.epub.support.BitmapCache;
import jp.galnorex.kreader.android.epub.support.ChapterNavigator;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public class PreviousFlipperActivity extends KreaderBaseActivity implements ViewerUpdateHelper.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, View.OnTouchListener{
	private BookshelfStore bookRepository;

	private static int flipCount;
	public static ReadingRecord bookHelper;
	private static int amountReadPages;//ページをめくった数
	private static Time startTime;
	public static final String BOOK_VERSION_UP_FLAG_KEY;

	private Book book;
	private int lastOrientation = Integer.MAX_VALUE;
	private int currentPage2;

	private String bookId;
	private String bookTitle;
	private int pageHeight;
	private float pageWidthRatio;
	private ViewFlipper flipper;
	private int currentPage3 = 1;
	private LinearLayout leftPageLayout;
	private View headerView;
	private View bottomPanel;
	private LinearLayout footerBar;
	private EpubInfo bookInfo;
	public static final String ACTION_NOTICE;

	private boolean debugMode = false;

	private List pageList;

	/**
	 * Groups the entries whose screen equals pageNumber. Each later match is placed by comparing
	 * its side with the current head only: side >= head's side goes first, otherwise last. For
	 * sides 1 then 2 the result is [2, 1]. An empty list means no entry for that screen.
	 */
	private LinkedList collectEntriesByPage(int pageNumber) {
		LinkedList<PageStruct> result = new LinkedList<>();
		Iterator pageIterator = pageList.iterator();

		while(pageIterator.hasNext()) {
			PageStruct page = (PageStruct)pageIterator.next();
			int screen = page.getScreen();
			if (pageNumber == screen) {
				if (result.size() == 0) {
					result.add(page);
				} else {
					int resultSide = ((PageStruct)result.peek()).getSide();
					int pageSide = page.getSide();
					if (resultSide <= pageSide) {
						result.addFirst(page);
					} else {
						result.addLast(page);
					}
				}
			}
		}

		return result;
	}

	private void addReadPages() {
		// The counter is static, so it is shared by every instance. Landscape adds 2 because a
		// spread turns two pages, for example 5 becomes 7.
		int pageCnt = amountReadPages;
		int increment;

		if(!isLandscape()) {
			increment = 1;
		} else {
			increment = 2;
		}

		amountReadPages = pageCnt + increment;
		KReaderLog.warn("amountReadPages : " + amountReadPages);
	}

	//エンターボタンが押されてない時の処理
	private boolean isNotEnterKey(int keyCode) {
		// Returns false only for key code 13.
		if( 13 == keyCode ){
			return false;
		}
		return true;
	}

	private boolean isLandscape() {
		// 2 is Configuration.ORIENTATION_LANDSCAPE. lastOrientation starts at Integer.MAX_VALUE,
		// so the view counts as portrait until the orientation is recorded.
		if(lastOrientation == 2) {
			return true;
		}

		return false;
	}

	private boolean isAtLastPage() {
		// In landscape a spread shows two pages, so the index resolved from currentPage2 is also
		// checked against the total.
		if(currentPage3 >= bookInfo.getTotalPage()) {
			return true;
		}

		if(!isLandscape()) {
			return false;
		}

		int pageNum = resolvePageIndex(currentPage2, false);
		return pageNum >= bookInfo.getTotalPage();
	}

	private boolean isInMultiWindow() {
		return isInMultiWindowMode();
	}

	/**
	 * True when at most one entry has this screen, which includes no entry at all.
	 */
	private boolean isSinglePageSpread(int screen) {
		Iterator pageIterator = this.pageList.iterator();
		int i = 0;

		while(pageIterator.hasNext()) {
			PageStruct page = (PageStruct)pageIterator.next();
			if(screen == page.getScreen()) {
				++i;
				if(i > 1) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * タッチした座標が表示してい る左ページに当てはまるか計算
	 * @return true :左ページ false:別のページ
	 */
	private boolean isTouchOnLeftPage(MotionEvent ev){
		return isTouchOnView(ev, headerView);
	}

	/**
	 * タッチした座標が表示してい る右ページに当てはまるか計算
	 * @return true :右ページ false:別のページ
	 */
	private boolean isTouchOnRightPage(MotionEvent ev){
		return isTouchOnView(ev, bottomPanel);
	}

	private boolean isTouchOnView(MotionEvent ev, View pageView){
		// Only the raw screen X is tested, and both edges count as inside. The vertical position
		// is ignored.
		boolean result = false;
		final int touchX = (int)ev.getRawX();
		int[] location = new int[2];
		pageView.getLocationOnScreen(location);
		final int left = location[0];
		final int right = left + pageView.getWidth();
		if(left <= touchX && touchX <= right){
			result = true;
		}
		return result;
	}

	/**
	 * 本文要素の幅指定する
	 */
	private void setPageWidth( int pageWidth ){
		// This does nothing until the views exist. Both widths are pageWidth * pageWidthRatio,
		// truncated, so 1000 * 0.45 gives 450.
		if ( headerView == null ) return;

		headerView.setLayoutParams( new LinearLayout.LayoutParams((int)(pageWidth*pageWidthRatio), pageHeight) );
		bottomPanel.setLayoutParams( new LinearLayout.LayoutParams((int)(pageWidth*pageWidthRatio), pageHeight) );
		adjustLayoutPadding();
		invalidatePageLayout();
	}

	private void scheduleResize(long delayMs){
		try{
			// The setting is read now and applied after the delay. A non-numeric value skips the
			// resize silently. The Handler posts to the calling thread's looper.
			final int width = Integer.parseInt( getViewerSettings().getPageWidthSetting() );
			Handler h = new Handler();
			h.postDelayed( new Runnable() {
				@Override
				public void run() {
					prepareForResize();
					setPageWidth( width );
				}
			}, delayMs );
		}catch (NumberFormatException e) {
		}
	}

	private void hideOverlays(){
		if(headerView != null) {
			headerView.setBackgroundResource(2131231528);
			bottomPanel.setBackgroundResource(2131231528);
		}
		if(leftPageLayout != null) {
			leftPageLayout.setVisibility(View.INVISIBLE);
		}
		if(footerBar != null) {
			footerBar.setVisibility(View.INVISIBLE);
		}
	}

	private void showOverlays(){
		if(headerView != null) {
			headerView.setBackgroundResource(2131231529);
			bottomPanel.setBackgroundResource(2131231529);
		}
		if(leftPageLayout != null) {
			leftPageLayout.setVisibility(View.VISIBLE);
		}
		if(footerBar != null) {
			footerBar.setVisibility(View.VISIBLE);
		}
		adjustLayoutPadding();
		invalidatePageLayout();
	}

	private void showBottomBar(){
		View bottomBar = findViewById(2131297587);
		bottomBar.setVisibility(View.VISIBLE);
	}

	private void applyFullscreen() {
		boolean isFullscreen = getViewerSettings().isFullscreenEnabled();

		// The two branches differ only in the window flags. The helper calls that follow are the
		// same in both.
		if(isFullscreen || isInMultiWindow()) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			DisplayCutoutHelper.setImmersiveMode(getViewerSettings().isFullscreenEnabled(), getViewerSettings().isStatusBarVisible(), this.getWindow().getDecorView(), isInMultiWindow());
			applyStatusBarLayout(getViewerSettings().isFullscreenEnabled(), getViewerSettings().isFullscreenEnabled());
			this.updateMenuLayout(getViewerSettings().isStatusBarVisible(), getViewerSettings().isStatusBarVisible());
		} else {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			DisplayCutoutHelper.setImmersiveMode(getViewerSettings().isFullscreenEnabled(), getViewerSettings().isStatusBarVisible(), this.getWindow().getDecorView(), isInMultiWindow());
			applyStatusBarLayout(getViewerSettings().isFullscreenEnabled(), getViewerSettings().isFullscreenEnabled());
			this.updateMenuLayout(getViewerSettings().isStatusBarVisible(), getViewerSettings().isStatusBarVisible());
		}

	}

	/**
	 * 解像度に合わせて画像を拡縮します。
	 * @param origin 元画像
	 * @return 処理結果画像。
	 */
	private Bitmap scaleBitmapToScreen(Bitmap origin) {
		int width = origin.getWidth();
		int height = origin.getHeight();
		float ratoX;
		float ratoY;
		float ratio;
		Display display = this.getWindowManager().getDefaultDisplay();
		float screenWidth = display.getWidth();
		float screenHeight = display.getHeight();
		// The smaller ratio is used so the whole image fits with its aspect kept. For a 1000x2000
		// image on a 1080x1920 screen, ratioX is 1.08 and ratioY is 0.96. The image is scaled by
		// 0.96 to 960x1920.
		ratoX = screenWidth / width;
		ratoY = screenHeight / height;
		Matrix matrix = new Matrix();
		if(ratoX > ratoY) {
			ratio = ratoY;
		} else {
			ratio = ratoX;
		}

		matrix.postScale(ratio, ratio);
		Bitmap scaleImg = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
		return scaleImg;
	}

	final void openBook() {
		// Reading notes are saved before the chapter is resolved.
		this.saveReadingNotes();
		ChapterNavigator.resolveChapterById(this.getCurrentChapterId(), this.bookInfo, new ChapterNavigator.NavigationCallback() {
			@Override
			public void onEmpty() {
				if(KReaderLog.enabled) {
					Toast.makeText(PreviousFlipperActivity.this, "しおりの変換に失敗しました " + "sendServer", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onPage(String resourcePath) {
				// A null or empty path ends the callback with nothing stored.
				if(EpubTextUtils.isNullOrEmpty(resourcePath)) {
					return;
				}

				if(book != null) {

					boolean succeed = PreviousFlipperActivity.this.bookRepository.insertBook(book, resourcePath, -1L, book.getFontSize(), book.isDownloadComplete(), -1L);
					// If the insert fails, the book is not updated and no sync starts.
					if(!succeed) {
						return;
					}

					PreviousFlipperActivity.this.book.setAuthorKana(resourcePath);
					// Sync starts if any one of the three conditions holds, checked in this order.
					if(PreviousFlipperActivity.this.needsLastReadingPoint()) {
						ReadingNotesSyncTask.start(PreviousFlipperActivity.this.getApplicationContext(), bookId, bookHelper, PreviousFlipperActivity.this);
					} else if(PreviousFlipperActivity.this.isSyncReadingInfo()) {
						ReadingNotesSyncTask.start(PreviousFlipperActivity.this.getApplicationContext(), bookId, bookHelper, PreviousFlipperActivity.this);
					} else if(book.isCompleted()) {
						ReadingNotesSyncTask.start(PreviousFlipperActivity.this.getApplicationContext(), bookId, bookHelper, PreviousFlipperActivity.this);
					}
				}
			}
		});
	}

	/**
	 * バーコード画像を表示します。
	 * @param s バーコード化したい文字列
	 */
	private void showPageImage(String s, boolean needBlank) {
		ImageView iv = (ImageView)findViewById(2131296409);
		// The old drawable is cleared before the new barcode bitmap is set.
		iv.setImageDrawable(null);
		iv.setImageBitmap(BarcodeBitmaps.createCode128Bitmap(s, needBlank));
		// An alpha of 85 out of 255 draws the image at about one third opacity.
		iv.setImageAlpha(85);
	}

	private void addPageViews(PageStruct pageLeft, PageStruct pageRight, boolean addFirst, boolean forceUpdate) {
		PageStruct leftSide;
		PageStruct rightSide;
		// Side 1 is taken as the left page and side 2 as the right. pageLeft must not be null. If
		// its side is neither 1 nor 2, pageRight fills both slots.
		if(pageLeft.getSide() == 1) {
			leftSide = pageLeft;
		} else {
			leftSide = pageRight;
		}

		if(pageLeft.getSide() == 2) {
			rightSide = pageLeft;
		} else {
			rightSide = pageRight;
		}

		int pageNumber;
		String leftPageName = null;
		String rightPageName = null;
		if(leftSide != null) {
			leftPageName = String.valueOf(leftSide.getPage());
		}

		if(rightSide != null) {
			rightPageName = String.valueOf(rightSide.getPage());
		}

		if(leftPageName != null && rightPageName != null) {
			String[] pages = new String[]{leftPageName, rightPageName};
			loadPageImages(bookId, pages, forceUpdate);
			pageNumber = leftSide.getScreen();
		} else if(leftPageName != null) {
			String[] pages = new String[]{leftPageName};
			loadPageImages(bookId, pages, forceUpdate);
			pageNumber = leftSide.getScreen();
		} else {
			String[] pages = new String[]{rightPageName};
			loadPageImages(bookId, pages, forceUpdate);
			pageNumber = rightSide.getScreen();
		}

		// With forceUpdate, only the page images are loaded. No view is built and the flipper is
		// not changed.
		if(forceUpdate) {
			return;
		}

		View pageLayout = View.inflate(this, 2131493134, null);

		ImageView imageview = null;
		Bitmap bm;
		if(leftSide != null) {
			imageview = (ImageView)pageLayout.findViewById(2131297357);
			bm = loadPageBitmap(leftSide.getPage());
			imageview.setImageBitmap(bm);
			if(bm == null) {
				pageLayout.findViewById(2131297499).setVisibility(View.VISIBLE);
			} else {
				pageLayout.findViewById(2131297499).setVisibility(View.GONE);
				// Once the bitmap is set on the view, its cache entry is dropped. The view keeps
				// the reference.
				BitmapCache.remove(String.valueOf(leftSide.getPage()));
			}
		} else {
			pageLayout.findViewById(2131297499).setVisibility(View.GONE);
		}

		if(rightSide != null) {
			imageview = (ImageView)pageLayout.findViewById(2131297358);
			bm = loadPageBitmap(rightSide.getPage());
			imageview.setImageBitmap(bm);
			if(bm == null) {
				pageLayout.findViewById(2131297500).setVisibility(View.VISIBLE);
			} else {
				pageLayout.findViewById(2131297500).setVisibility(View.GONE);
				BitmapCache.remove(String.valueOf(rightSide.getPage()));
			}
		} else {
			pageLayout.findViewById(2131297500).setVisibility(View.GONE);
		}

		// the page container two levels above the last image view receives the id and touch handling
		View parent = (LinearLayout)imageview.getParent().getParent();
		// The container's id is the screen number, so the page can be looked up by screen later.
		parent.setId(pageNumber);
		parent.setOnTouchListener(this);
		// addFirst inserts at index 0, ahead of the pages already in the flipper.
		if(addFirst) {
			flipper.addView(pageLayout, 0);
		} else {
			flipper.addView(pageLayout);
		}
	}

}
