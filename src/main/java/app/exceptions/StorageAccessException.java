package app.exceptions;

import jp.galnorex.kreader.android.epub.support.FontStorageType;

/**
 * The storage that a download goes to has no room for it.
 */
public class StorageAccessException extends AssetException {
    private final FontStorageType storageType;

    public StorageAccessException(FontStorageType storageType) {
        super("no space on " + storageType);
        this.storageType = storageType;
    }

    public FontStorageType getStorageType() {
        return storageType;
    }
}
