/*
 * Responds to a click on a series shelf item in the bookshelf grid by closing or moving the inline
 * detail row beneath it. It records the shown series on the shelf view, installs a span-size
 * lookup that reads the shelf view's detail position and the activity's column count on every
 * layout pass, and stores the series' read-only books as its selection. If a detail slot is
 * already in the list, the slot is removed and, unless the clicked series was the open one, a
 * placeholder is reinserted next to the clicked item. Each list change is followed by the matching
 * adapter notification so the grid animates in step.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.R;

import app.bookshelf.ui.BookInfo;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;

import java.util.ArrayList;
import java.util.List;

import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

class SeriesLoadCallback implements BookshelfItemView.BookClickListener {
    final BookshelfViewPagerActivity activity;
    final List items;
    final BookshelfViewGroup shelfView;
    final GridLayoutManager layoutManager;
    final long shelfId;
    final BookshelfAdapter4 adapter;

    SeriesLoadCallback(BookshelfViewPagerActivity activity, List list,
                       BookshelfViewGroup shelfView, GridLayoutManager layoutManager,
                       long shelfId, BookshelfAdapter4 adapter) {
        this.activity = activity;
        this.items = list;
        this.shelfView = shelfView;
        this.layoutManager = layoutManager;
        this.shelfId = shelfId;
        this.adapter = adapter;
    }

    @Override
    public void onBookOpened(BookInfoSource book) {
        activity.detailShowing = false;
        BookshelfItem shelfItem = (BookshelfItem) book;
        int shelfPos = items.indexOf(shelfItem);

        // A shelf item that is not ready gets -1 for both the series id and the detail position,
        // so the span lookup below treats the grid as having no detail row.
        if (!shelfItem.isReady()) {
            shelfView.setShowingSeriesId(-1);
            shelfView.setDetailBookPosition(-1);
        } else {
            shelfView.setShowingSeriesId(shelfItem.getDefaultId());
        }

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The page index for this shelf is used as the column count, so a full-width row
                // spans exactly that many cells.
                int column = activity.getPageIndex(shelfId);
                BookInfoSource bookItem = (BookInfoSource) items.get(position);

                if (KreaderBaseActivity.sIsTablet) {
                    // The lookup has a side effect: each time the layout measures the detail slot,
                    // its position is written back to the shelf view for the offset logic below.
                    if (bookItem instanceof EmptyBookInfo) {
                        shelfView.setDetailBookPosition(position);
                    }

                    // 調整位置の設定処理開始
                    int adjustPos;
                    int detailPos = shelfView.getDetailBookPosition();
                    // Items after the detail row are shifted back by one so the row does not skew
                    // column positions. Example with 6 columns and the detail at 7: position 9
                    // gives adjustPos 8 and modPos 2, so it is not in the first two columns.
                    if (detailPos == -1) {
                        adjustPos = position;
                    } else if (position > detailPos) {
                        adjustPos = position - 1;
                    } else {
                        adjustPos = position;
                    }

                    int modPos = adjustPos % column;
                    // 調整位置の設定処理終了

                    // Tablet span sizes per column count; other column counts use the default sizes below
                    boolean isBookOrSlot = (bookItem instanceof BookInfo) || (bookItem instanceof EmptyBookInfo);
                    boolean inFirstTwoColumns = modPos == 0 || modPos == 1;

                    if (column == 6) {
                        return isBookOrSlot ? 500 : (inFirstTwoColumns ? 92 : 79);
                    } else if (column == 8) {
                        return isBookOrSlot ? 8000 : (inFirstTwoColumns ? 1117 : 961);
                    } else if (column == 10) {
                        return isBookOrSlot ? 10000 : (inFirstTwoColumns ? 1164 : 959);
                    } else if (column == 12) {
                        return isBookOrSlot ? 2000 : (inFirstTwoColumns ? 195 : 161);
                    } else if (column == 14) {
                        return isBookOrSlot ? 996 : (inFirstTwoColumns ? 84 : 69);
                    }
                }

                // Phones, and tablet column counts not listed above, give books and slots the
                // whole row and any other item a single cell.
                if ((bookItem instanceof BookInfo) || (bookItem instanceof EmptyBookInfo)) {
                    return column;
                }
                return 1;
            }
        });

        List selectedItems = new ArrayList();

        for (Object entry : shelfItem.getItems()) {
            BookInfoSource bookItem = (BookInfoSource) entry;
            if (((BookRecord) bookItem).isReadOnly()) {
                selectedItems.add(bookItem);
            }
        }

        shelfItem.setSelected(selectedItems);

        List<Integer> insertPositions = new ArrayList();
        EmptyBookInfo emptySlot = null;
        int emptySlotPos = -1;
        int addedShelfPos = -1;

        // Finds the detail slot and its index, and marks every not-ready shelf item ready;
        // addedShelfPos keeps the last such item.
        for (Object entry : items) {
            BookInfoSource item = (BookInfoSource) entry;
            EmptyBookInfo empty;

            if (item instanceof EmptyBookInfo) {
                empty = (EmptyBookInfo) item;
                emptySlotPos = items.indexOf(empty);
                emptySlot = empty;
            }

            if (item instanceof BookshelfItem) {
                BookshelfItem checkShelf = (BookshelfItem) item;

                if (!checkShelf.isReady()) {
                    addedShelfPos = items.indexOf(checkShelf);
                    checkShelf.setReady(true);
                    insertPositions.add(items.indexOf(checkShelf));
                }
            }
        }

        if (emptySlot != null) {
            List selectedBooks = new ArrayList();

            for (Object entry : emptySlot.getBookList()) {
                BookInfoSource bookItem = (BookInfoSource) entry;
                if (((BookRecord) bookItem).isReadOnly()) {
                    selectedBooks.add(bookItem);
                }
            }

            // With a slot present but no not-ready shelf, the method stops before the slot is
            // removed.
            if (addedShelfPos == -1) {
                return;
            }

            ((BookshelfItem) items.get(addedShelfPos)).setSelected(selectedBooks);

            for (Integer integer : insertPositions) {
                adapter.notifyItemInserted(integer);
            }

            ImageView detailView = (ImageView) activity.findViewById(R.id.img_detail_backbar);

            if (detailView != null) {
                detailView.setVisibility(View.INVISIBLE);
            }

            // Removing the slot moves every later item down one index, which is why shelfPos is
            // reduced by one below when it lay after the slot. Example: slot at 6 and shelfPos 9
            // give position 8.
            items.remove(emptySlotPos);
            adapter.notifyItemRemoved(emptySlotPos);

            // The shelf whose detail was open is the one clicked, so the click only closes it and
            // no placeholder is reinserted.
            if (addedShelfPos == shelfPos) {
                this.shelfView.findViewById(R.id.bookshelf_settings).setVisibility(View.GONE);
                return;
            }

            int detailNewPos;
            int itemCount = activity.getPageIndex(shelfId);

            if (shelfPos > emptySlotPos) {
                // The index returned by addPlaceholderItem is taken as the inserted position for
                // the adapter notification.
                detailNewPos = activity.addPlaceholderItem(shelfItem, shelfPos - 1, items, itemCount);
                adapter.notifyItemInserted(detailNewPos);
            } else {
                detailNewPos = activity.addPlaceholderItem(shelfItem, shelfPos, items, itemCount);
                adapter.notifyItemInserted(detailNewPos);
            }

            BookshelfItemView.DisplayMode currentMode = BookshelfItemView.DisplayMode.EDIT;
            BookshelfItemView.DisplayMode adapterMode = adapter.getDisplayMode();

            // Items after the new placeholder are only rebound in EDIT display mode.
            if (currentMode != adapterMode) {
                this.shelfView.findViewById(R.id.bookshelf_settings).setVisibility(View.GONE);
                return;
            }

            // The changed range runs from just past the placeholder to the second-to-last item,
            // never negative. Example: 20 items and placeholder at 12 give start 13 and count 6.
            int realItemCount = items.size() - 1;
            int visibleStart = detailNewPos + 1;
            int visibleCount = Math.max((realItemCount - visibleStart), 0);
            adapter.notifyItemRangeChanged(visibleStart, visibleCount);
            this.shelfView.findViewById(R.id.bookshelf_settings).setVisibility(View.GONE);
            return;
        }

        // No detail slot was open, so a placeholder is inserted at the clicked position and the
        // settings view is shown.
        int itemCount = activity.getPageIndex(shelfId);
        int detailNewPos = activity.addPlaceholderItem(shelfItem, shelfPos, items, itemCount);
        adapter.notifyItemInserted(detailNewPos);
        this.shelfView.findViewById(R.id.bookshelf_settings).setVisibility(View.VISIBLE);
    }

    /**
     * Toggling a book needs no action from this listener.
     */
    @Override
    public void onBookToggled() {
    }
}
