package com.talbeza.bookreader;

import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import app.reader.view.ImageLoaderCallback;
import app.reader.view.ResultConsumer;
import app.reader.view.ToggleListener;
import epub.NavLink;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.welvimex.android.mars.core.DisplayablePageProvider;
import jp.welvimex.android.mars.core.FileProvider;
import jp.welvimex.android.mars.core.NavErrorHandler;
import jp.welvimex.android.mars.core.OpfErrorHandler;
import jp.welvimex.android.mars.core.u0_2;
import jp.welvimex.android.mars.core.v0_2;
import org.json.JSONException;
import org.json.JSONObject;

public class BookPageView extends FrameLayout {

	private static class PageComparator implements Comparator<PageRegion> {
		private PageComparator() {}

		@Override
		public int compare(PageRegion region1, PageRegion region2) {
			return region1.getPageIndex() - region2.getPageIndex();
		}
	}

	private class ScrollStateListener implements jp.welvimex.android.mars.core.s_2.E_2 {
		private ScrollStateListener() {}

		@Override
		public void a(final boolean start) {
			// The end-of-book listener is optional; events arriving while it is null are dropped.
			if (BookPageView.this.endOfBookListener == null) {
				return;
			}
			BookPageView.this.endOfBookListener.onEnabled(start);
		}

		@Override
		public void b(final boolean selected) {
			if (BookPageView.this.endOfBookListener == null) {
				return;
			}
			BookPageView.this.endOfBookListener.onSelected(selected);
		}
	}

	private class TouchListener implements v0_2 {
		private TouchListener() {}

		@Override
		public void a(final u0_2 pageStatus) {
			// The error type comes from the reported status, and the status itself is kept as the
			// cause.
			BookReaderException bookError = new BookReaderException(
					BookReaderException.ErrorType.fromErrorInfo(pageStatus), pageStatus);
			BookPageView.this.reportError(bookError);
		}
	}

	private class FileEventListener implements jp.welvimex.android.mars.core.s_2.A_2 {
		private FileEventListener() {}

		@Override
		public void a(final String target, final boolean forward, final boolean smooth) {
			BookPageView.this.fileHandler.onAccessScroll(target, forward, smooth);
		}
	}

	public enum BackgroundColorType {
		BACKGROUND_COLOR, BLANK_SPACE_COLOR
	}

	/** Accepts every recoverable OPF problem so that the book still opens. */
	private static class LenientOpfErrorHandler implements OpfErrorHandler {
		private LenientOpfErrorHandler() {}

		@Override
		public boolean onUnknownGlobalDirection() {
			return true;
		}

		@Override
		public boolean onItemMediaTypeNotSpecified() {
			return true;
		}

		@Override
		public boolean onInvalidMetadataViewportValue() {
			return true;
		}

		@Override
		public boolean onUniqueIdentifierNotFound() {
			return true;
		}

		@Override
		public boolean onUniqueIdentifierNotSpecified() {
			return true;
		}

		@Override
		public boolean onItemrefToNonExistentItem() {
			return true;
		}

		@Override
		public boolean onItemResourceNotFound() {
			return true;
		}
	}

	class GestureHandler extends GestureDetector.SimpleOnGestureListener {
		private GestureHandler() {}

		public static void dispatchSingleTap(GestureHandler handler,
				jp.welvimex.android.mars.core.s_2.S_2.a_2 pageEvent) {
			handler.handleSingleTap(pageEvent);
		}

		public static void dispatchDoubleTap(GestureHandler handler,
				jp.welvimex.android.mars.core.s_2.S_2.a_2 pageEvent) {
			handler.handleDoubleTap(pageEvent);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			if (BookPageView.this.marsView == null) {
				return false;
			}

			// The single-tap result comes back asynchronously through the listener; returning true
			// consumes the tap even before that result arrives.
			BookPageView.this.marsView.o1(jp.welvimex.android.mars.core.s_2.S_2.b_2.SINGLE_TAP,
					event, new PageEventListener(this));
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			if (BookPageView.this.marsView == null) {
				return false;
			}

			// The double-tap result comes back through a separate listener; the event counts as
			// handled only while marsView exists.
			BookPageView.this.marsView.o1(jp.welvimex.android.mars.core.s_2.S_2.b_2.DOUBLE_TAP,
					event, new ReadyListener(this));
			return true;
		}

		/**
		 * A long press skips marsView and always reports a NONE target at the raw view
		 * coordinates, so it works even before marsView is set.
		 */
		@Override
		public void onLongPress(MotionEvent event) {
			if (BookPageView.this.tapEventListener == null) {
				return;
			}

			TapListener.TapEvent tapEvent = new TapListener.TapEvent(event.getX(), event.getY(),
					TapListener.TapTargetType.NONE);
			BookPageView.this.tapEventListener.onTap(tapEvent);
		}

		private void handleSingleTap(jp.welvimex.android.mars.core.s_2.S_2.a_2 pageEvent) {
			if (BookPageView.this.tapEventListener == null) {
				return;
			}
			// Only SINGLE_TAP results are forwarded, so a result of another kind reaching this
			// handler is dropped.
			if (pageEvent.a != jp.welvimex.android.mars.core.s_2.S_2.b_2.SINGLE_TAP) {
				return;
			}

			TapListener.TapEvent tapEvent = this.buildTapInfo(pageEvent);
			BookPageView.this.tapEventListener.onTapAlternate(tapEvent);
		}

		private void handleDoubleTap(jp.welvimex.android.mars.core.s_2.S_2.a_2 pageEvent) {
			if (BookPageView.this.tapEventListener == null) {
				return;
			}
			// Only DOUBLE_TAP results are forwarded, so a result of another kind reaching this
			// handler is dropped.
			if (pageEvent.a != jp.welvimex.android.mars.core.s_2.S_2.b_2.DOUBLE_TAP) {
				return;
			}

			TapListener.TapEvent tapEvent = this.buildTapInfo(pageEvent);
			BookPageView.this.tapEventListener.onTapExtra(tapEvent);
		}

		private TapListener.TapEvent buildTapInfo(jp.welvimex.android.mars.core.s_2.S_2.a_2 pageEvent) {
			float x = pageEvent.b;
			float y = pageEvent.c;
			TapListener.TapTargetType targetType;
			boolean containsAlphaImage = false;

			// The alpha-image flag is kept only for NONE; UNKNOWN also maps to NONE but leaves the
			// flag false.
			switch (pageEvent.e) {
			case NONE:
				targetType = TapListener.TapTargetType.NONE;
				containsAlphaImage = pageEvent.d;
				break;

			case INTERNAL_LINK:
				targetType = TapListener.TapTargetType.INTERNAL_LINK;
				break;

			case EXTERNAL_LINK:
				targetType = TapListener.TapTargetType.EXTERNAL_LINK;
				break;

			case IMAGE:
				targetType = TapListener.TapTargetType.IMAGE;
				break;

			case MARKER:
				targetType = TapListener.TapTargetType.HIGHLIGHT;
				break;

			case VIDEO:
				targetType = TapListener.TapTargetType.VIDEO;
				break;

			case UNKNOWN:
				targetType = TapListener.TapTargetType.NONE;
				break;

			// Any kind without a mapping here throws, so each new kind needs its own case.
			default:
				throw new IllegalArgumentException();
			}

			// Link data is only passed on for taps that hit some content
			Uri link = null;
			String groupId = null;
			if (targetType != TapListener.TapTargetType.NONE) {
				link = pageEvent.f;
				groupId = pageEvent.g;
			}

			return new TapListener.TapEvent(x, y, targetType, containsAlphaImage, link, groupId);
		}
	}

	private class SearchCallback2 extends jp.welvimex.android.mars.core.K_2 {
		ResultConsumer pendingCallback;

		private SearchCallback2() {}

		/**
		 * A callback still waiting is completed with ERROR before being replaced, so no consumer
		 * is left without a result.
		 */
		void replaceCallback(ResultConsumer callback) {
			this.cancelPendingCallback();
			this.pendingCallback = callback;
		}

		@Override
		public void g() {
			jp.welvimex.android.mars.core.s_2 pageSurface = BookPageView.this.marsView;
			if (pageSurface == null) {
				return;
			}

			// The callback is cleared before it is invoked, so each consumer receives exactly one
			// result.
			ResultConsumer callback = this.pendingCallback;
			if (callback == null) {
				return;
			}

			this.pendingCallback = null;
			int matchCount = BookPageView.this.marsView.getNumberOfMatches();
			// A positive count gives FOUND, zero gives NOT_FOUND, and a negative count gives
			// ERROR; the index is always -1.
			if (matchCount > 0) {
				callback.accept(new SearchResult(SearchResult.SearchStatus.FOUND, -1));
				return;
			}

			if (matchCount == 0) {
				callback.accept(new SearchResult(SearchResult.SearchStatus.NOT_FOUND, -1));
				return;
			}

			callback.accept(new SearchResult(SearchResult.SearchStatus.ERROR, -1));
		}

		private void cancelPendingCallback() {
			ResultConsumer callback = this.pendingCallback;
			if (callback == null) {
				return;
			}

			this.pendingCallback = null;
			callback.accept(new SearchResult(SearchResult.SearchStatus.ERROR, -1));
		}
	}

	private static class BooleanCallbackAdapter implements jp.welvimex.android.mars.core.A_2 {
		final ResultConsumer callback;

		BooleanCallbackAdapter(ResultConsumer callback) {
			this.callback = callback;
		}

		@Override
		public void a(final boolean enabled) {
			// The boolean result is handed on to the wrapped consumer unchanged.
			BookPageView.invokeCallback(this.callback, enabled);
		}
	}

	private class ChapterListListener implements jp.welvimex.android.mars.core.y_2 {
		private ChapterListListener() {}

		@Override
		public void a(jp.welvimex.android.mars.core.x_2[] chapters) {
			// Each chapter list replaces the stored JSON; the field stays null until the first
			// list arrives.
			String encoded = PageCacheJsonWriter.toJson(chapters);
			BookPageView.this.appliedPageCountKey = encoded;
		}
	}

	private class MediaMessageHandler implements jp.welvimex.android.mars.core.s_2.z_2 {
		private MediaMessageHandler() {}

		@Override
		public void a(final int pageIndex, final String rawJson) {
			try {
				JSONObject json = new JSONObject(rawJson);

				// An internal-play message only records its page index and is never passed to the
				// media listener.
				String eventName = "internal-play";
				boolean internal = eventName.equals(json.getString("type"));
				if (internal) {
					BookPageView.this.currentPageIndex = pageIndex;
					return;
				}

				this.dispatchPlayerCommand(pageIndex, json);
			} catch (JSONException e) {
				// Malformed messages are ignored
			}
		}

		private void dispatchPlayerCommand(int pageIndex, JSONObject json) throws JSONException {
			ImageLoaderCallback loader = BookPageView.this.externalMediaPlayerListener;
			if (loader == null) {
				return;
			}

			String action = json.getString("type");
			// The id joins page index and playId, so page 3 with playId "a1" gives "3-a1".
			String playbackId = pageIndex + "-" + json.getString("playId");
			// Actions other than the three below are ignored.
			switch (action) {
			case "setCurrentTime":
				float seconds = (float) json.getDouble("time");
				BookPageView.this.externalMediaPlayerListener.onProgress(playbackId, seconds);
				break;

			case "pause":
				String pauseRawSrc = json.getString("src");
				// Only the path is kept, without its first slash, so a src whose path is
				// /audio/a.mp3 becomes audio/a.mp3.
				String pauseSrc = Uri.parse(pauseRawSrc).getPath().replaceFirst("/", "");
				BookPageView.this.externalMediaPlayerListener.onImageLoaded(playbackId, Uri.parse(pauseSrc));
				break;

			case "play":
				String playRawSrc = json.getString("src");
				String playSrc = Uri.parse(playRawSrc).getPath().replaceFirst("/", "");
				BookPageView.this.externalMediaPlayerListener.onImageFailed(playbackId, Uri.parse(playSrc));
				break;
			}
		}
	}

	/** Accepts every recoverable navigation document problem, but does not treat spans with links as links. */
	private static class LenientNavErrorHandler implements NavErrorHandler {
		private LenientNavErrorHandler() {}

		@Override
		public boolean onTreatSpanWithAAsLink() {
			return false;
		}

		@Override
		public boolean onTocNotFound() {
			return true;
		}

		@Override
		public boolean onUnrecognizedChildElement() {
			return true;
		}

		@Override
		public boolean onUnexpectedXhtmlNamespace() {
			return true;
		}

		@Override
		public boolean onNoListAfterHeading() {
			return true;
		}

		@Override
		public boolean onEmptyItemExists() {
			return true;
		}

		@Override
		public boolean onNamelessItemExists() {
			return true;
		}

		@Override
		public boolean onSpanElementWithoutSublistExists() {
			return true;
		}

		@Override
		public boolean onAElementWithoutHrefExists() {
			return true;
		}
	}

	private class DisplayablePageLimitProvider implements DisplayablePageProvider {
		private DisplayablePageLimitProvider() {}

		@Override
		public int getDisplayableLimitPage() {
			// The divider width is the page count, so a width of 5 makes page 4 the last
			// displayable one; zero or less gives -1.
			int displayRange = BookPageView.this.bookConfig.getDividerWidth();
			if (displayRange <= 0) {
				return -1;
			}
			return displayRange - 1;
		}

		@Override
		public int getFallbackPage() {
			// Page 0 is always used as the fallback.
			return 0;
		}
	}

	private final DisplaySettings bookConfig;
	private final PageStateTracker pageChangeListener2 = new PageStateTracker();
	private final ReaderEventListener chogazoListener = new ReaderEventListener();
	private final RenderLock loadingIndicator = new RenderLock();

	private final TouchListener itemLoadListener = new TouchListener();
	private String appliedPageCountKey = null;
	private jp.welvimex.android.mars.core.s_2 marsView;
	private TapListener tapEventListener;
	private ToggleListener endOfBookListener;
	private ImageLoaderCallback externalMediaPlayerListener;
	private final jp.welvimex.android.mars.core.w_2 cacheCounter = new jp.welvimex.android.mars.core.w_2();
	/**
	 * Stays -1 until the first internal-play message arrives.
	 */
	private int currentPageIndex = -1;

	public enum PageAnimationType {
		CURL, FADE, SLIDE, SCROLL;
	}

	public enum PageChangingGesture {
		FLICK_AND_SWIPE, FLICK, SWIPE, DISABLE;
	}

	public enum AudioPauseType {
		PAUSE_ON_PAGE_CHANGE, PAUSE_ON_FILE_CHANGE;
	}

	static class PageSelectionHelper {
		private final ExecutorService executor;
		private final ContentLoader searchRunner;
		private final FileProvider fileProvider;
		private final ContentCache matchCallbacks;
		private final NavLink[] matchProviders;
		private int spanCounter = 1;

		PageSelectionHelper(FileProvider provider, NavLink[] navLinks, ContentCache cache) {
			this.fileProvider = provider;
			this.matchProviders = navLinks;
			this.matchCallbacks = cache;
			this.searchRunner = new ContentLoader(this.fileProvider, this.matchProviders,
					this.matchCallbacks);
			// A single worker thread runs the tasks one at a time, in submission order.
			this.executor = Executors.newFixedThreadPool(1, new ReaderThreadFactory());
		}

		private static Thread createPriorityThread(Runnable task) {
			Thread thread = new Thread(task);
			// Priority 4 is one step below Thread.NORM_PRIORITY.
			thread.setPriority(4);
			return thread;
		}

		private static void deliverFirstSpanId(ResultConsumer consumer, ContentLoader.PageInfo[] pageInfos) {
			String result = null;
			// Only the first entry is passed on; a null array delivers null.
			if (pageInfos != null) {
				result = pageInfos[0].itemId;
			}
			consumer.accept(result);
		}

		void addSpanSearch(String keyword, ResultConsumer callback) {
			// Keys run id1, id2, and so on; the counter goes up after each request, so every span
			// search gets its own key.
			String key = "id" + this.spanCounter;
			ContentLoader.RequestParam[] queries = new ContentLoader.RequestParam[1];
			queries[0] = new ContentLoader.RequestParam(key, keyword);
			ImageResultCallback coreCallback = new ImageResultCallback(callback);
			this.searchRunner.request(ContentLoader.RequestType.SPAN_FORMAT, queries, false,
					coreCallback);
			this.spanCounter++;
		}

		/**
		 * The loader is closed first, then the executor is shut down; shutdown lets tasks already
		 * queued finish.
		 */
		void release() {
			this.searchRunner.close();
			this.executor.shutdown();
		}

		public static Thread newPriorityThread(Runnable task) {
			return PageSelectionHelper.createPriorityThread(task);
		}

		public static void acceptFirstSpanId(ResultConsumer consumer, ContentLoader.PageInfo[] pageInfos) {
			PageSelectionHelper.deliverFirstSpanId(consumer, pageInfos);
		}
	}

	static class ItemSearcher {
		private final ContentLoader loader;

		ItemSearcher(FileProvider provider, NavLink[] navLinks, ContentCache cache) {
			this.loader = new ContentLoader(provider, navLinks, cache);
		}

		void clearSearchHighlight() {
			// Clears the fixed key "id", the same key loadItem requests with.
			this.loader.clearHighlight("id");
		}

		void closeSearch() {
			this.loader.close();
		}

		private static void acceptFirstItemId(ResultConsumer callback, ContentLoader.PageInfo[] pageInfos) {
			String firstId = null;
			// Only the first entry is passed on; a null array delivers null.
			if (pageInfos != null) {
				firstId = pageInfos[0].itemId;
			}
			callback.accept(firstId);
		}

		public static void acceptFirstItem(ResultConsumer callback, ContentLoader.PageInfo[] pageInfos) {
			ItemSearcher.acceptFirstItemId(callback, pageInfos);
		}

		void loadItem(ContentLoader.RequestType type, String value, ResultConsumer callback) {
			ContentLoader.RequestParam[] params = new ContentLoader.RequestParam[1];
			// Every request shares the key "id", so a new load takes the place of the previous
			// one's key.
			String id = "id";
			params[0] = new ContentLoader.RequestParam(id, value);
			ImageCallback loadCallback = new ImageCallback(callback);
			this.loader.request(type, params, false, loadCallback);
		}
	}

	public enum SearchOption {
		IGNORE_CASE,
		WRAP
	}
}
