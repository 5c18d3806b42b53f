package app.sync;

import jp.galnorex.kreader.android.epub.support.FontStorageType;

/**
 * Carries the two filter flags and the storage type next to the product id kept by BookEntry. All
 * fields are fixed once constructed.
 */
public class BookEntry2 extends BookEntry {
    private final boolean includeSample;
    private final boolean includeDeleted;
    private final FontStorageType storage;

    public BookEntry2(String productId, boolean includeSample, boolean includeDeleted, FontStorageType storage) {
        super(productId);
        this.includeSample = includeSample;
        this.includeDeleted = includeDeleted;
        this.storage = storage;
    }

    public FontStorageType getStorage() {
        return storage;
    }

    public boolean isIncludeSample() {
        return includeSample;
    }

    public boolean isIncludeDeleted() {
        return includeDeleted;
    }
}
