/*
 * Answers the two-way choice BookRowClickListener shows while a hidden book downloads in the
 * progressive start state. The first choice cancels that download by the book's version; the
 * second opens or fetches it through openBookOrPurchase.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.bookshelf.ui.BookInfoSource;

import app.sync.ProductInfo;

import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.widget.DialogHelper;

class PurchaseCallback implements DialogHelper.ChoiceCallback {
    final BookRowClickListener row;
    final BookInfoSource book;

    PurchaseCallback(BookRowClickListener row, BookInfoSource book) {
        this.row = row;
        this.book = book;
    }

    @Override
    public void onFirstChosen() {
        BookDownloadManager.cancelWithListener(this.book.getVersion(), ProductInfo.ProductType.PRODUCT_NORMAL_BOOK, this.row.activity);
    }

    @Override
    public void onSecondChosen() {
        BookRowClickListener rowListener = this.row;
        rowListener.activity.openBookOrPurchase(this.book, rowListener.product.getUuid());
    }
}
