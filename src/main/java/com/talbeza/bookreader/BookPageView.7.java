package com.talbeza.bookreader;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.util.List;
import jp.welvimex.android.mars.core.FileProvider;

import app.reader.view.BookEventListener;
import reader.LayoutCallback;
import app.reader.view.MessageListener;
import app.reader.view.PageArrayListener;
import app.reader.view.PageOverlay;
import app.reader.view.ResultConsumer;
import app.reader.view.SwipeDirection;
import app.reader.view.ViewHolderFactory;
import epub.NavLink;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 書籍のページを表示するビュー。
 */
public class BookPageView extends FrameLayout {

	/**
	 * ページのめくり方
	 */
	public enum PageAnimationType {

		/**
		 * カールアニメーション
		 */
		CURL,
		/**
		 * フェードアニメーション
		 */
		FADE,
		/**
		 * スライドアニメーション
		 */
		SLIDE,
		/**
		 * スクロールでのページめくり
		 */
		SCROLL
	}

	
	public enum AudioPauseType {
		
		/**
		 * ページ遷移時に音声・動画を停止する。
		 */
		PAUSE_ON_PAGE_CHANGE,
		
		/**
		 * ファイル遷移時に音声・動画を停止する。
		 */
		PAUSE_ON_FILE_CHANGE
	}

	private PageAnimationType pageAnimationType = PageAnimationType.SLIDE;

    private float maxClampedScale = 4.0f;

    private int slideAnimationDuration = 250;

	private int prevCacheExtent = 1000;
	private int nextCacheExtent = 5000;

    private boolean flickSwitchingEnabled = false;

	private PageChangingGesture pageChangingGesture = PageChangingGesture.FLICK_AND_SWIPE;
	private float pageTransitionThreshold = 0.5f;

	private boolean keepScale = false;

	private int linkRectColor = Color.argb(128, 255, 153, 0);

    private int currentIndex = 0;

	private BackgroundColorType emptyAreaStyle = BackgroundColorType.BLANK_SPACE_COLOR;

	private AudioPauseType videoPlayingType = audioPlayingType = AudioPauseType.PAUSE_ON_PAGE_CHANGE;

    private PageChangeListener pageChangeListener;

    private PageArrayListener scrollListener;

	private TapListener tapEventListener;

	private PinchListener scaleListener;

	private PageSelectionHelper archiveLoader;

    private ContentLoaderImpl contentLoader2;

    private List pageList = null;

	private LayoutCallback viewerErrorListener;

    private AnnotationList annotationList = new AnnotationList();

	private final PageOverlayManager linkHighlighter = new PageOverlayManager(this);

	private BookEventListener selectionListener;

	private View videoLoadingProgressView = null;

	private VideoOverlay customViewManager;

	private PageOverlay leftBound;

	private SpreadView spreadView;

	private jp.welvimex.android.mars.core.PageSurfaceView marsView;
	private jp.welvimex.android.chogazo.core.PageView bookView;

    public enum PageChangingGesture {
		FLICK_AND_SWIPE,
		FLICK,
		SWIPE,
		DISABLE
    }

	@Deprecated
	public void setFlickPageChangeEnabled(boolean enable) {
		PageChangingGesture nextValue;
		if (enable) {
			nextValue = PageChangingGesture.FLICK_AND_SWIPE;
		} else {
			nextValue = PageChangingGesture.DISABLE;
		}

		setPageChangingGesture(nextValue);
	}

    /**
     * フリックによる切り替えを有効にするかどうかを設定します。
     * 
     * @param enable 有効にする場合true
     */
    public void setFlickSwitchingEnabled(boolean enable) {
        flickSwitchingEnabled = enable;
    }

    /**
     * ページのスケール値を保持するかどうかを設定します。
     * @param keep ページのスケール値を保持する場合true
     */
    public void setKeepScale(boolean keep) {
        keepScale = keep;
        // The value is stored first so it survives even when no view exists yet. marsView takes
        // precedence over bookView.
        if (marsView != null) marsView.setKeepScale(keep);
		else if (bookView != null) bookView.setKeepScale(keep);
    }

	/**
	 * リンク領域のハイライト表示に使うViewHolderFactoryを設定します。
	 */
	public void setLinkAreaHighlightViewProvider(ViewHolderFactory viewProvider) {
		linkHighlighter.setViewCallback(viewProvider);
	}

	public void setLinkRectColor(int linkRectColor) {
		this.linkRectColor = linkRectColor;

		// 色の反映はbookViewのみ
		if(marsView == null && bookView != null) bookView.setLinkRectColor(linkRectColor);
	}

    /**
     * 画像の拡縮時の最大値を設定します。
     *
     * @param scale 最大スケール値
     */
    public void setMaxClampedScale(float scale) {
        this.maxClampedScale = scale;

		if(marsView != null) marsView.setMaxScale(scale);
		else if(bookView != null) bookView.setMaxScale(scale);
    }

	public void setMessageListener(MessageListener listener) {
	}

    /**
	 * ページのめくり方を設定します。
	 *
	 * @param type ページめくり種別
	 */
	public void setPageAnimationType( PageAnimationType type ) {
		pageAnimationType = type;
		updatePageTransition();
	}

	public void setPageChangeListener(PageChangeListener listener) {
		 pageChangeListener = listener;
	}

	/**
	 * PageChangingGestureの設定を行います。
	 */
	public void setPageChangingGesture(PageChangingGesture pageChangingGesture) {
		this.pageChangingGesture = pageChangingGesture;
		updatePageChangingGesture();
	}

	/**
	 * ページ切り替え判定の閾値の設定を行います。
	 */
	public void setPageTransitionThreshold(float value) {
		// The threshold always ends up between 0.01 and 0.99. Values outside that range are
		// clamped before truncation.
		float fixCoefficient = value;
		if (fixCoefficient < 0.01f) {
			fixCoefficient = 0.01f;
		} else if (fixCoefficient > 0.99f) {
			fixCoefficient = 0.99f;
		}

		// String.valueOf keeps the float's short decimal form, so truncation to two places acts on
		// the digits the caller sees. For example, 0.678f becomes 0.67, and 0.995f is first
		// clamped to 0.99. NaN passes both bounds checks, and the BigDecimal constructor then
		// throws NumberFormatException.
		BigDecimal bigDecimal = new BigDecimal(String.valueOf(fixCoefficient));
		bigDecimal = bigDecimal.setScale(2, RoundingMode.DOWN);
		float convertCoefficient = bigDecimal.floatValue();
		this.pageTransitionThreshold = convertCoefficient;

		if(marsView != null) marsView.setPageTransitionThreshold(convertCoefficient);
		else if(bookView != null) bookView.setPageTransitionThreshold(convertCoefficient);
	}

	/**
	 * スケール値を設定します。
	 */
	public void setScale(float newScale) {
		zoomAtPoint(newScale, null);
	}

	public void setScaleListener(PinchListener listener) {
		 scaleListener = listener;
	}

	/**
	 * スクロールアニメーション時の次ページのキャッシュ範囲を設定します。
	 *
	 * @param cacheExtent 先読み範囲（負の値は IllegalArgumentException）
	 */
	public void setScrollAnimationNextPageCacheExtent(int cacheExtent) {

		// Zero is accepted; only negative extents are rejected.
		if( cacheExtent < 0 ) {
			throw new IllegalArgumentException();
		}

		nextCacheExtent = cacheExtent;
	}

	/**
	 * スクロールアニメーション時の前ページのキャッシュ範囲を設定します。
	 *
	 * @param cacheExtent 先読み範囲（負の値は IllegalArgumentException）
	 */
	public void setScrollAnimationPreviousPageCacheExtent(int cacheExtent) {

		if( cacheExtent < 0 ) {
			throw new IllegalArgumentException();
		}

		prevCacheExtent = cacheExtent;
	}

	public void setScrollListener(PageArrayListener listener) {
		scrollListener = listener;
	}

	public void setSelectionListener(BookEventListener listener) {
		 selectionListener = listener;
	}

	/**
	 * アニメーションの表示時間（ミリ秒）を設定します。
	 *
	 * @param milli_sec アニメーション時間(ミリ秒）
	 */
	public void setSlideAnimationDuration( int milli_sec ) {
		slideAnimationDuration = milli_sec;
		if(marsView != null) marsView.setSlideAnimationDuration(milli_sec);
		else if(bookView != null) bookView.setSlideAnimationDuration(milli_sec);
    }

	public void setStartSelectionHandle(PageOverlay handle) {
		if(handle == null) {
			// A null handle is replaced by a START-side handle built on the current spreadView.
			handle = new SelectionHandleDrawable(spreadView, SelectionHandleDrawable.HandleSide.START);
		}
		leftBound = handle;
	}

	public void setTapEventListener(TapListener listener) {
		tapEventListener = listener;
	}

	public void setTextHighlightData(String jsonString) {
		try {
			// On malformed JSON the previous annotationList stays in place.
			annotationList = new AnnotationList(new JSONArray(jsonString));
		} catch (JSONException exception) {
		}
	}

	public void setVideoLoadingProgressView(View progressView) {
		this.videoLoadingProgressView = progressView;
	}

	public void setVideoPlayingType(AudioPauseType videoPlayingType) {
		final AudioPauseType originType = this.videoPlayingType;
		// Re-applying the playback policy is skipped when the type does not change.
		if(videoPlayingType == originType) {
			return;
		}

		this.videoPlayingType = videoPlayingType;
		applyMediaPlaybackPolicy();
	}

	public void setViewerErrorListener( LayoutCallback listener ) {
		viewerErrorListener = listener;
	}

	public Uri resolveUri(Uri uri) {

		if(customViewManager != null) {
			final URI resolvedUri = customViewManager.rewriteUri(uri.toString());
			if(resolvedUri != null) {
				return Uri.parse(resolvedUri.toString());
			}
		} else {
			return null;
		}

		// A null result means either no customViewManager exists or it could not rewrite the URI.
		return null;
	}

	public void panTo(float x, float y) {
		// Panning is ignored while locked, and only marsView handles it.
		if (isPanLocked()) {
			return;
		}

		final PointF point = new PointF(x, y);
		if (marsView != null) {
			marsView.panTo(point.x, point.y);
		}
	}

	/**
	 * 指定方向へページを移動します。
	 * 移動しなかった場合、callbackにはnullが渡されます。
	 */
	public boolean movePage(SwipeDirection direction, ResultConsumer callback) {
		// With bookView, only directions along its orientation move the page: UP/DOWN when
		// vertical, LEFT/RIGHT otherwise. A cross-axis direction falls through to the null
		// callback and returns false.
		if (marsView == null) {
			if (bookView != null) {
				final boolean vertical = bookView.isVertical();
				if (direction == SwipeDirection.UP && vertical) {
					return bookView.scrollPrev(toRunnable(callback));
				}
				if (direction == SwipeDirection.DOWN && vertical) {
					return bookView.scrollNext(toRunnable(callback));
				}
				if (direction == SwipeDirection.LEFT && !vertical) {
					return bookView.scrollTowardStart(toRunnable(callback));
				}
				if (direction == SwipeDirection.RIGHT && !vertical) {
					return bookView.scrollTowardEnd(toRunnable(callback));
				}
			}
		} else {
			switch (direction) {
				case UP:
					return marsView.moveInDirection(jp.welvimex.android.mars.core.Direction.UP, toRunnable(callback));
				case DOWN:
					return marsView.moveInDirection(jp.welvimex.android.mars.core.Direction.DOWN, toRunnable(callback));
				case LEFT:
					return marsView.moveInDirection(jp.welvimex.android.mars.core.Direction.LEFT, toRunnable(callback));
				case RIGHT:
					return marsView.moveInDirection(jp.welvimex.android.mars.core.Direction.RIGHT, toRunnable(callback));
				default:
					break;
			}
		}

		// This is reached when neither view moved. The caller still gets exactly one callback,
		// with null.
		if (callback != null) {
			callback.accept(null);
		}
		return false;
	}

	public boolean nextPage(ResultConsumer callback) {
		if (marsView != null) {
			return marsView.moveForward(toRunnable(callback));
		}
		if (bookView != null) {
			return bookView.scrollNext(toRunnable(callback));
		}
		// Unlike movePage, this returns false without invoking the callback when no view exists.
		return false;
	}

	/**
	 * 指定したページ（1始まり）へ移動します。
	 */
	public void moveToPage(int page, ResultConsumer callback) {
		final int totalPageCount = getTotalPageCount();
		// Page numbers are 1-based and checked before either view is looked at. Out of range,
		// including any page when the total is 0, answers FALSE.
		if (page < 1 || page > totalPageCount) {
			invokeCallback(callback, Boolean.FALSE);
			return;
		}

		if (marsView == null) {
			if (bookView == null) {
				// In this branch, with no view at all, the callback is never invoked.
				return;
			}
			// goToPage takes a 0-based index, so page 1 maps to index 0.
			bookView.goToPage(page - 1);
			final List<jp.welvimex.android.chogazo.core.PageView.PageStatus> currentPageStatuses = bookView.getCurrentPageStatuses();
			if (currentPageStatuses != null) {
				// Old link highlights are cleared before the new page's statuses are laid out, so
				// rectangles from the previous page do not remain.
				linkHighlighter.clearHighlights();
				linkHighlighter.updateHighlights(currentPageStatuses, bookView.getPageLayout());
			}
			// On the bookView path the result is reported synchronously.
			invokeCallback(callback, Boolean.TRUE);
			return;
		}

		if (contentLoader2 != null) {
			contentLoader2.clearSearchHighlight();
		}
		// On the marsView path the result arrives later through onStateChanged. A null callback
		// passes a null listener.
		final BooleanCallbackAdapter adapter = (callback == null) ? null : new BooleanCallbackAdapter(callback);
		marsView.jumpToPageWithCallback(page - 1, adapter);
	}

	static class ContentLoaderImpl {

		private final ContentLoader loader;

		ContentLoaderImpl(
				FileProvider provider,
				NavLink[] contentsList,
				ClientConfig config) {
			loader = new ContentLoader(provider, contentsList, config);
		}

		public static void acceptFirstItemId(ResultConsumer callback, ContentLoader.PageInfo[] list) {
			notifyFirstItemId(callback, list);
		}

		private static void notifyFirstItemId(ResultConsumer callback, ContentLoader.PageInfo[] list) {
			// list must be null or hold at least one element; an empty array throws
			// ArrayIndexOutOfBoundsException.
			callback.accept(
					(list != null) ? list[0].id : null);
		}

		void clearSearchHighlight() {
			loader.clearSearchHighlight("id");
		}

		void closeSearch() {
			loader.closeSearch();
		}

		void loadItem(ContentLoader.RequestType type, String fileName, ResultConsumer callback) {
			final ContentLoader.RequestParam[] params = {
					new ContentLoader.RequestParam("id", fileName)};
			loader.load(type, params, false, new ResultListenerWrapper(callback));
		}

	}

	// Callbacks
	private static class BooleanCallbackAdapter implements jp.welvimex.android.mars.core.StateListener {
		final ResultConsumer callback;

		BooleanCallbackAdapter(ResultConsumer callback){
			this.callback = callback;
		}
		@Override
		public void onStateChanged(boolean value) {
			BookPageView.invokeCallback(callback, value);
		}
	}
}
