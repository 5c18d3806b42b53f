package com.talbeza.bookreader;

import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import jp.welvimex.android.mars.core.FileProvider;
import jp.welvimex.android.mars.core.PageChangeListener;
import jp.welvimex.android.mars.core.PageError;

/**
 * Book representation used for rendering
 */
public class BookPageView extends FrameLayout {
    /**
     * エンドユーザーがページ送りのジェスチャーを変更する為の Enum
     */
    public enum PageChangingGesture {
        /** フリックとスワイプが両方可能なモード */
        FLICK_AND_SWIPE,
        /** フリックだけが出来るモード */
        FLICK,
        /** スワイプだけが出来るモード */
        SWIPE,
        /** ページ移動を無効化するモード */
        DISABLE,
    }

    private class TouchListener implements PageChangeListener {
        private TouchListener() {
        }

        @Override
        public void onPageLoaded(PageError errorPage) {
            // The error type is derived from the PageError, and both are wrapped into one
            // exception that goes to reportError.
            BookReaderException e = new BookReaderException(BookReaderException.ErrorType.fromErrorInfo(errorPage), errorPage);
            reportError(e);
        }
    }

    /** id を指定してコンテンツを読み込む */
    static class ItemLoader {
        private final ContentLoader loader;

        ItemLoader(FileProvider pageArchive, BookModel.NavLink[] links, ContentCache bookUri) {
            this.loader = new ContentLoader(pageArchive, links, bookUri);
        }

        void loadItem(ContentLoader.RequestType type, String id, PageModel.ResultConsumer callback) {
            // Requests are keyed by a single "id" parameter, the same key clearSearchHighlight
            // clears.
            ContentLoader.RequestParam[] param = {new ContentLoader.RequestParam("id", id)};
            loader.request(type, param, false, new ImageCallback(callback));
        }

        void clearSearchHighlight() {
            loader.clearHighlight("id");
        }

        void closeSearch() {
            loader.close();
        }

        public static void acceptFirstItem(PageModel.ResultConsumer callback, ContentLoader.PageInfo[] pageInfos) {
            acceptFirstItemId(callback, pageInfos);
        }

        private static void acceptFirstItemId(PageModel.ResultConsumer callback, ContentLoader.PageInfo[] pageInfos) {
            // A null array passes null to the callback; otherwise only the first entry's id is
            // used, so a non-null array must hold at least one element.
            String id = pageInfos != null ? pageInfos[0].id : null;
            callback.accept(id);
        }

    }

    /**
     * 検索フラグ
     */
    public enum SearchOption {
        /**
         * 大文字小文字を区別しない。
         */
        IGNORE_CASE,
        /**
         * 最後まで到達しても最初から検索を続行する。
         */
        WRAP,
    }


    /** MotionEvent をすぐ recycle せずに保持しておくための変数。*/
    private MotionEvent lastMotionEvent;

    /** ファイルスクランブルのキー */
    private int currentIndex = 0;

    /**
     * externalMediaPlayerListenerの設定
     *
     * @param listener .
     */
    public void setExternalMediaPlayerListener(PageModel.ImageLoaderCallback listener) {
        this.externalMediaPlayerListener = listener;
    }

    private PageModel.ViewActionListener customViewListener;

    private PageModel.ImageLoaderCallback externalMediaPlayerListener;
    /** 埋め込み動画のデフォルトポスター画像を提供するためのリスナー */
    private PageModel.ContentSource defaultVideoPosterProvider;

    private VideoOverlay customViewManager;

    private PageModel.LinkFilter fileScrambleListener;

    /** 書籍の終部に到達した際のリスナー */
    private PageModel.ToggleListener endOfBookListener;
    private PageModel.VisibilityListener drawListener;
    /**
     * 選択範囲終点のUIを表すインスタンス
     */
    private PageModel.PageOverlay endSelectionHandle;

    private BookModel.ScrollDirection pageDirection;

    private jp.welvimex.android.chogazo.core.PageView bookView;

	private jp.welvimex.android.mars.core.PageSurfaceView marsView;	// MARS SDK版
    private final PageStateTracker pageChangeListener2 = new PageStateTracker();
    /**
     * ペンディングしているアクションのセット。
     */
    private final Set pendingActions = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final ArrayList markerList = new ArrayList<>();
    private final PageOverlayManager linkHighlighter = new PageOverlayManager(this);
    private final BidirectionalIntMap pageCache = new BidirectionalIntMap();

    private int curlAnimationDuration = 250;

    private float pageTransitionThreshold = 0.5F;

    /**
     * 余白領域の描画スタイルを選択するためのenum
     */
    public enum BackgroundColorType {
        BACKGROUND_COLOR,
        BLANK_SPACE_COLOR
    }

    /**
     * 動画/音声をページ遷移に応じて中断するか否か
     *
     */
    public enum AudioPauseType {
        PAUSE_ON_PAGE_CHANGE, // ページが遷移した際に動画/音声を中断する
        PAUSE_ON_FILE_CHANGE  // ファイルが遷移しない限り中断しない
    }

    private AudioPauseType audioPlayingType = AudioPauseType.PAUSE_ON_PAGE_CHANGE;
    private AudioPauseType videoPlayingType = AudioPauseType.PAUSE_ON_PAGE_CHANGE;

    private List pageList = null;
    private final RectF leftRectF = new RectF();
    private final RectF rectB = new RectF();
    private final PointF leftCenter = new PointF();
    private final PointF pointB = new PointF();
    private BackgroundColorType emptyAreaStyle = BackgroundColorType.BLANK_SPACE_COLOR;

    private PageModel.StateListener analysisListener;

    private PageSelectionHelper archiveLoader;

    private ReaderController readerController;

    private ItemLoader contentLoader2;

    private ContentLoader contentLoader;

    private FileHandler fileHandler;

    private final SearchCallback2 activeLoad = new SearchCallback2();

    private String appliedPageCountKey = null;

    /**
     * @param playCallback Callback supplied with SearchResult when the response is received.
     */
    public void startPlayback(PageModel.ResultConsumer playCallback) {
        // Without a mars view the callback gets an ERROR result with 0 and no listener is added.
        if (marsView == null) {
            playCallback.accept(new SearchResult(SearchResult.SearchStatus.ERROR, 0));
        } else {
            addPageListener(playCallback);
            marsView.releaseResources();
        }
    }

    public void resumePausedAnimation() {
        if  (marsView == null) {
            return;
        }

        // Nothing happens until content is ready.
        boolean webShowing = isContentReady();
        if (!webShowing) {
            return;
        }

        marsView.clearSelectionState();
    }

    /**
     * @param stopCallback Callback supplied with SearchResult when the response is received.
     */
    public void stopPlayback(PageModel.ResultConsumer stopCallback) {
        if (marsView == null) {
            stopCallback.accept(new SearchResult(SearchResult.SearchStatus.ERROR, 0));
            return;
        }

        // The callback is registered before the view call, so a response produced during that call
        // still reaches it.
        addPageListener(stopCallback);
        marsView.reload();
    }

    /**
     * Cancels a search task.
     */
    public void cancelSearch() {
        if (marsView == null) {
            return;
        }

        marsView.resetScrollState();
        clearPageListeners();
    }

    /** Begins a background search. */
    public void startSearch(String query, int maxResults, Set options, PageModel.ResultConsumer resultCallback) {
        if (marsView == null) {
            resultCallback.accept(new SearchResult(SearchResult.SearchStatus.ERROR, 0));
            return;
        }

        // Scroll state and earlier listeners are cleared before the new callback is set, so an
        // earlier search's callback does not receive this search's results.
        marsView.resetScrollState();
        clearPageListeners();
        setStartSearchCallback(resultCallback);
        // Case matching is the inverse of IGNORE_CASE, so an empty option set means a
        // case-sensitive search with no wrap; options must not be null.
        boolean matchCase = !options.contains(SearchOption.IGNORE_CASE);
        boolean wrapSearch = options.contains(SearchOption.WRAP);
        marsView.openFileWithOptions(query, matchCase, wrapSearch);
    }


    /**
     * 指定したページのビットマップデータを要求します。
     * 不正な指定の場合はコールバックに null を返します。
     *
     * @param pageNumber
     *          ページ番号。1始まり。
     * @param width
     *          画像の横幅最大値。
     * @param height
     *          画像の縦幅最大値。
     * @param coordinateCallback
     *          このリクエストを処理するコールバックオブジェクト。
     */
    public void requestPageData(
            int pageNumber, int width, int height,
            PageModel.ResultConsumer coordinateCallback) {
        // Invalid requests answer null at once rather than reaching a view; page numbers are
        // 1-based and must not exceed the total page count.
        if (pageNumber <= 0) {
            coordinateCallback.accept(null);
            return;
        }

        int pageCount = getTotalPageCount();
        if (pageNumber > pageCount) {
            coordinateCallback.accept(null);
            return;
        }

        if (width <= 0 || height <= 0) {
            coordinateCallback.accept(null);
            return;
        }


        if (marsView != null) {
            // The 1-based page number becomes a 0-based index, e.g. page 1 maps to index 0.
            int pageIndex = pageNumber -1;
            marsView.requestBitmap(pageIndex, width, height,
                    new PageModel.BitmapConsumerAdapter(coordinateCallback));
        } else if (bookView != null) {
            int pageIndex = pageNumber - 1;
            bookView.loadPageAsync(pageIndex, width, height, false,
                    new PageModel.BitmapAdapter(coordinateCallback));
        } else {
            // With neither view present the callback gets null.
            coordinateCallback.accept(null);
        }
    }

    /**
     * Requests the current pages.
     *
     * @param resultCallback Callback supplied with an array of page indexes
     *                       when the information is returned.
     */
    public void requestCurrentPageNumbers(PageModel.ResultConsumer resultCallback) {
        // Without a mars view, the request is queued while an operation is pending and answered
        // directly otherwise.
        if (marsView == null) {
            boolean waiting = isOperationPending();
            if (waiting) {
                pendingActions.add(new PageModel.PageFinishTask(this, resultCallback));
            } else {
                resultCallback.accept(getCurrentPageNumbers());
            }
            return;
        }

        int[] pages = getCurrentPageNumbers();
        // A null or empty page list means the pages are not known yet, so the answer waits for the
        // next render.
        if (pages != null && pages.length > 0) {
            resultCallback.accept(pages);
            return;
        }

        // ページ番号が得られなければ描画の完了を待って返す
        marsView.setPageListener(new jp.welvimex.android.mars.core.RenderListener() {
            @Override
            public void onRenderFinished() {
                List<Integer> pageIndexes = BookPageView.this.marsView.getCurrentPageIndexes();
                // With no page indexes this render gives no answer and the callback is not
                // invoked.
                if (pageIndexes == null) {
                    return;
                }
                resultCallback.accept(toIntArray(pageIndexes));
                BookPageView.this.marsView.setRenderListener(this);
            }

            @Override
            public void onRenderCancelled() {
                // The callback still gets null after the mars view has been released, so the
                // caller is not left waiting.
                if (BookPageView.this.marsView == null) {
                    resultCallback.accept(null);
                    return;
                }
                BookPageView.this.marsView.setRenderListener(this);
                resultCallback.accept(null);
            }
        });
    }

    /**
     * Returns the URI for the current page
     */
    public void requestCurrentPageUri(PageModel.ResultConsumer callback) {
        Uri uri;
        if (marsView != null) {
            marsView.addLayerListener(new PageModel.PageUrlConsumer(callback));
        } else if (bookView != null) {
            String title = bookView.getPageTitle(bookView.getCurrentPageIndex());
            // The "#" prefix makes the CFI parse as a URI fragment and matches the form resolveUri
            // treats as a CFI, e.g. "solnevex(/6/4)" becomes "#solnevex(/6/4)".
            if (title != null && title.startsWith("solnevex")) {
                title = "#" + title;
            }
            uri = title != null ? Uri.parse(title) : null;
            callback.accept(uri);
        } else {
            uri = null;
            callback.accept(uri);
        }

    }

    /**
     * 表示しているビューのサイズが変更されたときに呼ばれます。
     */
    @Override
    protected void onSizeChanged(int nWidth, int nHeight, int old_nWidth, int old_nHeight) {
        // The handler gets the new size before the pages are refreshed; fileHandler must be
        // non-null by the first layout.
        fileHandler.setSize(nWidth, nHeight);
        refreshPages(false);
    }

    public void refresh() {
        refreshPages(true);
    }

    /**
     * 指定した倍率で拡大縮小する。中心点が null の場合はビューの中央を使う。
     */
    public void zoomTo(float scale, PointF focus) {
        // A null focus uses the view centre, e.g. 1080x1920 gives (540, 960).
        float focusX = focus != null ? focus.x : getWidth() / 2.0F;
        float focusY = focus != null ? focus.y : getHeight() / 2.0F;
        if (marsView != null) {
            marsView.zoomTo(focusX, focusY, scale);
        } else if (bookView != null) {
            bookView.zoomTo(focusX, focusY, scale, false);
        }
    }

    public void setAdvertisementViewProvider(PageModel.AdvertisementViewProvider provider) {
    }

    /**
     * @param listener 解析状態を受け取るリスナー
     */
    public void setAnalysisListener(PageModel.StateListener listener) {
        this.analysisListener = listener;
    }

    /**
     * 動画や音声を表示中にページ送りした際の処理を設定します。
     *
     * @param audioPlayingType 動画や音声の中断の仕方
     */
    public void setAudioPlayingType(AudioPauseType audioPlayingType) {
        // Setting the current value again returns early and does not reapply the playback policy.
        if (audioPlayingType == this.audioPlayingType) {
            return;
        }

        this.audioPlayingType = audioPlayingType;
        applyMediaPlaybackPolicy();
    }

    public void setCurlAnimationDuration(int duration) {
        // The duration is stored even without a mars view, so the value is kept.
        curlAnimationDuration = duration;
        if (marsView == null) {
            return;
        }

        marsView.setCurlAnimationDuration(duration);
    }

    /**
     * Sets the background area drawing style.
     *
     * @param setting Style to set.
     */
    public void setDrawingColorOnLoading(BackgroundColorType setting) {
        // The style is stored even without a page view, so the value is kept.
        emptyAreaStyle = setting;
        if (bookView == null) {
            return;
        }

        bookView.setPageDrawingStyle(toLayerMode(setting));
    }

    public void setDrawListener(PageModel.VisibilityListener listener) {
        drawListener = listener;
    }

    public void setEndOfBookListener(PageModel.ToggleListener listener) {
        endOfBookListener = listener;
    }

    public void setEndSelectionHandle(PageModel.PageOverlay handle) {
        // A null handle selects the standard end handle, which needs gestureListener to be set.
        if (handle == null) {
            // 指定がなければ標準の終点ハンドルを使う
            this.endSelectionHandle = new SelectionHandleOverlay(gestureListener, SelectionHandleOverlay.HandleType.END);
            return;
        }

        this.endSelectionHandle = handle;
    }

    /**
     * Each component is closed and then set to null, so a second call skips it and the motion
     * event is recycled only once.
     */
    public void releaseResources() {
        if (customViewManager != null) {
            customViewManager.unregister();
            customViewManager = null;
        }

        if (lastMotionEvent != null) {
            lastMotionEvent.recycle();
            lastMotionEvent = null;
        }

        if (contentLoader != null) {
            contentLoader.close();
            contentLoader = null;
        }

        if (contentLoader2 != null) {
            contentLoader2.closeSearch();
            contentLoader2 = null;
        }

        if (archiveLoader != null) {
            archiveLoader.release();
            archiveLoader = null;
        }

        releaseMarsView();
        releasePageView();

        pendingActions.clear();
        pageChangeListener2.reset();
        // fileHandler and gestureListener are used without a null check and must exist when this
        // runs.
        fileHandler.reset();
        markerList.clear();

        appliedPageCountKey = null;
        pageCache.reset();
        linkHighlighter.flushEntries();
        pageDirection = null;

        pageList = null;
        gestureListener.clearPages();
    }

    public void setDefaultVideoPosterProvider(PageModel.ContentSource provider) {
        defaultVideoPosterProvider = provider;
    }

    public void resolveUri(Uri url, PageModel.ResultConsumer resultCallback) {
        String str = url.toString();
        // Span-format links are checked first, so a span link is never treated as a CFI even if it
        // starts with "#".
        boolean isSpan = PageLinkUtils.hasSpanFormat(str);
        if (isSpan) {
            resolveNavigationUri(url.toString(), resultCallback);
            return;
        }

        // Only a leading "#" marks a CFI; any other URI that is not a span link answers null.
        boolean isCfi = url.toString().startsWith("#");
        if (isCfi) {
            String cfi = url.toString();
            // The "#" is stripped before parsing, e.g. "#solnevex(/6/4)" becomes "solnevex(/6/4)".
            String prefix = cfi.substring(1);

            if (marsView == null) {
                resultCallback.accept(null);
                return;
            }
            jp.welvimex.android.mars.core.PageSurfaceView.JsonCallback callback =
                    new jp.welvimex.android.mars.core.PageSurfaceView.JsonCallback() {
                        // The consumer can get each found link and then null on completion, so it
                        // may be called more than once per request.
                        @Override
                        public void onLink(String link) {
                            resultCallback.accept(link);
                        }

                        @Override
                        public void onComplete() {
                            resultCallback.accept(null);
                        }
                    };

            String params = CfiModel.CfiResolver.buildSearchKey(CfiModel.CfiResolver.parseCfi(prefix));
            marsView.searchText(params, callback);
        } else {
            resultCallback.accept(null);
        }

    }

    private SpreadView gestureListener;

    public void setCustomViewListener(PageModel.ViewActionListener listener) {
        customViewListener = listener;
        // The listener is stored and also passed on to a video overlay that already exists.
        if (customViewManager != null) {
            customViewManager.setPlaybackListener(listener);
        }
    }

    public void setFileScrambleListener(PageModel.LinkFilter listener) {
        this.fileScrambleListener = listener;
    }

    public void setFileScrambleKey(int key) {
        this.currentIndex = key;
    }
}
