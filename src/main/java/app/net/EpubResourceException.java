/*
 * Resource failure reported through the parent under its own simple class name. The book details
 * come either from explicit arguments or from a BookEntry, whose product id is used as the book
 * ID.
 */
package app.net;

import android.content.Context;

import app.sync.BookEntry;
import app.sync.ProductInfo;
import jp.galnorex.kreader.android.epub.support.FontStorageType;

public class EpubResourceException extends EpubContextException {

    public EpubResourceException(Context context, String bookID, ProductInfo.ProductType productType, FontStorageType storageType, Throwable t) {
        super(context, bookID, productType, storageType, t);
    }

    public EpubResourceException(Context context, BookEntry bookEntry, FontStorageType storageType, Throwable t) {
        super(context, bookEntry.getProductId(), bookEntry.getProductType(), storageType, t);
    }
}
