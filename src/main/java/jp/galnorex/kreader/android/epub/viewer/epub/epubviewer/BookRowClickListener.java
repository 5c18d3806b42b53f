/*
 * Handles a tap on one row of the two product lists that ContinuationsPurchaseActivity renders. A
 * product absent from the local book store leads to one of two dialogs: the two-item choice dialog
 * run by ChoiceClickListener, or a confirm dialog run by NegativeClickListener. A stored product
 * leads, by download state, to one of four outcomes: a read confirm run by ReadDialogListener, a
 * queue cancel, a PurchaseCallback choice, or confirmPurchase. The activity's pendingDialog is
 * shared state: while it is non-null, both confirm-dialog paths return without showing another.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.bookshelf.ui.BookInfoSource;

import app.sync.ProductInfo;

import store.item.StoreProduct;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;

import app.subscription.CourseStatusManager;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.widget.Notifier;
import jp.galnorex.kreader.android.epub.widget.DialogHelper;

class BookRowClickListener implements View.OnClickListener {
    final ContinuationsPurchaseActivity activity;
    final StoreProduct product;
    /**
     * Id of the list container holding the row. renderBookList passes 2131296403 for the loaded
     * results and 2131296532 for the related list.
     */
    final int listId;

    BookRowClickListener(ContinuationsPurchaseActivity activity, StoreProduct product, int listId) {
        this.activity = activity;
        this.product = product;
        this.listId = listId;
    }

    @Override
    public void onClick(View view) {
        Handler handler = new Handler();
        // Rows from 2131296403 switch the notifier message to 2131755906, rows from 2131296532
        // keep this value, and any other list id gives 0.
        int messageId = 2131755907;
        if (!this.activity.bookStore.hasEntry(this.product.getUuid())) {
            if (this.listId == 2131296403) {
                messageId = 2131755906;
            } else if (this.listId != 2131296532) {
                messageId = 0;
            }

            Notifier.show(this.activity, this.activity.getText(2131755828), this.activity.getText(messageId), this.product.getUuid());
            // Same condition that shows the badge over the cover in renderBookList.
            if ((this.product.getDeliveryServiceTypes() & 2) != 0 && (new CourseStatusManager()).hasSavedCourse(this.activity)) {
                Resources resources = this.activity.getResources();
                CharSequence[] items = new CharSequence[]{resources.getString(2131755468), resources.getString(2131755465)};
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                builder.setCancelable(false);
                builder.setSingleChoiceItems(items, -1, null);
                builder.setPositiveButton(2131756185, null);
                builder.setNegativeButton(2131755423, null);
                AlertDialog dialog = builder.create();
                dialog.show();
                // The button exists only after show(). Setting its View listener directly bypasses
                // the dialog's automatic dismiss, so ChoiceClickListener decides when the dialog
                // closes, and a tap with nothing checked leaves it open.
                dialog.getButton(-1).setOnClickListener(new ChoiceClickListener(this, dialog, handler));
            } else {
                NegativeClickListener storeListener = new NegativeClickListener(this);
                // Keeps confirm dialogs from stacking; the dialog's negative button, its cancel,
                // or the positive listener clears the field again.
                if (this.activity.pendingDialog != null) {
                    return;
                }

                ContinuationsPurchaseActivity host = this.activity;
                host.pendingDialog = host.buildConfirmDialog(host, 2131755467, 2131755465, true, storeListener);
                this.activity.pendingDialog.show();
            }
        } else {
            if (this.listId == 2131296403) {
                messageId = 2131755906;
            } else if (this.listId != 2131296532) {
                messageId = 0;
            }

            Notifier.show(this.activity, this.activity.getText(2131755820), this.activity.getText(messageId), this.product.getUuid());
            BookInfoSource book = this.activity.findBook(this.product.getUuid());
            ReadDialogListener readListener = new ReadDialogListener(this, book, handler);
            // When BookDownloadManager reports this version as completed, the tap does nothing
            // more.
            if (BookDownloadManager.isCompleted(book.getVersion())) {
                return;
            }

            ProductInfo.ProductType type = ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
            if (!BookDownloadManager.isDownloadActive(book.getVersion(), type)) {
                // A queued download that is not yet running is cancelled instead of prompting.
                if (BookDownloadManager.isQueued(book.getVersion(), type)) {
                    BookDownloadManager.cancelWithListener(book.getVersion(), type, this.activity);
                    return;
                }

                if (this.activity.pendingDialog != null) {
                    return;
                }

                ContinuationsPurchaseActivity host = this.activity;
                host.pendingDialog = host.buildConfirmDialog(host, 2131755463, 2131755462, true, readListener);
                this.activity.pendingDialog.show();
            } else if (book.isHidden() && AppPreferences.isProgressiveStartState(this.activity)) {
                DialogHelper.showChoiceDialog(this.activity, new PurchaseCallback(this, book));
            } else {
                this.activity.confirmPurchase(book);
            }

        }
    }
}
