package app.sync;

import jp.galnorex.kreader.android.epub.support.FontStorageType;

/**
 * Carries the two filter flags and the book info next to the product id kept by BookEntry. All
 * fields are fixed once constructed.
 */
public class BookEntry2 extends BookEntry {
    private final boolean includeSample;
    private final boolean includeDeleted;
    private final FontStorageType bookInfo;

    public BookEntry2(String productId, boolean includeSample, boolean includeDeleted, FontStorageType book) {
        super(productId);
        this.includeSample = includeSample;
        this.includeDeleted = includeDeleted;
        this.bookInfo = book;
    }

    public FontStorageType getBookInfo() {
        return bookInfo;
    }

    public boolean isIncludeSample() {
        return includeSample;
    }

    public boolean isIncludeDeleted() {
        return includeDeleted;
    }
}
