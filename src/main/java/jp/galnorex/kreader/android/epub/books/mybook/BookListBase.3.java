package jp.galnorex.kreader.android.epub.books.mybook;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import bookmodels.BookEntry2;
import bookshelfmodels.BookFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.SingleLineFlowLayout;

import util001.framework.init.AppStrings;

public abstract class BookListBase extends KreaderBaseActivity {
    protected boolean filterExpanded;
    protected RecyclerView recyclerView;
    protected SingleLineFlowLayout primaryFlowLayout;
    protected SingleLineFlowLayout categoryFilterLayout;
    protected TextView emptyTitleView;
    protected TextView emptyMessageView;
    protected TextView headerTextView;
    protected TextView countTextView;
    protected TextView countText;
    protected TextView filterButtonView;
    protected Comparator[] comparators;
    protected RadioButton sortRadioButton;
    protected LinearLayout filterLayout;
    protected SuspendedSearchFilterCell searchFilterCell;
    protected SuspendedSearchFilterCell searchFilterCell2;
    protected String currentQuery = "";
    protected final List bookList = new ArrayList();
    protected BookFilter.BookFilterOption[] fieldValues = new BookFilter.BookFilterOption[0];
    protected BookEntry2[] allBooks = new BookEntry2[0];
    protected BaseBookView.ListMode displayMode = BaseBookView.ListMode.NORMAL;

    /**
     * Does nothing while either array is null or empty. For each book, the first option whose id
     * equals the book's timestamp supplies the summary. Books with no match keep their summary.
     */
    protected void applyFieldValues() {
        BookEntry2[] allBooks = this.allBooks;
        if (allBooks == null) {
            return;
        }
        BookFilter.BookFilterOption[] filterOptions = this.fieldValues;
        if (filterOptions == null) {
            return;
        }
        int bookCount = allBooks.length;
        if (bookCount == 0) {
            return;
        }
        int optionCount = filterOptions.length;
        if (optionCount == 0) {
            return;
        }
        for (BookEntry2 book : allBooks) {
            for (BookFilter.BookFilterOption option : filterOptions) {
                if (book.getTimestamp() == option.id) {
                    book.setSummary(option.name);
                    break;
                }
            }
        }
    }

    protected void toggleFilterPanel() {
        boolean selected;
        // This holds the state before the toggle. The branch below picks resources from the old
        // state, while applySelection gets the new one.
        selected = this.filterExpanded;
        this.filterExpanded = !selected;

        if (selected) {
            // Both filter cells are updated together so they always show the same state.
            searchFilterCell.coverImage.setImageResource(2131230811);
            searchFilterCell.titleView.setText(2131755325);
            searchFilterCell2.coverImage.setImageResource(2131230811);
            searchFilterCell2.titleView.setText(2131755325);
        } else {
            searchFilterCell.coverImage.setImageResource(2131230813);
            searchFilterCell.titleView.setText(2131755324);
            searchFilterCell2.coverImage.setImageResource(2131230813);
            searchFilterCell2.titleView.setText(2131755324);
        }
        applySelection(filterExpanded);
        loadContent();
    }

    /**
     * The new state is the inverse of the node's current visibility, and every affected book gets
     * that same state. Only the direct children are walked. With selected false, the node must
     * have a next node holding EmptyBookInfo, as buildGroups creates for multi-entry buckets;
     * otherwise the cast fails.
     */
    public void setSelectedRecursive(jp.galnorex.kreader.android.epub.books.mybook.BookTreeNode node, boolean selected) {
        boolean visible;
        visible = !node.isVisible();

        if (selected) {
            for (Iterator iterator = node.getChildren().iterator(); iterator.hasNext();) {
                jp.galnorex.kreader.android.epub.books.mybook.BookTreeNode child = (jp.galnorex.kreader.android.epub.books.mybook.BookTreeNode) iterator.next();
                if (child.getData() instanceof jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem) {
                    // Only BookshelfItem children have their own visibility changed. The other
                    // kinds only update the selection of their books.
                    child.setVisible(visible);
                    for (Iterator itemIterator = ((jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem) child.getData()).getItems().iterator(); itemIterator.hasNext();) {
                        updateBookSelection((BookEntry2) itemIterator.next(), visible);
                    }
                } else if (child.getData() instanceof jp.galnorex.kreader.android.epub.bookshelf.EmptyBookInfo) {
                    for (Iterator emptyIterator = ((jp.galnorex.kreader.android.epub.bookshelf.EmptyBookInfo) child.getData()).getBookList().iterator(); emptyIterator.hasNext();) {
                        updateBookSelection((BookEntry2) emptyIterator.next(), visible);
                    }
                } else {
                    updateBookSelection((BookEntry2) child.getData(), visible);
                }
            }
        } else {
            for (Iterator entryIterator = ((jp.galnorex.kreader.android.epub.bookshelf.EmptyBookInfo) node.getNext().getData()).getBookList().iterator(); entryIterator.hasNext();) {
                updateBookSelection((BookEntry2) entryIterator.next(), visible);
            }
        }
    }

    // Builds a section node for the entries and groups entries of the same series beneath it.
    protected void buildGroups(String key, List entries, List filterKeys, jp.galnorex.kreader.android.epub.books.mybook.BookTreeNode parent) {
        jp.galnorex.kreader.android.epub.books.mybook.BookTreeNode bookshelfItem;
        int count = entries.size();

        if (count == 0) {
            return;
        }

        jp.galnorex.kreader.android.epub.books.mybook.BookTreeNode groupNode = addItem(createLabelItem(key), count, 1, true);
        groupNode.setParent(parent);
        boolean expanded = isVisibleSection(filterKeys, groupNode);
        groupNode.setExpanded(expanded);

        int total = 0;
        // The loop always ends, because each bucket holds at least the first entry and removeAll
        // drops it. This empties the caller's list as a side effect.
        while (entries.size() > 0) {
            List bucket = new ArrayList();
            BookEntry2 firstEntry = (BookEntry2) entries.get(0);
            bucket.add(firstEntry);

            for (Iterator checkIterator = entries.iterator(); checkIterator.hasNext();) {
                BookEntry2 candidate = (BookEntry2) checkIterator.next();
                // The first entry meets itself here and is skipped by the version check, so it is
                // never added twice.
                if (candidate.getVersion().equals(firstEntry.getVersion())
                        || jp.galnorex.kreader.android.epub.support.EpubTextUtils.isNullOrEmpty(candidate.getFormat())
                        || !candidate.getDefaultId().equals(firstEntry.getDefaultId())
                        || candidate.getDefaultId() == -1) {
                    // not grouped with the first entry
                } else {
                    SortOrder titleOrder = SortOrder.ORDER_BY_TITLE;
                    SortOrder currentOrder = getBookListType();
                    if (titleOrder != currentOrder || startsWithBaseName(candidate.getFormat(), candidate.getTitle())) {
                        bucket.add(candidate);
                    }
                }
            }

            int bucketSize = bucket.size();
            // A lone entry becomes a plain level-2 node with a count of 0. A larger bucket becomes
            // one BookshelfItem whose node is followed by an EmptyBookInfo node.
            if (bucketSize <= 1) {
                bookshelfItem = addItem(firstEntry, 0, 2, expanded);
            } else {
                jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem item;
                BookEntry2[] sortedEntries = (BookEntry2[]) bucket.toArray(new BookEntry2[0]);
                SortOrder titleOrder = SortOrder.ORDER_BY_TITLE;
                SortOrder currentOrder = getBookListType();
                if (titleOrder == currentOrder) {
                    // The comparator array is indexed by SortOrder ordinal, so it must be long
                    // enough for ORDER_BY_SERIES.
                    Arrays.sort(sortedEntries, BookListBase.this.comparators[SortOrder.ORDER_BY_SERIES.ordinal()]);
                }

                item = new jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem(Arrays.asList(sortedEntries));
                item.setPageNumber(firstEntry.getDefaultId());
                bookshelfItem = addItem(item, bucket.size(), 2, expanded);

                jp.galnorex.kreader.android.epub.books.mybook.BookTreeNode childNode = new jp.galnorex.kreader.android.epub.books.mybook.BookTreeNode();
                childNode.setData(new jp.galnorex.kreader.android.epub.bookshelf.EmptyBookInfo(item));
                childNode.setParent(bookshelfItem);
                // setSelectedRecursive reads this next node when it is called with selected false.
                bookshelfItem.setNext(childNode);
            }

            int currentLevel = total + 1;
            // Each child's count is its position under the section. For example, 5 entries where 2
            // form a bucket give 4 children, numbered 0 to 3, and a section total of 4.
            bookshelfItem.setCount(total);
            bookshelfItem.setParent(groupNode);
            groupNode.getChildren().add(bookshelfItem);
            entries.removeAll(bucket);
            total = currentLevel;
        }

        groupNode.setTotal(total);
    }

    protected void updateSearchHeader() {
        // Both flow layouts are cleared first, so repeated calls do not stack views. Only the
        // category layout is refilled, at the end of the non-empty branch.
        categoryFilterLayout.removeAllViewsInLayout();
        primaryFlowLayout.removeAllViewsInLayout();

        // Four cases, set by whether the query is blank and whether the list is empty. Only blank
        // and empty together shows the filter button and hides the search cells' first row. In
        // every other case search is shown.
        if(jp.galnorex.kreader.android.epub.support.EpubTextUtils.isBlank(currentQuery)
                && bookList.size() == 0) {
            // 0 and 8 are View.VISIBLE and View.GONE.
            searchFilterCell.secondRowLayout.setVisibility(0);
            searchFilterCell.firstRowLayout.setVisibility(8);
            searchFilterCell2.secondRowLayout.setVisibility(0);
            searchFilterCell2.firstRowLayout.setVisibility(8);
            filterButtonView.setVisibility(View.VISIBLE);
            countText.setVisibility(View.VISIBLE);
            countTextView.setVisibility(View.GONE);
            headerTextView.setVisibility(View.GONE);

            // Search is hidden only in NORMAL mode. In other modes it keeps its current
            // visibility.
            if (displayMode == BaseBookView.ListMode.NORMAL) {
                setSearchVisibility(View.GONE);
            }

            countTextView.setText("");
            headerTextView.setText("");
            emptyTitleView.setVisibility(View.GONE);
            emptyTitleView.setText("");
            emptyMessageView.setVisibility(View.GONE);
            emptyMessageView.setText("");
        } else {
            String suffix = AppStrings.countSuffix;
            String prefix = AppStrings.countPrefix;
            if(!jp.galnorex.kreader.android.epub.support.EpubTextUtils.isBlank(currentQuery)
                && bookList.size() > 0) {
                countTextView.setVisibility(View.VISIBLE);
                headerTextView.setVisibility(View.VISIBLE);
                countTextView.setText(currentQuery);
                headerTextView.setText(currentQuery);
                emptyTitleView.setVisibility(View.VISIBLE);
                StringBuilder sb;
                sb = new StringBuilder();
                // The count reads prefix, size, suffix. For example, 12 books gives the prefix,
                // then "12", then the suffix.
                sb.append(prefix);
                sb.append(bookList.size());
                sb.append(suffix);
                emptyTitleView.setText(sb.toString());
                emptyMessageView.setVisibility(View.VISIBLE);

                sb = new StringBuilder();
                sb.append(prefix);
                sb.append(bookList.size());
                sb.append(suffix);
                emptyMessageView.setText(sb.toString());
            } else {
                if(!jp.galnorex.kreader.android.epub.support.EpubTextUtils.isBlank(currentQuery)
                        && bookList.size() == 0) {
                    countTextView.setVisibility(View.VISIBLE);
                    headerTextView.setVisibility(View.VISIBLE);
                    countTextView.setText(currentQuery);
                    headerTextView.setText(currentQuery);
                    emptyTitleView.setVisibility(View.GONE);
                    emptyTitleView.setText("");
                    emptyMessageView.setVisibility(View.GONE);
                    emptyMessageView.setText("");
                } else {
                    if(jp.galnorex.kreader.android.epub.support.EpubTextUtils.isBlank(currentQuery)
                            && bookList.size() > 0) {
                        countTextView.setVisibility(View.GONE);
                        headerTextView.setVisibility(View.GONE);
                        countTextView.setText("");
                        headerTextView.setText("");
                        emptyTitleView.setVisibility(View.VISIBLE);
                        StringBuilder sb = new StringBuilder();
                        sb.append(prefix);
                        sb.append(bookList.size());
                        sb.append(suffix);
                        emptyTitleView.setText(sb.toString());
                        emptyMessageView.setVisibility(View.VISIBLE);

                        sb = new StringBuilder();
                        sb.append(prefix);
                        sb.append(bookList.size());
                        sb.append(suffix);
                        emptyMessageView.setText(sb.toString());
                    }
                }
            }

            setSearchVisibility(View.VISIBLE);
            filterButtonView.setVisibility(View.GONE);
            countText.setVisibility(View.GONE);
            searchFilterCell.secondRowLayout.setVisibility(8);
            searchFilterCell.firstRowLayout.setVisibility(View.VISIBLE);
            searchFilterCell2.secondRowLayout.setVisibility(8);
            searchFilterCell2.firstRowLayout.setVisibility(View.VISIBLE);
            categoryFilterLayout.addTexts(bookList);

            recyclerView.l1(0);
        }
    }

}
