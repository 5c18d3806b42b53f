package app.net;

import android.content.Context;

import app.sync.BookEntry;
import jp.galnorex.kreader.android.epub.support.FontStorageType;

public class EpubStorageException extends EpubContextException {

    public EpubStorageException(Context context, BookEntry bookEntry, FontStorageType storageType, Throwable t) {
        // Reported under this class's simple name, with the entry's product id as book ID.
        super(context, bookEntry.getProductId(), bookEntry.getProductType(), storageType, t);
    }
}
