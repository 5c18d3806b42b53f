/*
 * Toast listener bound only to a StorageDialogHandler. Each toast it receives is passed with that
 * handler to StorageDialogHandler.onSystemStorageChosen, with no storage type attached, unlike
 * OwnerToastCallback.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;

public final class OwnerErrorToastCallback implements BookListVersionUpTask.ToastListener {
    public final StorageDialogHandler owner;

    public OwnerErrorToastCallback(StorageDialogHandler storageDialogHandler) {
        this.owner = storageDialogHandler;
    }

    @Override
    public final void onToast(Toast toast) {
        StorageDialogHandler.onSystemStorageChosen(this.owner, toast);
    }
}
