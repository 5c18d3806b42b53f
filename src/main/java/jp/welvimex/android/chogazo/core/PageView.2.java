package jp.welvimex.android.chogazo.core;

import android.view.ScaleGestureDetector;
import android.widget.OverScroller;
import errors.ErrorCodeException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PageView extends render.BookItemView
{
	/** Listener notified by {@link PageView#notifyDrawListeners(ErrorCodeException, int)}. */
	public static interface PageDrawListener
	{
		public void onPageRendered(final ErrorCodeException e, final int page);
	}

	/** Listener for changes of the displayed pages. */
	public static interface LayoutListener
	{
		/**
		 * Called when the displayed pages have changed.
		 * @param currentPageIndex The index of the page currently displayed.
		 * @param pageNumbers The indexes of the pages currently displayed.
		 * @param hasFirstPage Whether the first page is displayed.
		 * @param hasLastPage Whether the last page is displayed.
		 */
		public void onPagesLoaded(final int currentPageIndex, final List<Integer> pageNumbers, final boolean hasFirstPage, final boolean hasLastPage);

		public void onPageAdded(final ProgressionDirection direction, final boolean visible);

		public void onPageRemoved(final ProgressionDirection direction, final boolean visible);
	}

	/** Animation used for page transitions. */
	public static enum TransitionAnimation
	{
		SLIDE,
		SCROLL,
		NONE
	}

	/** How pages are fitted to the view. */
	public static enum FitMode
	{
		FIT_CENTER,
		FIT_WIDTH,
		FIT_HEIGHT,
	}

	/** How pages are drawn. */
	public static enum LoadMode
	{
		PER_PART,
		PER_LAYER,
		ALL_AT_ONCE
	}

	/** Gestures allowed to change pages. */
	public static enum PageChangingGesture
	{
		/** Allow page changing using flick and swipe. */
		FLICK_AND_SWIPE,
		/** Page changing is restricted to flick. */
		FLICK,
		/** Page changing is restricted to swipe. */
		SWIPE,
		/** Disable page changing using gesture. */
		DISABLE
	}

	/** Background color of the page layout area. */
	private int lastPage = 0;
    private final ScaleGestureDetector scaleDetector;
    private final PageScroller pageAnimator = new PageScroller();
    /** The set of all registered draw listeners. */
    private final Set<PageDrawListener> activeTasks = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** Thread executor to load file requests. */
    private final WorkerPool loadExecutor = new WorkerPool();
	private PageLayout2 currentPage;
	private boolean isLoading = false;
    /** Whether the scroller drives an absolute position instead of a relative one. */
    private boolean flinging;
    private final ScrollAnimator animator;

	/** Contains the list of states to restore when ready. */
	private final PendingFits layoutState = new PendingFits();
	private boolean doubleTapZoomable = false;
	private final HighlightHandler fitDispatcher;
	private FitMode scaleType = FitMode.FIT_CENTER;
    private LoadMode loadMode = LoadMode.ALL_AT_ONCE;
    private TransitionAnimation pageTransitionAnimation = TransitionAnimation.SLIDE;
	private boolean isFlicking = false;

    private SpriteAnimation loadIndicator;
    private GenericPageProvider[] blankPageData;

    private final OverScroller scroller;
	private PageChangingGesture pageChangingGesture = PageChangingGesture.FLICK_AND_SWIPE;
	private PageView.LayoutListener pageChangeListener;

	private boolean lockScrollDirection = false;

    private final ScrollStateTracker manipulationNotifier = new ScrollStateTracker();
    private int pageGap = 50;
    /** Whether a scroll was in progress on the last scroll computation. */
    private boolean isReleased;
    private final LinkNotifier areaChangeNotifier = new LinkNotifier();

	private boolean isLongPressEnabled = false;

	/** Maximum zoom level. */
	private float maxScale = 5.0f;
	private int continuousScrollPrevSheetCacheExtent = 1000;

	private int continuousScrollCacheExtent = 5000;

	/**
	 * Runs the given action once the view is ready, posting it again until then.
	 * @param r - The action
	 */
	private void runWhenReady2(final Runnable r)
	{
		// Re-posts itself until isReady() holds, so the action runs exactly once, on the first
		// check that finds the view ready. If the view is already ready, it runs synchronously on
		// the caller's thread.
		if (!isReady())
		{
			queueAction(() -> runWhenReady2(r));
			return;
		}
		r.run();
	}

	private void animateScale(final float focusX, final float focusY, final float scale, final boolean animate,
	                          final boolean removeMapping)
	{
		// Reads currentPage once, so the null check and the later calls use the same pager even if
		// the field is replaced meanwhile.
		final PageLayout2 pager = currentPage;

		// A zoom lock on the current page blocks scaling unless removeMapping is set.
		if (!removeMapping && pager != null && pager.isZoomLocked(getCurrentPageIndex()))
		{
			return;
		}

		float temp_scale = scale;

		// Clamps the target to [1, maxScale]. For example, with maxScale 5, a request of 7.5
		// animates to 5 and 0.4 animates to 1.
		if (scale < 1.0f)
		{
			temp_scale = 1.0f;
		}
		else if (scale > maxScale)
		{
			temp_scale = maxScale;
		}
		animator.startAnimation(
				focusX,
				focusY,
				temp_scale, animate);
    }

    public ImageMap.MapHit findAreaAt(final float x, final float y)
    {
    	return currentPage != null ? currentPage.findAreaAt(x, y) : null;
    }

    /**
     * @return {@code True} when a pager exists and it is not busy, {@code false} otherwise.
     */
    public boolean isAtEdge()
    {
    	return currentPage != null && !currentPage.isBusy();
    }

    /**
     * Checks whether a scroll or a scale animation is still running.
     */
    public boolean isScrollFinished()
    {
        return !scroller.isFinished() ||
            animator.isAnimating();
    }

    /**
     * Checks whether page is in scrolling mode or not.
     * @return {@code True} if scrolling mode, {@code false} otherwise.
     */
    boolean isScrollMode()
    {
    	return pageTransitionAnimation.equals(TransitionAnimation.SCROLL);
	}

    public boolean isDoubleTapZoomable()
    {
        return doubleTapZoomable;
    }

    public boolean areLinksVisible()
    {
        return isLongPressEnabled;
    }

    /**
     * Returns whether width is greater than height, i.e. landscape.
     * @return {@code True} if landscape, {@code false} otherwise.
     */
    boolean isLandscape()
    {
    	final int width = getWidth();
    	final int height = getHeight();
		// A square view (width equal to height) counts as portrait.
		return width > height;
	}

    /**
     * Is the scaling pending
     * @return If true the page is currently being scaled
     */
    public boolean isScaling()
    {
        return scaleDetector.isInProgress();
    }

    /**
     * Checks whether page is fitted to the view according to its current status.
     * @return {@code True} if fitted, {@code false} otherwise.
     */
    public boolean isPageFitted()
    {
		// Fitted only while isLoading is set and the mode is not FIT_WIDTH. In scroll mode this
		// additionally requires landscape and pages that cannot be changed.
		return isLoading && scaleType != FitMode.FIT_WIDTH
				&& (!isScrollMode() || (!isPageChangeable() && isLandscape()));
    }

    public boolean isPageChangeable()
    {
    	return isFlicking;
	}

    /**
     * Compares the covered distances along both axes.
     * @param diffX - finger distance covered on x
     * @param diffY - finger distance covered on y
     * @return {@code x > y}, or {@code x < y} when pages are changeable
     */
    boolean isVerticalSwipe(final float diffX, final float diffY)
    {
    	final float x = Math.abs(diffX);
		final float y = Math.abs(diffY);
		return !isPageChangeable() ?
    			x > y : x < y;
    }

    /**
     * Gets whether page is zoomed or not.
     * @return {@code True} if page is zoomed, {@code false} otherwise.
     */
    public boolean isZoomed()
    {
    	final PageLayout2 page = currentPage;
    	if (!isDocumentValid(page))
    	{
    		return false;
    	}

    	final float s = page.getZoomScale();
    	// Exact float comparison, so any scale not exactly 1.0, however close, counts as zoomed.
    	return s != 1.0f;
    }

    void showPageStatus(final String pageId, final FitMode item)
    {
    	// The fit stays queued until notifyPageState runs while this page id is current.
    	layoutState.queueFit(pageId, item);
    }

    /** Sends the event to all listeners. */
    void notifyDrawListeners(final ErrorCodeException e, final int page)
    {
		for (final PageDrawListener listener : activeTasks)
		{
			listener.onPageRendered(e, page);
		}
    }

    void notifyPageState()
	{
    	final PageLayout2 page = currentPage;
    	final LayoutListener listener = pageChangeListener;
    	if (page != null && listener != null)
    	{
			final List<Integer> pageNumbers = page.getVisibleIndices();
			// The first and last flags depend only on whether index 0 and pageCount - 1 are
			// visible. For example, with 10 pages and [8, 9] visible, hasFirstPage is false and
			// hasLastPage is true. With 0 pages the last index is -1, so hasLastPage is false.
			listener.onPagesLoaded(getCurrentPageIndex(), pageNumbers, pageNumbers.contains(0), pageNumbers.contains(page.getPageCount() - 1));
			final String pageId = page.getPageId(getCurrentPageIndex());
			// Pending fits are keyed by page id, so nothing is dispatched for a current index that
			// has no id.
			if (pageId != null)
			{
				layoutState.dispatchPendingFit(pageId);
			}
    	}
	}

	@Override
    public final void computeScroll()
    {
		final PageLayout2 page = currentPage;
		if (!isDocumentValid(page))
		{
			return;
		}

        // A finished scroller only runs the pending action once: isReleased is set on the last
        // frame that still advanced the scroller, so the first idle call runs runPendingAction and
        // clears the flag, and later idle calls return early.
        if (!scroller.computeScrollOffset())
        {
        	if (!isReleased)
        	{
        		return;
        	}

        	isReleased = false;

        	runPendingAction();
            return;
        }

        isReleased = true;
        // In fling mode the scroller holds an absolute position and the page jumps to it.
        // Otherwise the page moves by the difference between its own scroll position and the
        // scroller's.
        if (flinging)
        {
        	page.scrollTo(scroller.getCurrX(), scroller.getCurrY());
			page.setSheetActive(false);
    		updateView();
	        // Requests another frame so computeScroll keeps being called until the scroller
	        // finishes.
	        postInvalidateOnAnimation();
			areaChangeNotifier.notifyListChanged();
        	return;
        }

        page.scrollBy(page.getScrollX() - scroller.getCurrX(),
        		page.getScrollY() - scroller.getCurrY());

		page.resetSheets();
		updateView();
        postInvalidateOnAnimation();
		areaChangeNotifier.notifyListChanged();
    }

	/**
	 * Registers a listener notified by {@link #notifyDrawListeners(ErrorCodeException, int)}.
	 * @param listener The listener
	 */
	public void addDrawListener(final PageDrawListener listener)
	{
		// The set is backed by a ConcurrentHashMap, so adding the same listener twice keeps a
		// single entry. A null listener throws NullPointerException. Iteration in
		// notifyDrawListeners tolerates listeners being added concurrently.
		activeTasks.add(listener);
	}

	/**
	 * Updates the page index of the transition animation.
	 * @param x - The x speed
	 * @param y - The y speed
	 */
	void cancelTransition(final float x, final float y)
	{
		pageAnimator.updatePageIndex();
	}

	/**
	 * Updates the fling index of the transition animation.
	 */
	void startTransition()
	{
		pageAnimator.updateFlingIndex();
	}

	/**
	 * Notifies the drawing area change, and the manipulation end when {@code stopped} is set.
	 */
	void finishManipulation(final boolean stopped)
	{
		areaChangeNotifier.notifyListChanged();
		if (stopped)
		{
			manipulationNotifier.onScrollStart();
		}
	}

    /**
     * Starts the page load for the current pages.
     */
    public void loadCurrentPages()
    {
    	final List<Integer> indexes = getCurrentPageIndexes();
    	// Without a pager there are no indexes, and nothing is loaded.
    	if (indexes == null)
    	{
    		return;
    	}
    	for (final int index : indexes)
    	{
    		loadPage(index);
    	}
    }

    public void loadPage(final int index)
    {
    	final PageLayout2 page = currentPage;
	   	if (page == null)
	   	{
	   		return;
	   	}

    	// Negative indexes are ignored without refreshing.
    	if (index >= 0)
    	{
        	page.dispatchToSheet(index, null);
        	refresh();
    	}
    }

	public GenericPageProvider[] getBlankPageData()
    {
		return blankPageData;
    }

    public GenericBookInfoProvider getBook()
    {
    	return currentPage != null ? currentPage.getPageLayouts() : null;

    }

    /**
     * Returns the list of indexes of the pages connected to this page.
     * @return The list of indexes.
     */
    public List<Integer> getConnectedPageIndexes()
    {
    	return currentPage != null ? currentPage.getSpanIndices() : null;
    }

	/**
	 * The next-sheet extent is backed by continuousScrollCacheExtent (default 5000). The
	 * previous-sheet extent uses its own field (default 1000).
	 */
	public int getContinuousScrollNextSheetCacheExtent()
	{
		return continuousScrollCacheExtent;
	}

	public int getContinuousScrollPrevSheetCacheExtent()
	{
		return continuousScrollPrevSheetCacheExtent;
	}

    /**
     * Returns the index of the page currently displayed.
     * @return The page index, or 0 without pager.
     */
    public int getCurrentPageIndex()
    {
		// Returns 0 both without a pager and on the first page, so callers that need to tell these
		// apart must check getPager().
		return currentPage != null ? currentPage.getOffset() : 0;
	}
    
    /**
     * Returns the indexes of the pages currently displayed.
     * @return The list of indexes.
     */
    public List<Integer> getCurrentPageIndexes()
    {
    	return currentPage != null ? currentPage.getVisibleIndices() : null;
    }
    
    public List<PageStatus> getCurrentPageStatuses()
    {
    	return currentPage != null ? currentPage.getItemViews() : null;
    }

	public int getLinkRectColor()
	{
		return fitDispatcher.getLinkColor();
	}

    WorkerPool getLoadExecutor()
    {
    	return loadExecutor;
    }

	SpriteAnimation getLoadIndicator()
	{
		return loadIndicator;
	}

	public boolean getLockScrollDirection()
	{
		return lockScrollDirection;
	}

	public float getMaxScale()
	{
		return maxScale;
	}

    LinkNotifier getOnDrawingAreaChangedNotifier()
    {
        return areaChangeNotifier;
    }

	public PageChangingGesture getPageChangingGesture()
	{
		return pageChangingGesture;
	}

    /**
     * Returns the number of page in the book.
     * @return The number of pages.
     */
    public int getPageCount()
    {
		// Returns 0 without a pager, the same as an empty book.
		return currentPage != null ? currentPage.getPageCount() : 0;
    }
    
    /**
     * Returns the number of non-blank pages of the book.
     */
    public int getPageCountWithoutBlankPage()
    {
		return currentPage != null ? currentPage.getNonBlankPageCount() : 0;
    }

    public LoadMode getPageDrawingStyle()
    {
    	return loadMode;
    }

    public int getPageGap()
    {
    	return pageGap;
    }

	public int getPageLayoutAreaBackgroundColor()
	{
		return lastPage;
	}
	
    ScrollStateTracker getPageManipulationCompleteNotifier()
    {
        return manipulationNotifier;
    }

    /**
     * Gets the pages transition animation.
     * @return Transition animation.
     */
    public TransitionAnimation getPageTransitionAnimation()
    {
    	return pageTransitionAnimation;
    }
    
    public float getPageTransitionThreshold()
    {
		return pageAnimator.getScale();
    }
    
    PageLayout2 getPager()
    {
    	return currentPage;
    }
}
