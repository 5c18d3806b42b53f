package com.talbeza.bookreader;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import app.reader.view.ImageLoaderCallback;
import app.reader.view.PageArrayListener;
import app.reader.view.ResultConsumer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import jp.welvimex.android.chogazo.core.PageView;
import jp.welvimex.android.mars.core.ErrorInfo;
import jp.welvimex.android.mars.core.PageChangeListener;
import jp.welvimex.android.mars.core.PageSurfaceView;

/**
 * Frame layout that hosts a PageView and a PageSurfaceView and turns their callbacks into calls on
 * the listeners set on this view.
 */
public class BookPageView extends FrameLayout {
	
	private final DisplaySettings bookConfig;
	
	private PageView bookView;
	private PageSurfaceView marsView;
	
	// 入力/出力
	private TapListener tapEventListener;
	private PinchListener scaleListener;
	private PageArrayListener scrollListener;
	private PageImageView fileHandler;
	private ImageLoaderCallback externalMediaPlayerListener;
	
	private final PageStateTracker pageChangeListener2 = new PageStateTracker();
	private final ReaderEventListener chogazoListener = new ReaderEventListener();
	private final TouchListener itemLoadListener3 = new TouchListener();
	private final AudioPlaybackChecker chogazoStateChecker = new AudioPlaybackChecker();
	private final jp.welvimex.android.mars.core.MediaPlaybackPolicy cacheCounter = new jp.welvimex.android.mars.core.MediaPlaybackPolicy();
	
	// 実行中の検索コールバック
	private final ArrayList markerList = new ArrayList<>();
	private final PageOverlayManager linkHighlighter = new PageOverlayManager(this);

	private MotionEvent lastMotionEvent;
	private SpreadView gestureListener;

	// ページ番号順に並べるための比較器
	private static final PageComparator PAGE_COMPARATOR = new PageComparator();
	
	/**
	 * 検索オプション.
	 */
	public static enum SearchOption {
		IGNORE_CASE,
		WRAP,
	}
	
	/**
	 * メディア再生の一時停止タイミング.
	 */
	public static enum AudioPauseType {
		/**
		 * ページ切り替え時に一時停止.
		 */
		PAUSE_ON_PAGE_CHANGE,
		/**
		 * ファイル切り替え時に一時停止.
		 */
		PAUSE_ON_FILE_CHANGE,
	}	
	
	private static class BooleanCallbackAdapter implements jp.welvimex.android.mars.core.StateListener {
		final ResultConsumer callback;
		
		BooleanCallbackAdapter(final ResultConsumer callback) {
			this.callback = callback;
		}
		
		@Override
		public void onStateChanged(final boolean renderingFinished) {
			BookPageView.invokeCallback(callback, renderingFinished);
		}
	}

	private class GestureListener implements jp.welvimex.android.chogazo.core.PageView.TapListener {
	
		/**
		 * 指定した座標のタップ対象を、リンク、画像の順に判定する.
		 */
		private TapListener.TapEvent findTapTarget(final float x, final float y) {
			TapListener.TapTargetType type = TapListener.TapTargetType.NONE;
			Uri intentKey = null;
			
			final jp.welvimex.android.chogazo.core.ImageMap.MapHit areas1 = bookView != null ? bookView.findAreaAt(x, y) : null;
			
			// A link area at the point wins over an image. The image is looked up only when no
			// area is hit, so an area with neither key nor URI gives a NONE target.
			if (areas1 != null) {
				// When an area has both, the key is used and the tap is an internal link.
				if (areas1.getKey() != null) {
					type = TapListener.TapTargetType.INTERNAL_LINK;
					intentKey = Uri.parse(areas1.getKey());
				} else if (areas1.getUri() != null) {
					type = TapListener.TapTargetType.EXTERNAL_LINK;
					intentKey = areas1.getUri();
				}
			} else {
				final String imageKey = findImageUrlAt(x, y);
				if (imageKey != null) {
					type = TapListener.TapTargetType.IMAGE;
					intentKey = Uri.parse(imageKey);
				}
			}
			return new TapListener.TapEvent(x, y, type, false, intentKey, null);
		}
		
		private String findImageUrlAt(final float x, final float y) {
			final PageView.PageStatus image = bookView != null ? bookView.hitTest(x, y) : null;
			if (image == null) {
				return null;
			}
			final String resourcePath = image.getKey();
			bookView.getBook();
			return resourcePath;
		}
		
		@Override
		public void onDoubleTap(final MotionEvent e) {
			if (tapEventListener == null) {
				return;
			}
			tapEventListener.onTapExtra(findTapTarget(e.getX(), e.getY()));
		}
		
		@Override
		public void onLongPress(final MotionEvent e) {
			if (tapEventListener == null) {
				return;
			}
			tapEventListener.onTap(new TapListener.TapEvent(e.getX(), e.getY(), TapListener.TapTargetType.NONE));
		}
		
		@Override
		public void onSingleTapConfirmed(final MotionEvent e) {
			if (tapEventListener == null) {
				return;
			}
			tapEventListener.onTapAlternate(findTapTarget(e.getX(), e.getY()));
		}
	}
	
	public static enum PageChangingGesture {
		/** ページめくりジェスチャーのフリックとスワイプを有効にします. */
		FLICK_AND_SWIPE,
		/** ページめくりジェスチャーのフリックのみを有効にします. */
		FLICK,
		/** ページめくりジェスチャーのスワイプのみを有効にします. */
		SWIPE,
		/** ページめくりジェスチャーを無効にします. */
		DISABLE
	}

	private class SearchCallback extends jp.welvimex.android.mars.core.SearchListener {
		final ResultConsumer callback;
		
		SearchCallback(final ResultConsumer callback) {
			this.callback = callback;
		}
		
		@Override
		public void onSearchCancelled() {
			// Every search callback returns early while marsView is null, so the consumer then
			// gets no result at all.
			if (marsView == null) { 
				return;
			}
			markerList.remove(this);
			marsView.setRenderListener(this);
			// A cancelled search is reported as NOT_FOUND with page -1.
			callback.accept(new SearchResult(SearchResult.SearchStatus.NOT_FOUND, -1));
		}
		
		void reportSearchError() {
			if (marsView == null) { 
				return;
			}
			marsView.setRenderListener(this);
			// A failed search is reported as ERROR with page -1.
			callback.accept(new SearchResult(SearchResult.SearchStatus.ERROR, -1));
		}
		
		@Override
		public void onSearchUpdated() {
			reportSearchResult();
		}
		
		@Override
		public void onSearchCompleted() {
			reportSearchResult();
		}
		
		private void reportSearchResult() {
			if (marsView == null) { 
				return;
			}
			// The callback leaves the list of running searches before its result is delivered.
			markerList.remove(this);
			marsView.setRenderListener(this);
			final int target = marsView.getNumberOfMatches();
			// A match count of zero reports NOT_FOUND and a negative count reports ERROR. Both
			// report page -1.
			if (target <= 0) {
				if (target == 0) {
					callback.accept(new SearchResult(SearchResult.SearchStatus.NOT_FOUND, -1));
				} else {
					callback.accept(new SearchResult(SearchResult.SearchStatus.ERROR,-1));
				}
				return;
			}
			final int targetPage = marsView.getFocusedMatchPage();
			final int firstHitPageNumber;
			if (targetPage != -1) {
				// Converts the zero-based focused match page to a one-based page number, so page
				// index 4 is reported as 5. An index of -1 means no match has focus and is passed
				// on unchanged.
				firstHitPageNumber = marsView.getFocusedMatchPage() + 1;
			} else {
				firstHitPageNumber = -1;
			}
			callback.accept(new SearchResult(SearchResult.SearchStatus.FOUND, firstHitPageNumber));
		}
	}

	class PageUpdateListener implements jp.welvimex.android.chogazo.core.PageView.DrawingAreaListener {

		public static void dispatchPagesChanged(final PageUpdateListener listener, final List values) {
			listener.handlePagesChanged(values);
		}

		private void handlePagesChanged(final List values) {
			refreshPageView(values);
		}
		
		private void refreshPageView(final List values) {
			if (bookView == null) {
				return;
			}
			BookPageView.this.refreshPages();
		}
		
		@Override
		public void onPagesLoaded(final List values) {
			if (bookView == null) {
				return;
			}
			// ページ更新の反映はメインスレッドで行う
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new ListUpdateTask(this, values));
			// The overlay is updated immediately, so it runs before the refresh posted to the main
			// thread.
			linkHighlighter.updateVisibility(values, bookView.isScrollFinished());
		}
	}
	
	private class SearchResultListener implements jp.welvimex.android.mars.core.PageSurfaceView.ListListener {
		private PageRegion[] toRects(final List list) {
			final PageRegion[] pageStatus = new PageRegion[list.size()];
			for (int i = 0, size = list.size(); i < size; ++i) {
				// Page index 0 becomes page 1. The displayed area is copied into a new RectF, and
				// the array is sorted by PAGE_COMPARATOR before it reaches listeners.
				pageStatus[i] = new PageRegion(((PageSurfaceView.PageStatus) list.get(i)).getPageIndex() + 1, new RectF(((PageSurfaceView.PageStatus) list.get(i)).getDisplayedArea()));
			}
			Arrays.sort(pageStatus, PAGE_COMPARATOR);
			return pageStatus;
		}
		
		@Override
		public void onListAdded(final List list) {
			// Reading the field into a local keeps the null check and the call on the same
			// listener.
			final PinchListener pinchListener = scaleListener;
			if (pinchListener != null) {
				pinchListener.onPagesChanged(toRects(list));
			}
		}
		
		@Override
		public void onListRemoved(final List list) {
			final PageArrayListener arrayListener = scrollListener;
			if (arrayListener != null) {
				arrayListener.onPagesUpdated(toRects(list));
			}
		}
	}
	
	private class FileEventListener implements jp.welvimex.android.mars.core.PageSurfaceView.AccessScrollListener {
		@Override
		public void onAccessScroll(final String resource, boolean refresh, boolean cycleReset) {
			// fileHandler is used without a null check, so it must be set before the surface
			// reports scrolls.
			fileHandler.setImageKey(resource, refresh, cycleReset);
		}
	}

	private class LinkHighlightListener implements jp.welvimex.android.chogazo.core.PageView.AccessScrollListener {
		@Override
		public void onAccessScroll(final String resource, final boolean cancelFlag, final boolean scrollTrack) {
			fileHandler.setImageKey(resource, cancelFlag, scrollTrack);
		}
	}
	
	private class PageListListener implements jp.welvimex.android.chogazo.core.PageView.ManipulationListener {
		private PageRegion[] toRects(final List list) {
			final PageRegion[] pageStatus = new PageRegion[list.size()];
			for (int i = 0, size = list.size(); i < size; ++i) {
				pageStatus[i] = new PageRegion(((jp.welvimex.android.chogazo.core.PageView.PageStatus) list.get(i)).getPageIndex() + 1, new RectF(((jp.welvimex.android.chogazo.core.PageView.PageStatus) list.get(i)).getDisplayedArea()));
			}
			Arrays.sort(pageStatus, PAGE_COMPARATOR);
			return pageStatus;
		}
		
		@Override
		public void onLinksUpdated(final List list) {
			if (bookView == null) {
				return;
			}
			linkHighlighter.updateVisibility(list, bookView.isScrollFinished());
			final PinchListener pinchListener = scaleListener;
			if (pinchListener != null) {
				pinchListener.onPagesChanged(toRects(list));
			}
		}
		
		@Override
		public void onDeselected(List list) {
			if (bookView == null) {
				return;
			}
			linkHighlighter.updateVisibility(list, bookView.isScrollFinished());
			if (scrollListener != null) {
				scrollListener.onPagesUpdated(toRects(list));
			}
		}
	}
	
	private class PageStatusListener implements jp.welvimex.android.mars.core.PageSurfaceView.AnalysisListener {
		@Override
		public void onAnalysisStarted(final boolean action) {
			// When the flag is false, resources are released before the indicator is updated.
			if (!action) {
				releaseResources();
			}
			BookPageView.this.loadingIndicator.endUpdate(action);
		}
		
		@Override
		public void onAnalysisFinished(final boolean cause) {
			BookPageView.this.loadingIndicator.beginUpdate(cause);
		}
	}

	private class TouchListener implements PageChangeListener {
		@Override
		public void onPageLoaded(final ErrorInfo errorInfo) {
			// The error type is derived from the same ErrorInfo that travels with the exception.
			reportError(new BookReaderException(BookReaderException.ErrorType.fromErrorInfo(errorInfo), errorInfo));
		}
	}
	
	private class ChapterListListener implements jp.welvimex.android.mars.core.ChapterListener {
		@Override
		public void onChaptersLoaded(final jp.welvimex.android.mars.core.Chapter[] choo) {
			// Each chapter load serializes the whole list to JSON and replaces the previous value.
			appliedPageCountKey = PageCacheJsonWriter.toJson(choo);
		}
	}
	
}
