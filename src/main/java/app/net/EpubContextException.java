/*
 * Base for failures that carry a context and book details. Each constructor calls the matching
 * Exception constructor and then files an ErrorReport with a type label, book id, product type,
 * storage type and cause.
 */
package app.net;

import android.content.Context;

import app.sync.BookEntry;
import app.sync.ProductInfo;
import jp.galnorex.kreader.android.epub.support.ErrorReport;
import jp.galnorex.kreader.android.epub.support.FontStorageType;

public class EpubContextException extends EpubException {

    public EpubContextException(Context context, String type, BookEntry bookEntry, FontStorageType storageType, Throwable t) {
        super(type, t);

        new ErrorReport(context, type, bookEntry.getProductId(), bookEntry.getProductType(), storageType, t).report();
    }

    /**
     * The type label is the runtime class's simple name, so subclasses calling this constructor
     * report under their own name. The message comes from the cause through Exception(Throwable).
     */
    public EpubContextException(Context context, String bookID, ProductInfo.ProductType productType, FontStorageType storageType, Throwable t) {
        super(t);

        new ErrorReport(context, this.getClass().getSimpleName(), bookID, productType, storageType, t).report();
    }

    public EpubContextException(Context context, String type, String bookID, ProductInfo.ProductType productType, FontStorageType storageType, Throwable t) {
        super(type, t);

        new ErrorReport(context, type, bookID, productType, storageType, t).report();
    }
}
