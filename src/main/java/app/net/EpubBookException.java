/*
 * Wraps a failure tied to one book in a checked exception whose message is the error code's text.
 * Building it also files an ErrorReport, so each instance is reported as soon as it is
 * constructed, whether or not it is ever thrown.
 */
package app.net;

import android.content.Context;

import app.sync.BookEntry;
import app.sync.ProductInfo;
import jp.galnorex.kreader.android.epub.support.ErrorCode;
import jp.galnorex.kreader.android.epub.support.ErrorReport;
import jp.galnorex.kreader.android.epub.support.FontStorageType;

public class EpubBookException extends EpubException {

    /**
     * The report also gets the caller's extra message, but the exception keeps only the code text
     * and the cause.
     */
    public EpubBookException(Context context, String bookID, ProductInfo.ProductType productType, FontStorageType storageType, ErrorCode code, Throwable t, String message) {
        super(code.toString(), t);

        new ErrorReport(context, code.toString(), bookID, productType, storageType, t, message).report();
    }

    public EpubBookException(Context context, BookEntry bookEntry, ErrorCode code, Throwable t, String message) {
        super(code.toString(), t);

        // The entry's product id goes into the report's book ID position.
        new ErrorReport(context, code.toString(), bookEntry.getProductId(), bookEntry.getProductType(), bookEntry.getStorageType(), t, message).report();
    }
}
