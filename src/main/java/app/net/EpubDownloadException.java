package app.net;

import android.content.Context;

import app.sync.BookEntry;
import jp.galnorex.kreader.android.epub.support.FontStorageType;

public class EpubDownloadException extends EpubContextException {
    public EpubDownloadException(Context context, BookEntry bookEntry, FontStorageType storageType, Throwable t) {
        // Reported under its own simple class name, with the entry's product id as book ID.
        super(context, bookEntry.getProductId(), bookEntry.getProductType(), storageType, t);
    }
}
