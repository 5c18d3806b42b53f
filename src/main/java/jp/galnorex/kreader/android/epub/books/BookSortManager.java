/*
 * Builds and keeps one shared, sorted list of book records for the epub files in a book directory,
 * and tells observers when the list is rebuilt. loadBooks finds the directory, creates it if
 * needed, and lists the epub files in it. It registers each file name in the database if it is
 * missing there, then fills the list with the stored records. applySortOrder then chooses the
 * order, saves it as a preference and sorts through sortBooks. getBooks exposes the same list
 * read-only, and the instance lock guards the list and the order.
 */
package jp.galnorex.kreader.android.epub.books;

import app.book.storage.BookItem;

import app.db.NonDrmBookDao;
import app.db.DatabaseHelper;

import app.valvizo.ReflectFile;
import app.valvizo.ReflectFileFilter;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Observable;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

import util001.framework.init.AppStrings;

public class BookSortManager extends Observable {
    /**
     * Each constant holds the label that toString returns and fromLabel matches, plus the int that
     * getResId returns.
     */
    public static enum SortOrder {
        ORDER_BY_FILE_NAME("\u30d5\u30a1\u30a4\u30eb\u540d\u9806", 2131756155),
        ORDER_BY_OPENED_AT("\u8aad\u3093\u3060\u9806", 2131756156);
        
        private final String label;
        private final int resId;

        private SortOrder(String label, int resId) {
            this.label = label;
            this.resId = resId;
        }

        public int getResId() {
            return this.resId;
        }

        @Override
        public String toString() {
            return this.label;
        }

        // Falls back to ORDER_BY_FILE_NAME when no label matches.
        public static SortOrder fromLabel(String label) {
            SortOrder[] values = values();
            for (SortOrder value : values) {
                if (value.toString().equals(label)) {
                    return value;
                }
            }
            return ORDER_BY_FILE_NAME;
        }
    }

    private static BookSortManager instance;
    private List books;
    private SortOrder sortOrder;

    private BookSortManager() {
        this.books = new ArrayList();
    }

    /**
     * Creates the single instance lazily under the class lock, so concurrent first calls still
     * share one object.
     */
    static BookSortManager getInstance() {
        BookSortManager bookSortManager;
        synchronized (BookSortManager.class) {
            if (instance == null) {
                instance = new BookSortManager();
            }
            bookSortManager = instance;
        }
        return bookSortManager;
    }

    /**
     * Resolves the order by priority: an explicit argument wins and is saved as a preference;
     * otherwise the current order is kept. Only when neither exists is the saved preference read.
     * For example, a first load with null and a saved preference of true gives ORDER_BY_OPENED_AT
     * without writing the preference again.
     */
    private void applySortOrder(Context context, SortOrder sortOrder) {
        Context applicationContext = context.getApplicationContext();
        if (sortOrder != null) {
            this.sortOrder = sortOrder;
            AppPreferences.setNonDrmSort(applicationContext, sortOrder == SortOrder.ORDER_BY_OPENED_AT);
            sortBooks();
        } else if (this.sortOrder != null) {
            sortBooks();
        } else {
            if (AppPreferences.isNonDrmSort(applicationContext)) {
                sortOrder = SortOrder.ORDER_BY_OPENED_AT;
            } else {
                sortOrder = SortOrder.ORDER_BY_FILE_NAME;
            }
            this.sortOrder = sortOrder;
            sortBooks();
        }
    }

    private void sortBooks() {
        // Dispatches on the ordinal, so the case numbers depend on declaration order: reordering
        // the constants swaps the sorts, and a new constant reaches the exception.
        int i = this.sortOrder.ordinal();
        switch (i) {
            case 0:
                getInstance().sortByFileName();
                return;
            case 1:
                getInstance().sortByOpenedAt();
                return;
            default:
                break;
        }
        throw new RuntimeException("invalid orderBy value");
    }

    private void sortByFileName() {
        synchronized (this) {
            Collections.sort(this.books, new FileNameComparator());
        }
    }

    private void sortByOpenedAt() {
        synchronized (this) {
            Collections.sort(this.books, new OpenedAtComparator());
        }
    }

    /**
     * The result is a live view of the internal list, so a later loadBooks changes what earlier
     * callers see.
     */
    List getBooks() {
        List unmodifiableList;
        synchronized (this) {
            unmodifiableList = Collections.unmodifiableList(this.books);
        }
        return unmodifiableList;
    }

    /**
     * Before any order has been applied, this reports file-name order without consulting the saved
     * preference.
     */
    SortOrder getSortOrder() {
        SortOrder sortOrder;
        synchronized (this) {
            sortOrder = this.sortOrder;
            if (sortOrder == null) {
                sortOrder = SortOrder.ORDER_BY_FILE_NAME;
            }
        }
        return sortOrder;
    }

    void loadBooks(Context context, SortOrder sortOrder) {
        String bookDirPath;
        boolean z;
        ReflectFile[] epubFiles;
        StringBuilder stringBuilder2 = new StringBuilder();
        synchronized (this) {
            bookDirPath = stringBuilder2.append(FileUtil.getExternalFilesPath(context)).append(AppStrings.BOOK_DIR_SUFFIX).toString();
            // A stored path replaces the default directory; the empty default leaves the external
            // files path in place.
            String nonDrmBookFilePath = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("nonDrmBookFilePath", "");
            if (!EpubTextUtils.isNullOrEmpty(nonDrmBookFilePath)) {
                // A path ending in "files" only gets the book suffix; any other path gets the
                // package-specific subdirectory built from the package name.
                if (nonDrmBookFilePath.endsWith("files")) {
                    bookDirPath = new StringBuilder().append(nonDrmBookFilePath).append(AppStrings.BOOK_DIR_SUFFIX).toString();
                } else {
                    bookDirPath = new StringBuilder().append(nonDrmBookFilePath).append(AppStrings.PACKAGE_DIR_PREFIX).append(context.getPackageName()).append(AppStrings.PACKAGE_BOOK_DIR_SUFFIX).toString();
                }
            }
            ReflectFile reflectFile = new ReflectFile(bookDirPath);
            z = reflectFile.exists();
            // If the directory neither exists nor can be created, nothing is loaded, the old list
            // stays and no observer is notified.
            if (!z) {
                z = reflectFile.mkdirs();
            }
            if (z) {
                ReflectFile[] listFilesByFilter = reflectFile.listFilesByFilter(new ReflectFileFilter() {
                    @Override
                    public boolean accept(ReflectFile file) {
                        // String.matches tests the whole name, and the inline flag makes only the
                        // extension case-insensitive, so "Novel.EPUB" passes but "Novel.epub.bak"
                        // does not.
                        return file.getName().matches(".*\\.(?i)epub");
                    }
                });
                // A null listing is treated as an empty directory.
                if (listFilesByFilter != null) {
                    epubFiles = listFilesByFilter;
                } else {
                    epubFiles = new ReflectFile[0];
                }
                DatabaseHelper databaseHelper = new DatabaseHelper(context);
                try {
                    NonDrmBookDao nonDrmBookDao = new NonDrmBookDao(databaseHelper.getWritableDatabase());
                    // Clearing happens only after the database opens, and the whole rebuild runs
                    // under the lock, so readers never see a half-filled list.
                    this.books.clear();
                    for (ReflectFile file : epubFiles) {
                        // Files not yet known to the database are registered first.
                        z = nonDrmBookDao.existsByFileName(file.getName());
                        if (!z) {
                            z = nonDrmBookDao.insertByFileName(file.getName());
                        }
                        // A file is listed only if it was already known or its insert reported
                        // success.
                        if (z) {
                            this.books.add(nonDrmBookDao.findByFileName(file.getName()));
                        }
                    }
                } finally {
                    // Closes the helper even when a DAO call throws.
                    databaseHelper.close();
                }
                applySortOrder(context, sortOrder);
                // Observable ignores notifyObservers unless setChanged was called first.
                setChanged();
                notifyObservers();
            }
        }
    }

    // Most recently opened first; books never opened go last, ties fall back to file name order.
    private class OpenedAtComparator implements Comparator {
        private OpenedAtComparator() {}

        public int compareBooks(BookItem book, BookItem other) {
            Date date = book.getLastRead();
            Date otherDate = other.getLastRead();
            if (date == null && otherDate != null) {
                return 1;
            }
            if (date != null && otherDate == null) {
                return -1;
            }
            if (date != null && otherDate != null) {
                // The arguments are reversed for newest first: if book was read yesterday and
                // other today, the result is positive and other sorts ahead.
                return otherDate.compareTo(date);
            }
            // Only reached when both dates are null.
            return new FileNameComparator().compareBooks(book, other);
        }

        @Override
        public int compare(Object o, Object o1) {
            return compareBooks((BookItem) o, (BookItem) o1);
        }
    }

    private class FileNameComparator implements Comparator {
        private FileNameComparator() {}

        public int compareBooks(BookItem book, BookItem other) {
            // String.compareTo compares UTF-16 code units, so the order is case-sensitive and
            // "B.epub" sorts before "a.epub".
            return book.getFileName().compareTo(other.getFileName());
        }

        @Override
        public int compare(Object o, Object o1) {
            return compareBooks((BookItem) o, (BookItem) o1);
        }
    }
}
