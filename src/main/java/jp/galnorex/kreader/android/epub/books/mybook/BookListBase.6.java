package jp.galnorex.kreader.android.epub.books.mybook;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.dialog.WaitDialog;
import jp.galnorex.kreader.android.R;
import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem;
import jp.galnorex.kreader.android.epub.bookshelf.EmptyBookInfo;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import model.BookEntry;
import model.BookEntry2;
import storage.BookFilter;
import storage.ShelfSettings;

import util001.framework.init.AppStrings;

/**
 * My書籍リスト共通クラス.
 */
public abstract class BookListBase extends KreaderBaseActivity {
    protected SuspendedSearchFilterCell searchFilterCell;
    protected LinearLayout contentLayout;
    protected LinearLayout subLayout;

    protected RadioButton sortRadioButton;
    /**
     * 書籍の表示サイズ名.
     */
    protected String defaultLayoutName = BaseBookView.ViewSize.LAGER.toString();

    /**
     * 表示スタイル.
     */
    protected BookListAdapter.DisplayStyle coverMode = BookListAdapter.DisplayStyle.TILE_COVER;

    /**
     * {@link #calculateLayout()} で算出したレイアウト寸法.
     */
    protected final int[] columnCounts = new int[6];

    /**
     * Callback of the snackbar action.
     */
    public interface ActionCallback {
        void onAction();
    }

    protected Toast toast;

    protected BookListBase activity;

    protected BookFilter bookDao;

    protected BookTreeNode rootNode;

    protected boolean isTablet;
    protected Dialog progressDialog = null;

    protected BookEntry2[] allBooks = new BookEntry2[0];

    protected BookEntry2[] sortedBooks = new BookEntry2[0];

    /**
     * A copy-on-write list, so the loop in applySelection can go on while the list is replaced or
     * changed.
     */
    protected final List items = new CopyOnWriteArrayList<>();

    /**
     * 選択中の書籍です.
     */
    protected final LinkedHashMap groupedBooks = new LinkedHashMap<>();

    /**
     * 深さ1のノード配下にある書籍すべての選択状態を更新します.
     */
    protected void applySelection(boolean enabled) {
        boolean expired;
        boolean shelfItem;
        boolean emptyInfo;
        for (Object item : items) {
            BookTreeNode node = (BookTreeNode) item;
            // Only nodes holding a BookEntry are treated as groups; all other nodes are skipped.
            expired = node.getData() instanceof BookEntry;
            if (expired) {
                int depth = node.getDepth();
                if (depth != 1) {
                    // 深さ1以外のノードは対象外です.
                } else {
                    for (Object childItem : node.getChildren()) {
                        BookTreeNode child = (BookTreeNode) childItem;
                        // 本棚やまとめ表示の場合は、含まれる書籍をそれぞれ処理します.
                        shelfItem = child.getData() instanceof BookshelfItem;
                        if (!shelfItem) {
                            emptyInfo = child.getData() instanceof EmptyBookInfo;
                            if (!emptyInfo) {
                                // Any child that is neither a shelf nor an EmptyBookInfo must hold
                                // a BookEntry2, or the cast throws.
                                updateBookSelection((BookEntry2) child.getData(), enabled);
                            } else {
                                for (Object entry : ((EmptyBookInfo) child.getData()).getBookList()) {
                                    updateBookSelection((BookEntry2) entry, enabled);
                                }
                            }
                        } else {
                            for (Object entry : ((BookshelfItem) child.getData()).getItems()) {
                                updateBookSelection((BookEntry2) entry, enabled);
                            }
                        }
                    }
                }
            }
        }

        refreshAdapter();
    }

    /**
     * Gets sortedBooks, of all, or its after filtered.
     *
     * @return a list of books are currently displayed.
     */
    protected BookEntry2[] getDisplayBooks() {
        // With filter text the sorted list is always used. Without it, allBooks is used only when
        // hasItems is false.
        boolean filter = hasFilterText();
        if (filter) {
            return sortedBooks;
        }
        boolean valid = hasItems();
        if (!valid) {
            return allBooks;
        }
        return sortedBooks;
    }

    /**
     * 表示スタイルと画面幅からレイアウト寸法を算出し、columnCounts に格納します.
     */
    protected void calculateLayout() {
        int progressPanelWidth = LayoutUtils.getScreenWidth(this);
        if (BookListAdapter.DisplayStyle.COVER != coverMode) {
            if (BookListAdapter.DisplayStyle.TILE_COVER == coverMode) {
                int gutterWidth = LayoutUtils.dpToPx(BookListBase.this, 320.0F);
                // For 1080px at density 3 the 960px tile gives 1 column on a phone, raised to 2 on
                // a tablet.
                int columnCount = progressPanelWidth / gutterWidth;
                // タブレットでは最低2列にします.
                columnCount = isTablet ? Math.max(columnCount, 2) : Math.max(columnCount, 1);
                int viewGutterWidth = progressPanelWidth / columnCount;
                columnCounts[1] = viewGutterWidth;
                columnCounts[2] = progressPanelWidth;
                columnCounts[5] = columnCount;
            } else if (BookListAdapter.DisplayStyle.TILE_COVER_LIST == coverMode) {
                columnCounts[1] = progressPanelWidth;
                columnCounts[2] = progressPanelWidth;
                columnCounts[5] = 1;
            } else {
                columnCounts[2] = progressPanelWidth;
                columnCounts[5] = 1;
            }
        } else {
            int indicatorHeight = defaultLayoutName.equals(BaseBookView.ViewSize.LAGER.toString())
                    ? LayoutUtils.dpToPx(this, 120.0F) : LayoutUtils.dpToPx(this, 86.0F);
            int viewHeight = defaultLayoutName.equals(BaseBookView.ViewSize.LAGER.toString())
                    ? LayoutUtils.dpToPx(this, 100.0F) : LayoutUtils.dpToPx(this, 70.0F);
            int margin = LayoutUtils.dpToPx(this, 16.0F);
            if (isTablet) {
                margin *= 2;
            }
            int contentWidth = progressPanelWidth - margin;
            // The column count comes from the full screen width, while cells divide the width
            // minus margin. For 1080px at density 3 on a phone: 360px per column gives 3, and
            // cellWidth is 1032 / 3 = 344, with cellPadding (344 - 300) / 2 = 22.
            int fittingCount = progressPanelWidth / indicatorHeight;
            // At least one column, so the division below never divides by zero. Slot 5 still
            // stores fittingCount, which can be 0 on a narrow screen.
            int columnCount = Math.max(fittingCount, 1);
            int cellWidth = contentWidth / columnCount;
            int cellPadding = (cellWidth - viewHeight) / 2;
            // 列に割り切れなかった余りを左右に振り分けます.
            int viewHorizontalMargin = (progressPanelWidth - columnCount * cellWidth) / 2;
            columnCounts[0] = cellWidth + viewHorizontalMargin;
            columnCounts[1] = cellWidth;
            columnCounts[2] = progressPanelWidth;
            columnCounts[3] = cellPadding;
            columnCounts[4] = viewHorizontalMargin + cellPadding;
            columnCounts[5] = fittingCount;
        }
    }

    public BookTreeNode getRootNode() {
        return rootNode;
    }

    /**
     * ソート順を返します.
     */
    public SortOrder getBookListType() {
        // The sort order is taken from AdditionalBookListActivity when that is the host screen,
        // otherwise from MyBookListActivity's static value.
        return activity instanceof AdditionalBookListActivity
                ? ((AdditionalBookListActivity) activity).getSortOrder() : MyBookListActivity.getCurrentSortOrder();
    }

    public void setToast(Toast notice) {
        toast = notice;
    }

    public boolean isWideLayout() {
        return isTablet;
    }

    protected abstract void updateLayout();

    /**
     * 制約なしで計測したViewの高さを返します.
     *
     * @param targetView 計測するView.
     * @return 計測した高さ.
     */
    protected int measureViewHeight(View targetView) {
        // UNSPECIFIED in both directions lets the view report its own preferred height with no
        // width limit.
        int specSize = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        targetView.measure(specSize, specSize);
        return targetView.getMeasuredHeight();
    }

    /**
     * 書籍の選択状態を更新します.
     */
    protected void updateBookSelection(BookEntry2 item, boolean isSelection) {
        // Expired books and books matching the filter are never added or removed, whatever the
        // requested state.
        if (item.isExpired()) {
            return;
        }
        if (matchesFilter(item.getVersion())) {
            return;
        }

        if (isSelection) {
            // Keyed by version, so the same book selected twice stays one entry and keeps its
            // first position in the LinkedHashMap.
            groupedBooks.put(item.getVersion(), item);
        } else {
            groupedBooks.remove(item.getVersion());
        }
    }

    /**
     * 本棚の登録情報から各書籍の登録数と順番を設定します.
     */
    protected BookEntry2[] filterBooks(BookEntry2[] originalItems, boolean isWideMode) {
        // A null or empty array is returned as given.
        if (originalItems == null || originalItems.length <= 0) {
            return originalItems;
        }

        Map<String, BookEntry2> entryMap = new HashMap<>();
        List<BookEntry2> cachedItems = new ArrayList<>();
        for (BookEntry2 entry : originalItems) {
            // Reset before the shelf records are walked so values from an earlier call do not
            // carry over. A duplicate version replaces the earlier entry in the map.
            entry.setVolumeNumber(0);
            entryMap.put(entry.getVersion(), entry);

            long unassignedId = ShelfSettings.UNASSIGNED_ID;
            if (unassignedId == entry.getTimestamp()) {
                cachedItems.add(entry);
            }
        }

        List<BookEntry2> displayList = new ArrayList<>();
        List<BookFilter.BookshelfRecord> bookshelfList = this.bookDao.loadRecords();
        if (bookshelfList != null) {
            for (BookFilter.BookshelfRecord record : bookshelfList) {
                if (!EpubTextUtils.isNullOrEmpty(record.bookIds)) {
                    int order = 0;
                    for (String bookId : record.bookIds.split(AppStrings.separator)) {
                        // Incremented before the lookup, so order is 1-based and ids without a
                        // matching book still use up a position. For "a,x,b" with x unknown, b
                        // gets order 3.
                        ++order;

                        BookEntry2 bookEntry = entryMap.get(bookId);
                        if (bookEntry != null) {
                            bookEntry.setVolumeNumber(bookEntry.getLastPage() + 1);
                            bookEntry.updateProgress(record.id, order);
                        } else {
                            continue;
                        }

                        // In narrow mode a book gets one copy per shelf it is on, so it can appear
                        // more than once. Wide mode returns each book once, in HashMap order.
                        if (!isWideMode) {
                            BookEntry2 entry = copyItem(bookEntry, bookId);
                            if (entry != null) {
                                entry.setTimestamp(record.id);
                                entry.setChapterCount(order);
                            }

                            displayList.add(entry);
                        }
                    }
                }
            }
        }

        if (isWideMode) {
            return entryMap.values().toArray(new BookEntry2[0]);
        }

        // Copies take the value from the shared entry only after every shelf record has been
        // walked.
        for (BookEntry2 displayItem : displayList) {
            displayItem.setVolumeNumber(entryMap.get(displayItem.getVersion()).getLastPage());
        }

        // Books still marked with UNASSIGNED_ID are always placed after all shelved books.
        displayList.addAll(cachedItems);
        return displayList.toArray(new BookEntry2[0]);
    }

    public void showProgressDialog() {
        // The dialog is created once and reused. It cannot be cancelled by the user, so the cancel
        // listener only runs on a cancel from code.
        if (progressDialog == null) {
            progressDialog = new WaitDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setOnCancelListener(new MyBookDialogCancelListener());
        }
        // Checking isShowing lets repeated calls leave an open dialog alone.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * 書籍の日付を取得する.
     */
    protected Date getBookDate(BookEntry2 item) {
        // Null only when the book is neither fully downloaded nor has a file path.
        if (!item.isDownloadComplete() &&
                EpubTextUtils.isNullOrEmpty(item.getFilePath())) {
            return null;
        }
        // A positive expire date takes precedence over the modified time.
        if (item.getExpireDate().getTime() > 0) {
            return item.getExpireDate();
        } else {
            return new Date(item.getModifiedTime());
        }
    }

    /**
     * スナックバーを画面下部に表示します.
     *
     * @param contentView 表示の対象になるView
     * @param actionText  アクションの文言
     * @param isTimeout   表示時間の指定.
     */
    protected void showSnackbar(View contentView, String msgText, boolean isTimeout,
                                String actionText, ActionCallback onAction) {
        // 0 is Snackbar.LENGTH_LONG and -1 is Snackbar.LENGTH_SHORT, so isTimeout only picks the
        // longer of two timed durations and the bar always hides itself.
        int duration = isTimeout ? 0 : -1;
        Snackbar snackbar = Snackbar.make(contentView, msgText, duration)
                .setAction(actionText, new BookListViewClickListener(onAction));

        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundResource(R.drawable.selector_snackbar);
        snackbarView.setPadding(LayoutUtils.dpToPx(activity, 16.0F), 0,
                LayoutUtils.dpToPx(activity, 16.0F), 0);

        TextView messageTextView = snackbarView.findViewById(R.id.snackbar_text);
        messageTextView.setPadding(0, 0, 0, 0);
        messageTextView.setTextColor(getResources().getColor(R.color.warning_text_color));
        LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        messageTextView.setLayoutParams(textLayout);

        TextView actionTextView = snackbarView.findViewById(R.id.snackbar_action);
        actionTextView.setPadding(0, 0, 0, 0);
        actionTextView.setTextColor(getResources().getColor(R.color.warning_action_text_color));

        snackbar.show();
    }

    @Override
    protected ShelfSettings createMenuModel() {
        return null;
    }
}
