package jp.galnorex.kreader.android.epub.bookshelf;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import app.db.BookDatabase;
import app.db.BookshelfDao;
import app.db.BookshelfDao2;
import app.db.SkinSettingDao;
import app.dialog.DialogUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.support.ShelfSyncState;
import jp.galnorex.kreader.android.epub.widget.BookshelfAddButton;
import jp.galnorex.kreader.android.epub.widget.CoverPreviewDialog;
import jp.galnorex.kreader.android.epub.widget.DragView;
import jp.galnorex.kreader.android.epub.widget.FooterView;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.Notifier;
import app.bookshelf.ui.BookInfo;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.GestureRecyclerListener;
import app.bookshelf.ui.ShelfBackgroundAdapter;
import app.bookshelf.ui.ShelfBook;
import app.sync.ShelfLoadTask;
import app.license.RateLimiter;

/**
 * 本棚ビューのViewPagerActivityクラス
 *
 */
public class BookshelfViewPagerActivity extends KreaderBaseActivity
        implements BookshelfAdapter4.ItemBinder, GroupDetailShelfView.ShelfActionListener, BookPagerAdapter.PageViewProvider,
        androidx.viewpager.widget.b_2.j_2 {
	/**
	 * These static flags are shared by every page and every instance of the activity. Drag
	 * callbacks on any page change them for all pages.
	 */
	private static boolean fromShelfLaunch = false;
	private static boolean bookListLoaded = false;
	public static boolean editModeActive = false;
	public static boolean editModeLocked = false;
	public static boolean autoSortDisabled = false;
    /**
     * This starts at a value that no Configuration orientation constant takes.
     */
    private int lastOrientation = Integer.MAX_VALUE;
    private int scrollOffset;
    private int firstVisiblePosition;
    private BookInfoSource currentBook;
    private boolean isBusy = false;
    private boolean isDragging = false;
    private Toolbar toolbar;
    private TextView titleView;
    private TextView subtitleView;
    TextView countView;
    ImageView coverView;
    private ImageView bookmarkView;
    private Drawable backgroundDrawable;
    private int footHeight;
    boolean detailShowing = true;
    private int dimAlpha = 255;
    private SkinSettingDao boardCatalog;
    BookshelfDao2 shelfRepository;
    BookDatabase bookRepository;
    BookshelfDao bookCounter;
    private FooterView footerView;

    private View.OnClickListener itemClickListener = new SelectionActionClickListener(this);

    /**
     * Builds one page for shelfId. Every listener here closes over this page's books, adapter and
     * layoutManager, so page state stays separate while the static flags are shared.
     */
    @Override
    public View createPageView(long shelfId) {
        final BookshelfViewGroup group = (BookshelfViewGroup) LayoutInflater.from(this)
                .inflate(R.layout.activity_bookshelf_viewpager2, null);
        final RecyclerView recyclerView = (RecyclerView) group.findViewById(R.id.book_list);
        final RecyclerView chipRecyclerView = (RecyclerView) group.findViewById(R.id.chip_list);
        group.setShowingSeriesId(-1);
        // The list is seeded with one BookInfo at index 0. Inserts elsewhere go to index 1 or
        // later, and drag inserts skip position 0, so this entry stays first.
        final List<BookInfoSource> books = new ArrayList<BookInfoSource>();
        books.add(new BookInfo());
        final ShelfDividerDecoration decoration = createItemDecoration(books, shelfId);
        group.setBookshelfItemDecoration(decoration);
        group.setDetailBookPosition(-1);
        final DragView dragView = (DragView) group.findViewById(R.id.drag_view);
        dragView.setRecyclerView(recyclerView);
        dragView.setFootHeight(footHeight);
        dragView.setColumn(getColumnCount(shelfId));
        dragView.setShelfBookCount(getShelfBookCount(books));
        final GridLayoutManager layoutManager = createLayoutManager(shelfId);
        final BookshelfAdapter4 adapter = createAdapter(books, shelfId, layoutManager);
        final ShelfBackgroundAdapter chipAdapter = new ShelfBackgroundAdapter(this);
        final BookshelfSwipeRefreshLayout swipeRefreshLayout = (BookshelfSwipeRefreshLayout) group
                .findViewById(R.id.pull_to_refresh);
        swipeRefreshLayout.setOnStartPreRefreshListener(new BookshelfSwipeRefreshLayout.OnStartPreRefreshListener() {
                @Override
                public void onStartPreRefresh() {
                    isBusy = true;
                    updateMenuForMode(adapter.getDisplayMode());
                }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // With no tags, the sync is restarted and the method returns before the refresh
                // indicator and isBusy are cleared.
                final boolean needsSync = ShelfSyncState.getTags().isEmpty();
                if (needsSync) {
                    // 一件もなければ同期処理をやり直す。
                    startShelfLoad(ShelfLoadTask.ShelfAction.BOOKSHELF_DETAIL);
                    return;
                }
                swipeRefreshLayout.setRefreshing(false);
                isBusy = false;
                updateMenuForMode(adapter.getDisplayMode());
            }
            
        });

        
        final ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {

            // Long-press drag is off, so a drag starts only through the explicit startDrag call in
            // onItemLongClick.
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            /**
             * 本のViewHolder、および編集モード中のグループのViewHolderはドラッグ不可。
             * それ以外はGridLayoutManagerなら上下左右、そうでなければ上下にドラッグ可能。
             */
            @Override
            public int getMovementFlags(RecyclerView parent, RecyclerView.ViewHolder viewHolder) {
            	// Book holders never move. Group holders are fixed while the adapter is in EDIT
            	// mode.
            	if (viewHolder instanceof BookshelfAdapter4.BookViewHolder) {
            		return ItemTouchHelper.Callback.makeMovementFlags(0, 0);
            	}
            	if (viewHolder instanceof BookshelfAdapter4.GroupViewHolder) {
                    if (BookItemView.DisplayMode.EDIT == adapter.getDisplayMode()) {
                    	return ItemTouchHelper.Callback.makeMovementFlags(0, 0);
                    }
            	}
	            if (parent.getLayoutManager() instanceof GridLayoutManager ) {
	            	return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.DOWN, 0);
	            }else {
	            	return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
	            }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                    RecyclerView.ViewHolder target) {
           	
                int sourcePosition = source.j();
                int targetPosition = target.j();
                // Moves to or from a book holder are refused before books is touched, so the list
                // and the adapter stay in step.
                if (source instanceof BookshelfAdapter4.BookViewHolder) {
                	return false;
                }
                if (target instanceof BookshelfAdapter4.BookViewHolder) {
                	return false;
                }

                // Adjacent swaps shift every item between the two positions by one instead of
                // swapping the ends. For source 2 and target 5, the items at 3, 4 and 5 move down
                // to 2, 3 and 4, and the dragged item lands at 5. This keeps books in the same
                // order as adapter.moveItem.
                if (sourcePosition < targetPosition) {
                    for (int i = sourcePosition; i < targetPosition; i++) {
                        Collections.swap(books, i, i + 1);
                    }
                } else {
                    for (int i = sourcePosition; i > targetPosition; i--) {
                        Collections.swap(books, i, i - 1);
                    }
                }

                adapter.moveItem(sourcePosition, targetPosition);
                // Any manual reorder turns automatic sorting off for all pages.
                autoSortDisabled = true;
                return true;
            }

            @Override
            public void clearView(RecyclerView parent, RecyclerView.ViewHolder viewHolder) {
                // Called when a drag ends. The flags are reset and the order is saved before the
                // headers are redrawn, and sEnabled is cleared last.
                super.clearView(parent, viewHolder);
                editModeActive = false;
                editModeLocked = false;
                saveShelfOrder(layoutManager, books, adapter, shelfId);
                updateHeaderViews(shelfId, adapter, titleView, subtitleView, countView, toolbar,
                        backgroundDrawable, bookmarkView, coverView, recyclerView, books, group);
                BookshelfAdapter4.sEnabled = false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            	// 不使用
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                KReaderLog.verbose("onSelectedChanged start");
                // At the end of a drag the holder is null or the state is idle. Only an active
                // selection is handled here.
                if (viewHolder != null && actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    if (adapter.getDisplayMode() == BookItemView.DisplayMode.NORMAL) {
                        if (!(viewHolder instanceof BookshelfAdapter4.GroupViewHolder)) {
                            int targetPosition = viewHolder.j();
                        	BookshelfAdapter4.sEnabled = true;
                            adapter.enterEditMode(targetPosition, viewHolder);
                            // ドラッグ中はプルリフレッシュを無効にする
                            swipeRefreshLayout.setEnabled(false);
                           	updateMenuForMode(adapter.getDisplayMode());
                        }
                        updateHeaderViews(shelfId, adapter, titleView, subtitleView, countView, toolbar, backgroundDrawable,
                                bookmarkView, coverView, recyclerView, books, group);
                        // While editing, the add buttons are hidden and the drag view is shown.
                        // The book count is recomputed because dragging can change it.
                        group.findViewById(R.id.book_add_button).setVisibility(android.view.View.GONE);
                        group.findViewById(R.id.drag_view).setVisibility(android.view.View.VISIBLE);
                        footerView.findViewById(R.id.add_item).setVisibility(android.view.View.GONE);
                        dragView.setRecyclerViewPadding(BookItemView.DisplayMode.EDIT);
                        dragView.setShelfBookCount(getShelfBookCount(books));
                        KReaderLog.verbose("onSelectedChanged end");
                        return;
                    }
                    if (adapter.getDisplayMode() == BookItemView.DisplayMode.EDIT) {
                        int currentFirst = layoutManager.V1(), currentLast = layoutManager.Y1();
                        int targetPosition = viewHolder.j();
                        adapter.refreshRange(currentFirst, currentLast, targetPosition, viewHolder);
                    }
                }
                KReaderLog.verbose("onSelectedChanged end");
            }
        };
        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        
        itemTouchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
        dragView.setRecyclerViewPadding(BookItemView.DisplayMode.NORMAL);
        recyclerView.setItemViewCacheSize(25);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        recyclerView.l(new GestureRecyclerListener(recyclerView) {

            @Override
            public void onItemClick(RecyclerView.ViewHolder vh) {
            }

            @Override
            public void onItemLongClick(RecyclerView.ViewHolder vh) {
                KReaderLog.verbose("onLongClick start");
                final boolean needsSync = ShelfSyncState.getTags().isEmpty();
                if (!needsSync) {
                    return;
                }
                if (!editModeActive && !(vh instanceof BookshelfAdapter4.BookViewHolder)
                        && !(vh instanceof BookshelfAdapter4.GroupViewHolder)) {
                    boolean hasChanges = hasCheckedBooks(books);
                    if (hasChanges) {
                    	clearCheckedBooks();
                    }
                    editModeLocked = true;
                    updateHeaderViews(shelfId, adapter, titleView, subtitleView, countView, toolbar, backgroundDrawable,
                            bookmarkView, coverView, recyclerView, books, group);
                	itemTouchHelper.startDrag(vh);
                }
                KReaderLog.verbose("onLongClick end");
            }
            
        });
        recyclerView.i(decoration);
        recyclerView.setLayoutManager(layoutManager);
        // This is valid because item changes do not change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        recyclerView.v();
        recyclerView.m(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // The chip list is scrolled by the same delta so that it stays level with the book
                // list.
                chipRecyclerView.scrollBy(dx, dy);
                // The offset and position are saved only while detailShowing is true.
                if (detailShowing) {
                    View v = layoutManager.I(0);
                    scrollOffset = v.getTop();
                    firstVisiblePosition = layoutManager.g0(v);
                }
                // ツールバーが表示されておらず、チェック済みの本がある時だけステッカーを表示する
                View toolbarView = group.findViewById(R.id.toolbar);
                if ( toolbarView == null
                        || LayoutUtils.isViewShown(BookshelfViewPagerActivity.this, R.id.toolbar)
                        || ! hasCheckedBooks(books)
                        || LayoutUtils.isViewShown(BookshelfViewPagerActivity.this, R.id.toolbar)) {
                    group.findViewById(R.id.total_book_information_sticker).setVisibility(View.INVISIBLE);
                } else {
                    group.findViewById(R.id.total_book_information_sticker).setVisibility(View.VISIBLE);
                }
                updateHeaderViews(shelfId, adapter, titleView, subtitleView, countView, toolbar, backgroundDrawable,
                        bookmarkView, coverView, rv, books, group);
            }
        });
        dragView.setClickListener(new DragView.DragListener() {
            // currentPosition -1 means no target. lastPosition starts at -2 so that it differs
            // from -1 and the first real position is always treated as new.
            ShelfBook dragBook = new ShelfBook();
            int currentPosition = -1;
            int lastPosition = -2;

            @Override
            public void start() {
            	editModeActive = true;
            	saveShelfOrder(layoutManager, books, adapter, shelfId);
                boolean hasChanges = hasCheckedBooks(books);
                if (hasChanges) {
                	clearCheckedBooks();
                }
                updateHeaderViews(shelfId, adapter, titleView, subtitleView, countView, toolbar, backgroundDrawable,
                        bookmarkView, coverView, recyclerView, books, group);
            }

            @Override
            public void onDragEnd() {
            	editModeActive = false;
            	editModeLocked = false;
                updateHeaderViews(shelfId, adapter, titleView, subtitleView, countView, toolbar, backgroundDrawable,
                        bookmarkView, coverView, recyclerView, books, group);
                dragBook.setChecked(false);
                adapter.notifyDataChanged();
                dragView.setShelfBookCount(getShelfBookCount(books));
                currentPosition = -1;
                lastPosition = -2;
            }

            @Override
            public void onDragMove(int x, int y) {
                // This locks the listener object, not the activity, so it only serialises calls on
                // this page's drag view.
                synchronized (this) {
                    // A fresh checked placeholder is made after each drag end, because onDragEnd
                    // unchecks the old one. Being checked marks it as the one in use.
                    if (!dragBook.isChecked()) {
                        dragBook = new ShelfBook();
                        dragBook.setChecked(true);
                    }
                    
                    int first = layoutManager.V1(), last = layoutManager.Y1();
                    // 表示中の子Viewの領域を収集
                    List<Rect> positionList = new ArrayList<>();
					// getChildAt returns null past the attached child count, so those indexes are
					// skipped.
					for (int i = 0; i <= last; i++) {
                        Rect r = new Rect();
                        View logView = recyclerView.getChildAt(i);
                        if (logView == null) continue;
                        logView.getGlobalVisibleRect(r);
                        positionList.add(r);
                    }
                    // 各Viewの領域と現在のタッチ位置を比較して合致した時、positionを記録
                    for (int i = 0, s = positionList.size(); i < s; i++) {
                        Rect rect = positionList.get(i);
                        // Strict comparisons mean a point lying exactly on an edge matches no
                        // child.
                        if (x > rect.left && x < rect.right && y > rect.top && y < rect.bottom) {
	                        // i is a child index, so first is added to turn it into an adapter
	                        // position. With first 4 and a touch in child 2, currentPosition
	                        // becomes 6.
	                        if(lastPosition != i) {
	                        	currentPosition = i + first;
	                        	break;
	                        }
                        }
                    }
                    //移動処理
					if (currentPosition != 0 && currentPosition != -1 && lastPosition != currentPosition) {
						KReaderLog.debug("+++++currentPosition+ :" + currentPosition);
						KReaderLog.debug("+++++lastPosition+ :" + lastPosition);
						lastPosition = currentPosition;
						if (!books.contains(dragBook)) {
							books.add(currentPosition, dragBook);
							autoSortDisabled = true;
						} else {
							books.remove(dragBook);
						}
						adapter.notifyDataChanged();
						return;
					}
					// タッチ位置がどのViewの領域にも含まれないかを判定
					boolean flag2 = false;
                    for (int i = 0, s = positionList.size(); i < s; i++) {
                        Rect rect = positionList.get(i);
                        if (x > rect.left 
                        		&& x < rect.right 
                        		&& y > rect.top 
                        		&& y < rect.bottom) {
                        	break;
                        }
                        if (i == (positionList.size()-1)) {
        	                flag2 = true;
                        }
                    }
					KReaderLog.debug("+++++currentPosition- :" + currentPosition);
					KReaderLog.debug("+++++lastPosition- :" + lastPosition);
					// When the touch leaves all children, the placeholder is removed and both
					// positions go back to -1, so the next hit counts as a new position.
					if (flag2 && currentPosition != -1) {
						books.remove(dragBook);
						adapter.notifyDataChanged();
						currentPosition = -1;
						lastPosition = -1;
					} else if (currentPosition != -1 && currentPosition != 0 && !books.contains(dragBook)) {
						if (!books.contains(dragBook)) {
							books.add(currentPosition, dragBook);
							autoSortDisabled = true;
						} else {
							books.remove(dragBook);
						}
						adapter.notifyDataChanged();
					}
                }
            }

            @Override
            public void onAddItem() {
                ShelfBook book = new ShelfBook();
                // A new book goes in at index 1, after the seeded entry, so indexOf returns 1 and
                // the insert is reported there.
                books.add(1, book);
                saveReadingHistory(book, getShelfBookCount(books));
                int position = books.indexOf(book);
                adapter.notifyItemInserted(position);
                dragView.setShelfBookCount(getShelfBookCount(books));
                autoSortDisabled = true;
            }
        });
        adapter.setActionListener(new BookshelfAdapter4.ShelfActionListener() {
            @Override
            public void onBookOpen(String path) {
                // isBusy is set when a pull refresh starts, and these actions are ignored until it
                // is cleared.
                if (isBusy)
                    return;
                new CoverPreviewDialog(BookshelfViewPagerActivity.this).setCoverPath(path).getSelf().showFullWidth();
            }

            @Override
            public void onModeChanged(BookItemView.DisplayMode mode) {
                if (isBusy)
                    return;
                adapter.setDisplayMode(mode);
                changeDisplayMode(mode, group, shelfId, adapter, recyclerView);
            	updateMenuForMode(adapter.getDisplayMode());
                updateHeaderViews(shelfId, adapter, titleView, subtitleView, countView, toolbar, backgroundDrawable,
                        bookmarkView, coverView, recyclerView, books, group);
            }

            @Override
            public void onSelectAll() {
                if (isBusy)
                    return;
                isDragging = true;
            	updateMenuForMode(adapter.getDisplayMode());
            	boolean hasChanges = hasCheckedBooks(books);
                if (hasChanges) {
                	clearCheckedBooks();
                }
                // -1 clears the shown series and detail position, the same values used when the
                // page was built, before the shelf reloads.
                group.setShowingSeriesId(-1);
                group.setDetailBookPosition(-1);
                startShelfLoad(ShelfLoadTask.ShelfAction.BOOKSHELF_DETAIL_STYLE);
            }

            @Override
            public void onDeselectAll() {
                if (isBusy)
                    return;
                isDragging = true;
            	updateMenuForMode(adapter.getDisplayMode());
            	boolean hasChanges = hasCheckedBooks(books);
                if (hasChanges) {
                	clearCheckedBooks();
                }
                group.setShowingSeriesId(-1);
                group.setDetailBookPosition(-1);
                startShelfLoad(ShelfLoadTask.ShelfAction.BOOKSHELF_DETAIL_SORT);
            }

            @Override
            public void onSelectionChanged() {
                if (isBusy)
                    return;
                showShelfSettings(group, shelfId);
            }
        });

        LinearLayoutManager layoutManager2 = new LinearLayoutManager(this);
        chipRecyclerView.setLayoutManager(layoutManager2);
        chipRecyclerView.setAdapter(chipAdapter);
        initShelfView(shelfId, group);
        loadShelfBackground(shelfId, chipAdapter, decoration);
        final BookshelfAddButton addButton = (BookshelfAddButton) group.findViewById(R.id.book_add_button);
        // The button uses the same footHeight bottom padding given to dragView.
        addButton.setPadding(0, 0, 0, footHeight);
        addButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Taps are dropped when the 500 ms rate check fails.
                if (! RateLimiter.checkRateLimit(mPeriodicTask, 500L)) {
                    return;
                }
                // 本棚画面追加巻移動
                {
                    Notifier.show(getApplicationContext(), getApplicationContext().getText(R.string.bookshelf_viewpager_start_add_book_list_title),
                    		getApplicationContext().getClass().toString(), getApplicationContext().getText(R.string.bookshelf_viewpager_start_add_book_list_long));
                    Notifier.show(getApplicationContext(),getApplicationContext().getText(R.string.bookshelf_viewpager_add_book_list_cancel_title),
                    		getApplicationContext().getClass().toString(), getApplicationContext().getText(R.string.bookshelf_viewpager_cancel_add_book_list_long));
                	// While the shelf sync is locked, a dialog is shown and the book list is not
                	// opened.
                	boolean isStart = ShelfSyncState.isLocked();
                	if(isStart)
                	{
                        DialogUtils.showLockedDialog(BookshelfViewPagerActivity.this);
                		return;
                	}
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), AdditionalBookListActivity.class);
                    intent.putExtra("addingBookshelfId", shelfId);
                    intent.putExtra("addingBookshelfCount", bookCounter.countBooks(shelfId));
                    // The request code 30000 identifies this result when it comes back to the
                    // activity.
                    startActivityForResult(intent, 30000);
                }
            }
        });
        group.addOnAttachStateChangeListener(new ShelfAttachStateListener(this, adapter, shelfId, group, dragView));
        return group;
    }
    
}
