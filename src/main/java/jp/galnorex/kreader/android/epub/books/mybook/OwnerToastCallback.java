/*
 * Toast listener that fixes a StorageDialogHandler and a FontStorageType at construction and
 * passes both, with each received toast, to StorageDialogHandler.onStorageChosen. A separate
 * instance is needed for each storage type.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.support.FontStorageType;

public final class OwnerToastCallback implements BookListVersionUpTask.ToastListener {
    public final StorageDialogHandler owner;
    public final FontStorageType helper;

    public OwnerToastCallback(StorageDialogHandler storageDialogHandler, FontStorageType fontStorageType) {
        this.owner = storageDialogHandler;
        this.helper = fontStorageType;
    }

    @Override
    public final void onToast(Toast toast) {
        StorageDialogHandler.onStorageChosen(this.owner, this.helper, toast);
    }
}
