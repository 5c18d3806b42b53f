package jp.galnorex.kreader.android.epub.books.mybook;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import filter.FilterSet;
import java.util.Comparator;
import java.util.Date;
import jp.galnorex.kreader.android.epub.widget.WidgetBase;
import model.BookEntry2;

public abstract class BookListBase extends WidgetBase {
    protected RelativeLayout searchLayout;
    protected RadioButton primaryRadioButton;
    /**
     * Each comparator is looked up by a SortOrder ordinal, and several fall back to the entry at
     * ORDER_BY_TITLE, so the array must hold a title comparator at that index.
     */
    protected Comparator[] comparators;
    protected RadioButton secondaryRadioButton;
    protected LinearLayout filterLayout;
    protected SuspendedSearchFilterCell suspendedSearchFilterCell;
    protected SQLiteDatabase database;
    /**
     * Starts as an empty array rather than null, so it can be iterated before any filters are set.
     */
    protected FilterSet.BookFilter[] bookFilters = new FilterSet.BookFilter[0];
    /**
     * A Handler built without a Looper binds to the looper of the thread that creates this widget.
     */
    public Handler handler = new Handler();

    private class NameSortComparator implements Comparator {
        @Override
        public int compare(Object arg0, Object arg1) {
            // Raw Comparator: any element that is not a BookEntry2 throws ClassCastException here,
            // and the same cast appears in every comparator below.
            return compareByNames((BookEntry2)arg0,(BookEntry2)arg1);
        }

        public int compareByNames(BookEntry2 leftBook, BookEntry2 rightBook) {
            int compare;

            // Entries with fewer than two tags sort after those that have them
            if (leftBook.getTags().length < 2) {
                if (rightBook.getTags().length < 2) {
                    // Compare by title otherwise
                    return comparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(leftBook, rightBook);
                } else {
                    return 1;
                }
            } else {
                if (rightBook.getTags().length < 2) {
                    return -1;
                } else {
                    // Index 1 is reached only after both entries are known to have at least two
                    // tags.
                    compare = compareTitlesChinese(leftBook.getTags()[1], rightBook.getTags()[1]);
                    if (compare != 0) {
                        return compare;
                    }
                }
            }

            // Compare by title otherwise
            return comparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(leftBook, rightBook);
        }

    }

    private class KeyOrderComparator implements Comparator {
        @Override
        public int compare(Object arg0, Object arg1) {
            return compareByOrder((BookEntry2)arg0,(BookEntry2)arg1);
        }

        public int compareByOrder(BookEntry2 leftBook, BookEntry2 rightBook) {
            int compare;

            // Order is created date newest first, then key descending, then score ascending, then
            // id ascending. getCreatedDate must not return null for either entry.
            compare = rightBook.getCreatedDate().compareTo(leftBook.getCreatedDate());
            if (compare != 0) {
                return compare;
            }

            // The arguments are swapped, so keys sort in descending order, like the created date
            // above.
            compare = compareByKey(rightBook, leftBook);
            if (compare != 0) {
                return compare;
            }

            compare = compareByScore(leftBook, rightBook);
            if (compare != 0) {
                return compare;
            }

            return Long.compare(leftBook.getId(), rightBook.getId());
        }

    }

    private class TitleSortComparator implements Comparator {
        @Override
        public int compare(Object arg0, Object arg1) {
            return compareByTitle((BookEntry2)arg0,(BookEntry2)arg1);
        }

        public int compareByTitle(BookEntry2 leftBook, BookEntry2 rightBook) {
            // Titles are uppercased so that case alone never makes two titles differ.
            String leftTitle = leftBook.getTitle() == null ? null : leftBook.getTitle().toUpperCase();
            String rightTitle = rightBook.getTitle() == null ? null : rightBook.getTitle().toUpperCase();

            // Missing titles sort first
            if (leftTitle == null || rightTitle == null) {
                if (leftTitle == null) {
                    if (rightTitle == null) {
                        return Long.compare(leftBook.getId(), rightBook.getId());
                    } else {
                        return -1;
                    }
                } else {
                    return 1;
                }
            } else {
                // compareTo only detects that the uppercased titles differ. The actual order comes
                // from compareTitlesThai, and when that returns 0 the id decides.
                int stringCompared = leftTitle.compareTo(rightTitle);
                if (stringCompared != 0) {
                    // Differing titles are ordered by compareTitlesThai
                    stringCompared = compareTitlesThai(leftTitle, rightTitle);
                    if (stringCompared != 0) {
                        return stringCompared;
                    }
                }
                // The id tie-break means two distinct books never compare as equal.
                return Long.compare(leftBook.getId(), rightBook.getId());
            }
        }

    }

    private class RankSortComparator implements Comparator {
        @Override
        public int compare(Object arg0, Object arg1) {
            return compareByRank((BookEntry2)arg0,(BookEntry2)arg1);
        }

        public int compareByRank(BookEntry2 leftBook, BookEntry2 rightBook) {
            int leftStatus = leftBook.getStatus();
            int rightStatus = rightBook.getStatus();
            if (leftStatus != rightStatus) {
                // Higher status first
                return Integer.compare(rightStatus, leftStatus);
            } else {
                return Long.compare(leftBook.getId(), rightBook.getId());
            }
        }

    }

    private class DateSortComparator implements Comparator {
        @Override
        public int compare(Object arg0, Object arg1) {
            return compareByDate((BookEntry2)arg0,(BookEntry2)arg1);
        }

        public int compareByDate(BookEntry2 leftBook, BookEntry2 rightBook) {
            Date date0 = getBookDate(leftBook);
            Date date1 = getBookDate(rightBook);
            int compare = 0;
            // Entries with a date sort before those without, newest first
            if (date0 == null || date1 == null) {
                if (date0 == null) {
                    if (date1 != null) {
                        return 1;
                    }
                } else {
                    return -1;
                }
            } else {
                compare = date1.compareTo(date0);
                if (compare != 0) {
                    return compare;
                }
            }

            compare = rightBook.getCreatedDate().compareTo(leftBook.getCreatedDate());
            if (compare != 0) {
                return compare;
            }

            // Unlike the other comparators, full ties here put the higher id first, matching the
            // newest-first order.
            return Long.compare(rightBook.getId(), leftBook.getId());
        }

    }

    private class TextAndNumberComparator implements Comparator {
        @Override
        public int compare(Object arg0, Object arg1) {
            return compareByTextAndNumbers((BookEntry2)arg0,(BookEntry2)arg1);
        }

        public int compareByTextAndNumbers(BookEntry2 leftBook, BookEntry2 rightBook) {
            String leftFormat = leftBook.getFormat();
            String rightFormat = rightBook.getFormat();

            // Missing values sort first at each step
            if (leftFormat == null || rightFormat == null) {
                if (leftFormat == null) {
                    if (rightFormat == null) {
                        // Compare by title otherwise
                        return comparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(leftBook, rightBook);
                    } else {
                        return -1;
                    }
                } else {
                    return 1;
                }
            }

            // compareTo only tests whether the formats differ, and compareTitlesChinese gives the
            // order. If it returns 0 for differing formats, this returns 0 without reaching the id
            // or price steps.
            int stringCompared = leftFormat.compareTo(rightFormat);
            if (stringCompared != 0) {
                return compareTitlesChinese(leftFormat, rightFormat);
            }

            // Sort by ID
            Integer leftId = leftBook.getDefaultId();
            Integer rightId = rightBook.getDefaultId();
            if (leftId == null || rightId == null) {
                if (leftId == null) {
                    if (rightId == null) {
                        // Compare by title otherwise
                        return comparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(leftBook, rightBook);
                    } else {
                        return -1;
                    }
                } else {
                    return 1;
                }
            }

            stringCompared = leftId.compareTo(rightId);
            if (stringCompared != 0) {
                return stringCompared;
            }

            // Sort by price
            Double leftPrice = leftBook.getPrice();
            Double rightPrice = rightBook.getPrice();
            if (leftPrice == null || rightPrice == null) {
                if (leftPrice == null) {
                    if (rightPrice == null) {
                        // Compare by title otherwise
                        return comparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(leftBook, rightBook);
                    } else {
                        return -1;
                    }
                } else {
                    return 1;
                }
            }

            // Double.compareTo puts NaN after every other value and -0.0 before 0.0.
            stringCompared = leftPrice.compareTo(rightPrice);
            if (stringCompared != 0) {
                return stringCompared;
            }

            // Compare by title otherwise
            return comparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(leftBook, rightBook);
        }
    }

    private class SeriesSortComparator implements Comparator {

        @Override
        public int compare(Object arg0, Object arg1) {
            return compareBySeries((BookEntry2)arg0,(BookEntry2)arg1);
        }

        public int compareBySeries(BookEntry2 leftBook, BookEntry2 rightBook) {
            // Missing values sort first
            if (leftBook.getAuthorKana() == null || rightBook.getAuthorKana() == null) {
                if (leftBook.getAuthorKana() == null) {
                    if (rightBook.getAuthorKana() == null) {
                        // Two entries without kana compare as equal, so a stable sort keeps them
                        // in their input order.
                        return 0;
                    } else {
                        return -1;
                    }
                } else {
                    return 1;
                }
            } else {
                int stringCompared = leftBook.getAuthorKana().compareTo(rightBook.getAuthorKana());
                if (stringCompared != 0) {
                    return stringCompared;
                } else {
                    // Entries with equal kana are ordered by whichever comparator sits at the
                    // ORDER_BY_SERIES slot.
                    return comparators[SortOrder.ORDER_BY_SERIES.ordinal()].compare(leftBook, rightBook);
                }
            }
        }
    }

    private class FirstNameSortComparator implements Comparator {
        @Override
        public int compare(Object arg0, Object arg1) {
            return compareByFirstName((BookEntry2)arg0,(BookEntry2)arg1);
        }

        public int compareByFirstName(BookEntry2 leftBook, BookEntry2 rightBook) {
            int compare;

            // Entries with fewer than two tags sort after those that have them
            if (leftBook.getTags().length < 2) {
                if (rightBook.getTags().length < 2) {
                    // Compare by title otherwise
                    return comparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(leftBook, rightBook);
                } else {
                    return 1;
                }
            } else {
                if (rightBook.getTags().length < 2) {
                    return -1;
                } else {
                    // An entry with exactly one tag still counts as lacking tags here, because the
                    // check requires two even though only the first tag is read.
                    compare = compareTitlesThai(leftBook.getTags()[0], rightBook.getTags()[0]);
                    if (compare != 0) {
                        return compare;
                    }
                }
            }

            // Compare by title otherwise
            return comparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(leftBook, rightBook);
        }

    }

}
