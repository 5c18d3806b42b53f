/*
 * Runs after the book list refresh that ErrorHandlerCallback starts for its special error code. It
 * checks whether the product's uuid is now in the book store.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import app.bookshelf.ui.BookInfoSource;

import android.widget.Toast;

import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;

class RetryAfterErrorCallback implements BookListVersionUpTask.ToastListener {

    final ErrorHandlerCallback errorCallback;
    final String errorCode;

    RetryAfterErrorCallback(ErrorHandlerCallback errorCallback, String errorCode) {
        this.errorCallback = errorCallback;
        this.errorCode = errorCode;
    }

    @Override
    public void onToast(Toast toast) {
        BookInfoSource book = errorCallback.buyListener.presenter.getBookStore()
                .findBook(errorCallback.buyListener.product.getUuid());
        // If the product is found, it is highlighted and opened as after a normal purchase. If
        // not, the error dialog is shown with the code kept from construction, which is the same
        // code that triggered the refresh.
        if (book != null) {
            errorCallback.buyListener.presenter.activity
                    .highlightItem(errorCallback.buyListener.product.getUuid());
            BuyClickListener buyClickListener = errorCallback.buyListener;
            buyClickListener.presenter.startReadingBook(buyClickListener.product, true);
        } else {
            BuyClickListener buyClickListener = errorCallback.buyListener;
            buyClickListener.presenter.showErrorDialog(buyClickListener.product, errorCode);
        }
    }

}
