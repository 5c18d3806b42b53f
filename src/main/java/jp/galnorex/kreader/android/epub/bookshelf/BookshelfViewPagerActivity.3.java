package jp.galnorex.kreader.android.epub.bookshelf;

import app.auth.token.TokenStore;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.widget.TextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import db.BookshelfDao;
import app.dialog.WaitDialog;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.AppSettings;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.support.LoginDialogUtil;
import jp.galnorex.kreader.android.epub.support.LoginPrompts;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.widget.DragView;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.ScaleSeekDialog;
import app.bookshelf.ui.BookInfo;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.bookshelf.ui.BookshelfDisplaySize;
import app.bookshelf.ui.NonSwipeViewPager;
import app.bookshelf.ui.ShelfBackgroundAdapter;
import shelf.ShelfBook;

public class BookshelfViewPagerActivity extends KreaderBaseActivity
        implements BookshelfAdapter4.ItemBinder, GroupDetailShelfView.ShelfActionListener,
        BookPagerAdapter.PageViewProvider, androidx.viewpager.widget.b_2.j_2 {

    private NonSwipeViewPager pager;
    private TextView titleView;
    TextView countView;
    private TextView subtitleView;
    long shelfId;
    private boolean isDragging;

    private Dialog loadingDialog;
    private int dimAlpha = 255;

    private static String currentShelfName;

    private DownloadActionReceiver dragHelper = new DownloadActionReceiver(this);
    private Uri pendingUri;
    private static boolean bookListLoaded;
    private static boolean firstRunPending;
    public static boolean autoSortDisabled;

    /* package */ final LinkedList pendingBooks = new LinkedList<>();

    /* package */ BookshelfDao shelfRepository;

    /**
     * A null path leaves the adapter and decoration untouched. If loading fails, the adapter is
     * already marked as having a cover while the decoration keeps its old background.
     */
    private void cacheCoverImage(long bookId, ShelfBackgroundAdapter adapter,
            ShelfDividerDecoration decoration) {
        String imagePath = shelfRepository.getCoverImagePath(bookId);
        if (imagePath == null) return;
        try {
            adapter.setCoverImage(true, imagePath);
            decoration.setBackgroundImage(LayoutUtils.loadScaledImage(getApplicationContext(), imagePath,
                    getPositionById(bookId), sIsTablet));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The field is static, so this affects every instance of the activity.
     */
    public static void setSelectionMode(boolean b) {
        firstRunPending = b;
    }

    private GridLayoutManager createGridLayoutManager(final long bookId) {
        // The raw count is mapped here so that the grid's span count equals the sum the lookup
        // returns for one row.
        int rawColumns = mapSpanCount(getPositionById(bookId));
        GridLayoutManager layout = new BookshelfGridLayoutManager(this, rawColumns) {

            private double scale;

            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                // Lays out a fixed 20 extra pixels beyond the visible area.
                return 20;
            }

            @Override
            public int u1(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
                // The scroll is scaled. If the full scaled amount was consumed, the original dx is
                // reported as consumed. A shorter result, which happens at an edge, is passed back
                // as is.
                int scrolled = super.u1((int) (scale * (double) dx), recycler, state);
                int result;
                if (scrolled != (int) ((double) dx * scale))
                    result = scrolled;
                else
                    result = dx;
                return result;
            }
        };
        layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // Spans are re-read on every call, so a changed column count applies without
                // swapping this lookup.
                final int currentSpanSize = getPositionById(bookId);
                final boolean isTablet = KreaderBaseActivity.sIsTablet;
                if (!isTablet) {
                    return position == 0 ? currentSpanSize : 1;
                }
                // The header occupies position 0, so positions 1..n form the first row: index 1 is
                // the first item of a row and index 0 the last.
                final int columnIndex = position % currentSpanSize;
                // On tablets the total span is scaled up and the two edge items get a wider share.
                // For 6 columns: 92 * 2 + 79 * 4 = 500, the total from mapSpanCount. The other
                // cases also sum to their totals: 10000, 8000, 2000 and 996.
                switch (currentSpanSize) {
                    case 6: // '\006'
                        if (position == 0)
                            return 500;
                        if (columnIndex == 1)
                            return 92;
                        else
                            return columnIndex != 0 ? 79 : 92;

                    case 1: // '\001'
                        return 1;

                    case 10: // '\n'
                        if (position == 0)
                            return 10000;
                        if (columnIndex == 1)
                            return 1164;
                        else
                            return columnIndex != 0 ? 959 : 1164;

                    case 8: // '\b'
                        if (position == 0)
                            return 8000;
                        if (columnIndex == 1)
                            return 1117;
                        else
                            return columnIndex != 0 ? 961 : 1117;

                    case 12: // '\f'
                        if (position == 0)
                            return 2000;
                        if (columnIndex == 1)
                            return 195;
                        else
                            return columnIndex != 0 ? 161 : 195;

                    case 7: // '\007'
                    case 9: // '\t'
                    case 11: // '\013'
                    default:
                        return position == 0 ? currentSpanSize : 1;

                    case 14: // '\016'
                        if (position == 0)
                            return 996;
                        if (columnIndex == 1)
                            return 84;
                        else
                            return columnIndex != 0 ? 69 : 84;
                }
            }

        });
        layout.getSpanSizeLookup().g(true);
        return layout;
    }

    private void setHeaderAlpha(float alpha) {
        titleView.setAlpha(alpha);
        countView.setAlpha(alpha);
        subtitleView.setAlpha(alpha);
    }

    final List filterWithDialog(List items) {
        List allowed = new ArrayList<>();
        for (Object item : flattenSelectable(items)) {
            BookInfoSource src = (BookInfoSource) item;

            // The builder is only tested for null here and is never shown.
            AlertDialog.Builder dialog = LoginPrompts.buildLoginDialog(this, src);
            // Items without a prompt pass; items with one pass only when new.
            if (dialog == null || src.isNew()) {
                allowed.add(src);
            }
        }
        return allowed;
    }

    /**
     * Plain BookInfo, EmptyBookInfo and ShelfBook entries are dropped. Groups are expanded into
     * their selectable books. Any other entry must be a BookRecord, or the cast throws.
     */
    final List flattenSelectable(List items) {
        List result = new ArrayList<>();
        for (Object entry : items) {
            BookInfoSource item = (BookInfoSource) entry;
            if (item instanceof BookInfo)
                continue;
            if (item instanceof EmptyBookInfo)
                continue;
            if (item instanceof ShelfBook) {
                continue;
            }
            if (item instanceof BookshelfItem) {
                for (Object next : ((BookshelfItem) item).getBooks()) {
                    BookInfoSource book = (BookInfoSource) next;
                    if (((BookRecord) book).isSelectable())
                        result.add(book);
                }
            } else if (item instanceof BookshelfBook) {
                BookshelfBook bookEx = (BookshelfBook) item;
                if (bookEx.isCheckable()) result.add(bookEx);
            }
            else {
                if (((BookRecord) item).isSelectable())
                    result.add(item);
            }
        }
        return result;
    }

    /**
     * Must stay in step with getSpanSize: on tablets 6, 8, 10, 12 and 14 become the scaled totals
     * whose per-item spans add up exactly. Other counts, and every count on phones, pass through
     * unchanged.
     */
    private int mapSpanCount(int rawColumn) {
        int i;
        if (!KreaderBaseActivity.sIsTablet)
            return rawColumn;
        i = rawColumn;
        switch (rawColumn) {
            case 7: // '\007'
            case 9: // '\t'
            case 11: // '\013'
            default: {
                i = rawColumn;
            }
            break;
            case 6: // '\006'
                return 500;
            case 8: // '\b'
                return 8000;
            case 10: // '\n'
                return 10000;
            case 12: // '\f'
                return 2000;
            case 14: // '\016'
                return 996;
        }

        return i;
    }


    final BookshelfViewGroup getCurrentShelfView() {
        BookshelfViewGroup view = null;
        if (pager != null) {
            // Pages are tagged with their position. The result is null when there is no pager or
            // no page carries that tag.
            view = (BookshelfViewGroup) pager.findViewWithTag(pager.getCurrentItem());
        }
        return view;
    }


    /**
     * The dialog is created once and cannot be cancelled by the user. The isShowing guard prevents
     * showing it twice.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new WaitDialog(this);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        if (loadingDialog.isShowing()) return;
        loadingDialog.show();
    }

    private void exitActivity() {
        AppSettings.clearUncaughtExceptionClass(this, true);
        finish();
    }

    /**
     * With a stored token nothing happens. Otherwise the login prompt takes priority.
     * Initialization runs only when there is no pending URI or its host is "startup".
     */
    private void checkStartupAuth() {
        if (new TokenStore(getApplicationContext()).hasToken()) {
            return;
        }

        if (LoginState.needsLogin(this)) {
            LoginDialogUtil.showLoginDialog(this, null);
            return;
        }
        if (pendingUri == null ||
                pendingUri.getHost().equals("startup")) {
            AppInitializer.start(this);
        }
    }

    private void hideLoadingDialog() {
        if (loadingDialog == null) {
            return;
        }
        if (!loadingDialog.isShowing()) {
            return;
        }
        loadingDialog.dismiss();
    }


    private void showShelfDetailDialog(final ShelfDividerDecoration divider,
            int spanCount, final DragView adapter,
            final GridLayoutManager manager, final BookshelfAdapter4 mBookAdapter) {

        ScaleSeekDialog sizeSelector = new ScaleSeekDialog(this,
                getDialogParent(), sIsTablet);

        sizeSelector.setPosition(BookshelfDisplaySize.fromCodeHalved(spanCount, sIsTablet));
        sizeSelector.setScaleListener(new ScaleSeekDialog.ScaleListener() {
            @Override
            public void onValueChanged(BookshelfDisplaySize position) {
                int newSpanCount = clampColumnCount(BookshelfDisplaySize.toCode(position));

                // The setting is stored as count minus one, so 4 columns are saved as 3.
                shelfRepository.saveColumnSetting(newSpanCount - 1, shelfId, sIsTablet);
                setColumnCount(divider, newSpanCount, adapter, manager, mBookAdapter);
            }
        });

        sizeSelector.setCloseListener(new ScaleSeekDialog.CloseListener() {
            @Override
            public void close() {
                // Closing the dialog ends the drag state, reapplies the adapter's view mode and
                // sends a style change record carrying the shelf id.
                isDragging = false;
                applyViewMode(mBookAdapter.getViewMode());
                BookshelfSyncController.ShelfChangeLog log = new BookshelfSyncController.ShelfChangeLog();
                log.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(shelfId));
                BookshelfSyncController sync = new BookshelfSyncController(BookshelfViewPagerActivity.this,
                        BookshelfSyncController.BookshelfScreen.BOOKSHELF_DETAIL_STYLE_DIALOG,
                        BookshelfSyncController.BookshelfAction.BOOKSHELF_STYLE, null,
                        log);
                sync.send();
            }
        });
        sizeSelector.showDialog();
    }

}
