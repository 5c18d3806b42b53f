/*
 * Book-content failure that adds nothing of its own; the parent constructor reports it under the
 * name EpubContentException.
 */
package app.net;

import android.content.Context;

import app.sync.ProductInfo;
import jp.galnorex.kreader.android.epub.support.FontStorageType;

public class EpubContentException extends EpubContextException {

    public EpubContentException(Context context, String bookID, ProductInfo.ProductType productType, FontStorageType storageType, Throwable t) {
        super(context, bookID, productType, storageType, t);
    }
}
