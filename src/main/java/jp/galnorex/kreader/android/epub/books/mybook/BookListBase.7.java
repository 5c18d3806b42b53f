package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.LinearLayout;
import android.widget.RadioButton;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.widget.BookFilterDialog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import model.BookEntry2;
import store.BookshelfStore;
import store.ShelfConstants;

/**
 * Base activity for book lists. It holds the filter masks in extraMap, keyed by each
 * BookFilterDialog enum's class name, and the full book array that filtering falls back to.
 */
public abstract class BookListBase extends KreaderBaseActivity {
    protected RadioButton authorSortRadio;
    protected RadioButton filterRadioTwo;
    protected LinearLayout filterLayout;
    protected SuspendedSearchFilterCell searchFilterCell;
    protected BookshelfStore bookshelfStore;
    protected final Map extraMap = new HashMap();
    protected BookEntry2[] allBooks = new BookEntry2[0];

    /**
     * Filters the given books, or all books when null, by the filter selections held in extraMap.
     * An entry that fails a selected filter is dropped and skips the remaining filters.
     */
    protected List filterBooks(List books) {
        BookEntry2[] allBooksToBeFiltered;
        if (books != null) {
            // The array is copied out before the clear because the same list is then refilled as
            // the result, so the caller's list is replaced rather than returned alongside.
            allBooksToBeFiltered = (BookEntry2[]) books
                    .toArray(new BookEntry2[0]);
            books.clear();
        } else {
            // With no list passed, a new one is built, so allBooks itself is never changed.
            allBooksToBeFiltered = this.allBooks;
            books = new ArrayList();
        }
        if (allBooksToBeFiltered == null) {
            allBooksToBeFiltered = new BookEntry2[0];
        }
        // Groups run in order. An entry is kept only if some group with bits set adds it and no
        // later group removes it. If no group's hasBits is true, nothing is added and the result
        // is empty.
        for (final BookEntry2 entry : allBooksToBeFiltered) {
            if (BookFilterDialog.ReadStatus.hasBits((Integer) this.extraMap
                    .get(BookFilterDialog.ReadStatus.class.getName()))) {
                final List<BookFilterDialog.ReadStatus> readStatusFilters = BookFilterDialog.ReadStatus
                        .filterByMask((Integer) this.extraMap
                                .get(BookFilterDialog.ReadStatus.class
                                        .getName()));
                // Selected read statuses are ORed together. When the entry matches none of them it
                // is left out, and the continue skips every later group.
                if ((!readStatusFilters
                        .contains(BookFilterDialog.ReadStatus.UNREAD)
                        || entry.isDownloadComplete()
                        || !EpubTextUtils.isNullOrEmpty(entry
                        .getFilePath()) || entry instanceof ShelfBook)
                        && (!readStatusFilters
                        .contains(BookFilterDialog.ReadStatus.READ_FINISHED)
                        || !entry.isDownloadComplete())
                        && (!readStatusFilters
                        .contains(BookFilterDialog.ReadStatus.READING)
                        || entry.isDownloadComplete() || EpubTextUtils
                        .isNullOrEmpty(entry.getFilePath()))) {
                    continue;
                }
                books.add(entry);
            }
            if (BookFilterDialog.DownloadStatus.hasBits((Integer) this.extraMap
                    .get(BookFilterDialog.DownloadStatus.class.getName()))) {
                final List<BookFilterDialog.DownloadStatus> downloadStatusFilterKoma = BookFilterDialog.DownloadStatus
                        .filterByMask((Integer) this.extraMap
                                .get(BookFilterDialog.DownloadStatus.class
                                        .getName()));
                // Selected download statuses are ORed together. A failing entry is removed,
                // because an earlier group may already have added it.
                if ((!downloadStatusFilterKoma
                        .contains(BookFilterDialog.DownloadStatus.DOWNLOADED)
                        || EpubTextUtils.isNullOrEmpty(entry.getCoverUrl()))
                        && (!downloadStatusFilterKoma
                        .contains(BookFilterDialog.DownloadStatus.NOT_DOWNLOADED)
                        || !EpubTextUtils.isNullOrEmpty(entry
                        .getCoverUrl()) || entry instanceof ShelfBook)
                        && (!downloadStatusFilterKoma
                        .contains(BookFilterDialog.DownloadStatus.UPDATE)
                        || !entry.isSample()
                        || EpubTextUtils.isNullOrEmpty(entry
                        .getCoverUrl()))) {
                    books.remove(entry);
                    continue;
                }
                // Even an entry that passes the download statuses is dropped if it is selected, or
                // if it is read and its deleted date is before now. For example, a date 500 ms in
                // the past gives -500, which is below 0.
                if (entry.isSelected() || entry.isRead()
                        && entry.getDeletedDate().getTime()
                        - System.currentTimeMillis() < 0L) {
                    books.remove(entry);
                    continue;
                }
                // The contains check keeps an entry that an earlier group already added from
                // appearing twice. Both contains and remove go by the entries' equals.
                if (!books.contains(entry)) {
                    books.add(entry);
                }
            }
            if (BookFilterDialog.Genre.hasBits((Integer) this.extraMap
                    .get(BookFilterDialog.Genre.class.getName()))) {
                final List<BookFilterDialog.Genre> genreList = BookFilterDialog.Genre
                        .filterByMask((Integer) this.extraMap
                                .get(BookFilterDialog.Genre.class.getName()));
                // An entry with no rating cannot match any genre, so it is removed.
                if (entry.getRating() == null) {
                    books.remove(entry);
                    continue;
                } else {
                    // Selected genres are ORed together. Each genre accepts one or two specific
                    // rating values.
                    if ((!genreList.contains(BookFilterDialog.Genre.MANGA)
                            || (entry.getRating() != 2 && entry.getRating() != 202))
                            && (!genreList
                            .contains(BookFilterDialog.Genre.PRACTICAL) || entry
                            .getRating() != 4)
                            && (!genreList
                            .contains(BookFilterDialog.Genre.LITERATURE_AND_NOVEL) || (entry
                            .getRating() != 1 && entry.getRating() != 201))
                            && (!genreList
                            .contains(BookFilterDialog.Genre.LIGHT_NOVEL) || (entry
                            .getRating() != 3 && entry.getRating() != 203))
                            && (!genreList
                            .contains(BookFilterDialog.Genre.NEW_BOOK) || entry
                            .getRating() != 5)
                            && (!genreList
                            .contains(BookFilterDialog.Genre.PHOTOGRAPH_COLLECTION) || entry
                            .getRating() != 8)
                            && (!genreList
                            .contains(BookFilterDialog.Genre.NEW_LITERARY) || (entry
                            .getRating() != 9 && entry.getRating() != 209))
                            && (!genreList
                            .contains(BookFilterDialog.Genre.GAME) || entry
                            .getRating() != 6)
                            && (!genreList
                            .contains(BookFilterDialog.Genre.PAINTINGS) || entry
                            .getRating() != 7)) {
                        books.remove(entry);
                        continue;
                    }
                    if (!books.contains(entry)) {
                        books.add(entry);
                    }
                }
            }
            if (BookFilterDialog.ShelfStatus.hasBits((Integer) this.extraMap
                    .get(BookFilterDialog.ShelfStatus.class.getName()))) {
                final List shelfStatusList = BookFilterDialog.ShelfStatus
                        .filterByMask((Integer) this.extraMap
                                .get(BookFilterDialog.ShelfStatus.class
                                        .getName()));
                // The timestamp equal to ShelfConstants.NO_SHELF means the entry is outside any
                // shelf. Any other value counts as in a shelf.
                if ((shelfStatusList
                        .contains(BookFilterDialog.ShelfStatus.NOT_IN_SHELF) && ShelfConstants.NO_SHELF
                        .longValue() == entry.getTimestamp())
                        || (shelfStatusList
                        .contains(BookFilterDialog.ShelfStatus.IN_SHELF) && ShelfConstants.NO_SHELF
                        .longValue() != entry.getTimestamp())) {
                    if (!books.contains(entry)) {
                        books.add(entry);
                    }
                } else {
                    books.remove(entry);
                    continue;
                }
            }
            if (BookFilterDialog.DeadlineStatus.hasBits((Integer) this.extraMap
                    .get(BookFilterDialog.DeadlineStatus.class.getName()))) {
                final List deadlineStatusList = BookFilterDialog.DeadlineStatus
                        .filterByMask((Integer) this.extraMap
                                .get(BookFilterDialog.DeadlineStatus.class
                                        .getName()));
                // isOpen collects the deadline statuses, which are ORed together.
                boolean isOpen = false;
                final long deadlineVal = System.currentTimeMillis();
                long remain = 0L;
                // NOT_DATE accepts only entries that are not read and not ShelfBook.
                if (deadlineStatusList
                        .contains(BookFilterDialog.DeadlineStatus.NOT_DATE) && !entry
                        .isRead() && !(entry instanceof ShelfBook)) {
                    isOpen = true;
                } else if (deadlineStatusList
                        .contains(BookFilterDialog.DeadlineStatus.BEFORE_DEADLINE)
                        && entry.isRead()) {
                    // For example, a deleted date 1,000 ms after now gives a remain of 1000, so
                    // the entry is open before its deadline.
                    remain = entry.getDeletedDate().getTime() - deadlineVal;
                    if (remain > 0L) {
                        isOpen = true;
                    }
                }
                // remain is set only in the BEFORE_DEADLINE branch and otherwise stays 0. Without
                // that branch, the EXPIRATION test passes only through isSelected().
                if (deadlineStatusList
                        .contains(BookFilterDialog.DeadlineStatus.EXPIRATION)
                        && entry.isRead()
                        && (remain < 0L || entry.isSelected())) {
                    isOpen = true;
                }
                if (isOpen) {
                    if (!books.contains(entry)) {
                        books.add(entry);
                    }
                } else {
                    books.remove(entry);
                    continue;
                }
            }
            if (BookFilterDialog.EvaluationStatus
                    .hasBits((Integer) this.extraMap
                            .get(BookFilterDialog.EvaluationStatus.class
                                    .getName()))) {
                final List<BookFilterDialog.EvaluationStatus> evaluationStatusList = BookFilterDialog.EvaluationStatus
                        .filterByMask((Integer) this.extraMap
                                .get(BookFilterDialog.EvaluationStatus.class
                                        .getName()));
                // Each selected star level matches when its star value equals getStatus(). The
                // ZONE level also excludes ShelfBook entries.
                if ((evaluationStatusList
                        .contains(BookFilterDialog.EvaluationStatus.MY_EVALUATION_FIVE) && BookFilterDialog.EvaluationStatus.MY_EVALUATION_FIVE
                        .getStarValue() == entry.getStatus())
                        || (evaluationStatusList
                        .contains(BookFilterDialog.EvaluationStatus.MY_EVALUATION_FOUR) && BookFilterDialog.EvaluationStatus.MY_EVALUATION_FOUR
                        .getStarValue() == entry.getStatus())
                        || (evaluationStatusList
                        .contains(BookFilterDialog.EvaluationStatus.MY_EVALUATION_THREE) && BookFilterDialog.EvaluationStatus.MY_EVALUATION_THREE
                        .getStarValue() == entry.getStatus())
                        || (evaluationStatusList
                        .contains(BookFilterDialog.EvaluationStatus.MY_EVALUATION_TWO) && BookFilterDialog.EvaluationStatus.MY_EVALUATION_TWO
                        .getStarValue() == entry.getStatus())
                        || (evaluationStatusList
                        .contains(BookFilterDialog.EvaluationStatus.MY_EVALUATION_ONE) && BookFilterDialog.EvaluationStatus.MY_EVALUATION_ONE
                        .getStarValue() == entry.getStatus())
                        || (evaluationStatusList
                        .contains(BookFilterDialog.EvaluationStatus.MY_EVALUATION_ZONE)
                        && (BookFilterDialog.EvaluationStatus.MY_EVALUATION_ZONE
                        .getStarValue() == entry.getStatus() && !(entry instanceof ShelfBook)))) {
                    if (!books.contains(entry)) {
                        books.add(entry);
                    }
                } else {
                    books.remove(entry);
                    continue;
                }
            }
            // BookType is the last group. When it has no bits, the entry keeps whatever the
            // earlier groups decided.
            if (!BookFilterDialog.BookType.hasBits((Integer) this.extraMap
                    .get(BookFilterDialog.BookType.class.getName()))) {
                continue;
            }
            final List bookTypeFilters = BookFilterDialog.BookType
                    .filterByMask((Integer) this.extraMap
                            .get(BookFilterDialog.BookType.class.getName()));
            // A selected book type matches when its clause here is false. All clauses true means
            // the entry matches none of the selected types and is removed.
            if ((!bookTypeFilters
                    .contains(BookFilterDialog.BookType.NORMAL_BOOK)
                    || entry.isCompleted()
                    || entry instanceof ShelfBook
                    || (entry.getVolume().intValue() == 2 & entry
                    .getPageTotal().intValue() == 2)
                    || entry.getRating().intValue() == 201
                    || entry.getRating().intValue() == 202
                    || entry.getRating().intValue() == 203 || entry
                    .getRating().intValue() == 209)
                    && (!bookTypeFilters
                    .contains(BookFilterDialog.BookType.SUBSCRIPTION_BOOK)
                    || !entry.isCompleted()
                    || entry.getRating().intValue() == 201
                    || entry.getRating().intValue() == 202
                    || entry.getRating().intValue() == 203 || entry
                    .getRating().intValue() == 209)
                    && (!bookTypeFilters
                    .contains(BookFilterDialog.BookType.TICKET_BOOK)
                    || entry instanceof ShelfBook || (entry
                    .getRating().intValue() != 201
                    && entry.getRating().intValue() != 202
                    && entry.getRating().intValue() != 203 && entry
                    .getRating().intValue() != 209))
                    && (!bookTypeFilters
                    .contains(BookFilterDialog.BookType.NICO_BOOK)
                    || entry.getVolume().intValue() != 2 || entry
                    .getPageTotal().intValue() == 1)
                    && (!bookTypeFilters
                    .contains(BookFilterDialog.BookType.KINDLE_BOOK)
                    || !(entry instanceof ShelfBook) || !((ShelfBook) entry)
                    .getSourceType().equals(
                            ShelfBook.ExternalSource.KINDLE.getValue()))
                    && (!bookTypeFilters
                    .contains(BookFilterDialog.BookType.TWITTER_BOOK)
                    || !(entry instanceof ShelfBook) || !((ShelfBook) entry)
                    .getSourceType().equals(
                            ShelfBook.ExternalSource.TWITTER
                                    .getValue()))) {
                books.remove(entry);
            } else {
                if (!books.contains(entry)) {
                    books.add(entry);
                }
            }
        }
        // This is the same list object passed in, or a new one when null was given.
        return books;
    }
}
