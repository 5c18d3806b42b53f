/*
 * Binds native PDF functions that pass documents and pages as long handles:
 * loadDocumentRandomAccess yields the document handle used by loadPage and getPageCount, and page
 * handles feed the size queries and bitmap rendering, each released through its matching close
 * method.
 */
package jp.welvimex.android.pdfium;

import android.graphics.Bitmap;
import internal.util.text.decode.StringDecoder;

class PdfiumCore {
    static native void nativeInit();
    static native long loadDocumentRandomAccess(DocumentLoader docLoader, long fileSize, String password);
    static native void closeDocument(long docPtr);
    static native long loadPage(long docPtr, int pageIndex);
    static native int getPageCount(long docPtr);
    static native void closePage(long pagePtr);
    static native void linkCloseWebLinks(long linkPagePtr);
    static native double getPageWidth(long pagePtr);
    static native double getPageHeight(long pagePtr);
    static native void renderClipPageToBitmap(long pagePtr, Bitmap bitmap, double startX, double startY, double endX, double endY);
    static native void textClosePage(long textPagePtr);
    static native void releaseAssetFont();

    static {
        try {
            // The library name is produced at runtime by StringDecoder, and nativeInit runs only
            // if loading succeeds.
            System.loadLibrary(StringDecoder.decode("str~mmo$'+6)", 185));
            nativeInit();
        } catch (NativeLoadException e) {}
    }
}
