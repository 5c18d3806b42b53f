/*
 * Handles the positive button of the confirm dialog for a stored product whose download is neither
 * completed, active nor queued. It clears pendingDialog, then prefers a login prompt, then an
 * entry confirmation through AuthCallback for completed books, and otherwise opens the book.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.bookshelf.ui.BookInfoSource;

import app.subscription.SubscriptionUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import jp.galnorex.kreader.android.epub.support.LoginPrompts;

class ReadDialogListener implements DialogInterface.OnClickListener {
    final BookRowClickListener row;
    final BookInfoSource book;
    final Handler handler;

    ReadDialogListener(BookRowClickListener row, BookInfoSource book, Handler handler) {
        this.row = row;
        this.book = book;
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BookInfoSource current = this.row.activity.bookStore.findBook(this.row.product.getUuid());
        // Built from a fresh store lookup; a new book skips the login prompt even when one is
        // built, while the completed check uses the record captured at tap time.
        AlertDialog.Builder loginDialog = LoginPrompts.buildLoginDialog(this.row.activity, current);
        this.row.activity.pendingDialog = null;
        if (loginDialog != null && !current.isNew()) {
            loginDialog.show();
        } else if (this.book.isCompleted()) {
            SubscriptionUtil.confirmEntry(this.row.activity, this.row.product.getUuid(), this.handler, new AuthCallback(this));
        } else {
            this.row.activity.openBookOrPurchase(this.book, this.row.product.getUuid());
        }

    }
}
