/*
 * Handles the result of loading a set's info before export. Errors show a message and release the
 * activity's tap gate, while success shows an overwrite confirmation. The warning text depends on
 * how the loaded entry's update time compares with the update date of the activity's local
 * setInfo. The dialog's listener classes call back through the static dispatch methods. Confirming
 * resets the sync state and calls createSet on the activity with the set id from setEntry.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import app.books.api.BookshelfEntry;
import app.sync.BookLoadTask;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.BookshelfManager;
import jp.galnorex.kreader.android.epub.widget.InputDialog;

import java.util.Date;

class SetExportCallback implements BookLoadTask.BookLoadListener {
	
	final BookshelfSetTransportActivity activity;
	
	/**
	 * Row passed to onTransferRequested; its third element is the set id used on confirm.
	 */
	final String[] setEntry;

    SetExportCallback(BookshelfSetTransportActivity activity, String[] setEntry) {
    	this.activity = activity;
    	this.setEntry = setEntry;
    }

    @Override
    public void onError() {
        // Both error callbacks re-enable taps right after showing their message, so the user can
        // pick a set again.
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(R.string.message_book_sync_failed)
                .setPositiveButton(R.string.dialog_ok, null).create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.dialog_button_cancel));
        activity.clickEnabled = true;
    }

    @Override
    public void onNetworkError() {
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(R.string.set_export_none_set_error)
                .setPositiveButton(R.string.dialog_ok, null).create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.dialog_button_cancel));
        activity.clickEnabled = true;
    }

    @Override
    public void onSuccess(BookshelfEntry setInfo) {
        String message = activity.getString(R.string.dialog_message_overwrite);
        Date bookshelfSetLastUpdate = activity.setInfo.getUpdateDate();
        // The do/while(false) block lets each break keep the default message, taken when there is
        // no local date or the loaded time is not newer. Example: a local date of 10:00 and a
        // loaded time of 11:00 for the same set id pick the stronger set warning, while a
        // different id keeps the default.
        do {
            if (bookshelfSetLastUpdate == null) break;
            int result = setInfo.getSetUpdateTime().compareTo(bookshelfSetLastUpdate);
            // 最終更新日付が新しくない
            if (result <= 0) break;
            // 書棚セットのIDが同じ
            boolean isSameSet = setInfo.getSetId().equals(BookshelfSetTransportActivity.setRepository.loadSet().getSetId());

            // 同じ書棚セットが新しく更新されている場合には、その警告
            if (isSameSet)
                message = activity.getString(R.string.dialog_message_overwrite_set);
        } while (false);
        Dialog dialog = new InputDialog.Builder(activity)
                        .setTitleVisible(true)
                        .setTitle(R.string.dialog_title_overwrite)
                        .setMessage(message)
                        .setPositiveVisible(true)
                        .setNegativeButton(R.string.dialog_cancel, new TransportClickListener(this))
                        .setPositiveButton(R.string.dialog_ok, new TransportArrayClickListener(this, setEntry))
                        .create();
        // Not cancelable, so only the dialog's buttons close it and release the tap gate.
        dialog.setCancelable(false);
        dialog.show();
    }

	void onCancelClick(View v) {
		// キャンセル
		activity.clickEnabled = true;
	}

	void onConfirmClick(String[] setEntry, View v) {
		// Resets the sync state, then re-enables taps and calls createSet with the local set's
		// current name.
		BookshelfManager bookshelfManager = new BookshelfManager(activity.getApplicationContext());
		bookshelfManager.resetSyncState();
		activity.clickEnabled = true;

		activity.createSet(setEntry[2], BookshelfSetTransportActivity.setRepository.loadSet().getSetName());
	}

	/**
	 * Static entry points that forward the dialog listeners' clicks to the handlers of a given
	 * callback.
	 */
	public static void dispatchConfirmClick(SetExportCallback callback, String[] setEntry, View v) {
		callback.onConfirmClick(setEntry, v);
	}

	public static void dispatchCancelClick(SetExportCallback callback, View v) {
		callback.onCancelClick(v);
	}

}
