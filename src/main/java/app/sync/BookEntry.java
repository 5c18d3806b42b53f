/*
 * Holds one book's list-row data: the ProductInfo fields plus a storage type, a source format, a
 * file path, a DownloadError-typed format value, and flags for read-only, sample, free, reserved,
 * background and selection. The full constructor passes the product fields to ProductInfo and
 * stores the rest through private setters. The id-only constructor leaves every added field at its
 * default, so references stay null and flags false until the public setters fill them.
 */
package app.sync;

import jp.galnorex.kreader.android.epub.support.BookFormat;
import jp.galnorex.kreader.android.epub.support.DownloadError;
import jp.galnorex.kreader.android.epub.support.FontStorageType;

/**
 * List entry that adds storage location, format, file path and several flags to ProductInfo.
 */
public class BookEntry extends ProductInfo {

    private boolean readOnly;
    private boolean sample;
    private FontStorageType storageType;
    private DownloadError fileFormat;
    private String filePath;
    private BookFormat source;
    private boolean free;
    private boolean reserved;
    private boolean background;
    /**
     * Selection starts cleared under both constructors and changes only through setSelected.
     */
    private boolean selected = false;

    /**
     * Arguments are stored by position, not by name: assigned becomes readOnly, shared becomes
     * sample and preview becomes free.
     */
    public BookEntry(
            String productId,
            String displayName,
            Integer volume,
            Integer metaExtra,
            ProductInfo.ProductType bookKind,
            boolean assigned,
            boolean shared,
            FontStorageType storageType,
            BookFormat source,
            boolean preview) {

        super(productId, displayName, volume, metaExtra, bookKind);
        // Storage type and source have only private setters, so after construction they cannot be
        // changed from outside.
        setReadOnly(assigned);
        setStorageType(storageType);
        setSource(source);
        setSample(shared);
        setFree(preview);
    }

    public BookEntry(String productId) {
        super(productId);
    }

    private void setSample(boolean sample) {
        this.sample = sample;
    }

    private void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    private void setStorageType(FontStorageType storageType) {
        this.storageType = storageType;
    }

    private void setSource(BookFormat source) {
        this.source = source;
    }

    /**
     * No constructor sets this value or filePath, so both read null until the matching setter has
     * run.
     */
    public DownloadError getFileFormat() {
        return fileFormat;
    }

    public String getFilePath() {
        return filePath;
    }

    public FontStorageType getStorageType() {
        return storageType;
    }

    public BookFormat getSource() {
        return source;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isSample() {
        return sample;
    }

    public boolean isFree() {
        return free;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setFileFormat(DownloadError fileFormat) {
        this.fileFormat = fileFormat;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    /**
     * Marks a download that a reservation (a subscription's push notice) started.
     */
    public void setReserved(boolean reserved) {
        this.reserved = reserved;
    }

    /**
     * Marks a download that runs in the background, without a screen that waits for it.
     */
    public void setBackground(boolean background) {
        this.background = background;
    }

}
