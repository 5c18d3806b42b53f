/*
 * Check and uncheck each set a progress message, show the wait dialog and pass a lambda to
 * bookshelfController. The lambda dismisses the dialog and, unless the result is an ErrorResult,
 * reopens the selected dialog and refreshes the adapters. Saving a selection requests items and
 * sorts the outcome. A server error shows its code in a dialog that cannot be cancelled. A timeout
 * shows nothing. Any other error closes the sheet. Success shows the selected dialog with the
 * returned map, then closes the sheet.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.widget.InputDialog;
import jp.galnorex.kreader.android.epub.widget.ItemListSheet;

/**
 * Callback for the shelf picker sheet. It sends checks and unchecks to bookshelfController and shows
 * progress until the result arrives.
 */
class ShelfCallback implements ItemListSheet.Callback {
    final FinishReadingActivity activity;
    final Context context;

    ShelfCallback(FinishReadingActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public List getItems() {
        // Builds a new list from context on every call.
        return ShelfBookMapBuilder.buildAllShelfMaps(this.context);
    }

    @Override
    public void onItemChecked(long id, List items, Map books, List selected) {
        this.activity.setProgressMessage(2131755856);
        this.activity.showWaitDialog();
        // The lambda keeps this call's items, books and selected, so the dialog reopens with the
        // same arguments once the controller answers.
        this.activity.bookshelfController.addBooks(this.context, items, id, result -> handleShelfResult(items, books, selected, result));
    }

    @Override
    public void onItemUnchecked(long id, List items, Map books, List selected) {
        this.activity.setProgressMessage(2131755858);
        this.activity.showWaitDialog();
        this.activity.bookshelfController.removeFromShelf(this.context, items, id, result -> handleShelfSync(items, books, selected, result));
    }

    @Override
    public void onSelectionSaved(List selected) {
        this.activity.bookshelfController.requestItems(this.context, selected, result -> handleFetchResult(this.context, selected, result));
    }

    /**
     * The wait dialog closes for success and error alike. An error leaves the sheet open and shows
     * no message.
     */
    private void handleShelfResult(List items, Map books, List selected, BookshelfAddController.ShelfResult result) {
        this.activity.dismissWaitDialog();
        if (!(result instanceof BookshelfAddController.ShelfResult.ErrorResult)) {
            this.activity.showSelectedDialog(items, books, selected);
            this.activity.refreshAdapters();
        }
    }

    /**
     * Handles removals the same way handleShelfResult handles additions.
     */
    private void handleShelfSync(List items, Map books, List selected, BookshelfAddController.ShelfResult result) {
        this.activity.dismissWaitDialog();
        if (!(result instanceof BookshelfAddController.ShelfResult.ErrorResult)) {
            this.activity.showSelectedDialog(items, books, selected);
            this.activity.refreshAdapters();
        }
    }

    private void handleFetchResult(Context context, List items, BookshelfAddController.ShelfResult result) {
        // Order matters: ServerError and Timeout are tested first, and every other exception falls
        // through to closing the sheet.
        if (result instanceof BookshelfAddController.ShelfResult.ErrorResult) {
            Exception e = ((BookshelfAddController.ShelfResult.ErrorResult)result).exception;
            if (e instanceof ApiException.ServerError) {
                int errorCode = ((ApiException.ServerError)e).code;
                // Only code is shown, as a decimal string in the message; detail is not read.
                // Because the dialog is not cancelable, only its positive button closes it.
                Dialog dialog = new InputDialog.Builder(context)
                        .setTitleVisible(false)
                        .setMessage(this.activity.getString(2131755420, new Object[]{String.valueOf(errorCode)}))
                        .setPositiveButton(2131756185, view -> noOpClick(view))
                        .create();
                dialog.setCancelable(false);
                dialog.show();
            } else if (e instanceof ApiException.Timeout) {
                // nothing is shown for this error
            } else {
                this.activity.dismissItemSheet();
            }
        } else {
            // The success data is cast to a Map, and a new empty list replaces the caller's
            // selection when the dialog reopens.
            Map books = (Map) ((BookshelfAddController.ShelfResult.SuccessResult)result).data;
            List selected = new ArrayList();
            this.activity.showSelectedDialog(items, books, selected);
            this.activity.refreshAdapters();
            // The sheet is closed only after the dialog and adapters have been updated.
            this.activity.dismissItemSheet();
        }
    }

    private static void noOpClick(View v) {
    }

    static void forwardShelfResult(ShelfCallback callback, List items, Map books, List selected, BookshelfAddController.ShelfResult result) {
        callback.handleShelfResult(items, books, selected, result);
    }

    static void forwardShelfSync(ShelfCallback callback, List items, Map books, List selected, BookshelfAddController.ShelfResult result) {
        callback.handleShelfSync(items, books, selected, result);
    }

    static void forwardFetchResult(ShelfCallback callback, Context context, List items, BookshelfAddController.ShelfResult result) {
        callback.handleFetchResult(context, items, result);
    }

    static void forwardClick(View v) {
        noOpClick(v);
    }
}
