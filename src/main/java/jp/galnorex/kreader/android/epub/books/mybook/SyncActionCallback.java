/*
 * Handles the two choices of the BookFilterDialog2 opened by MenuActionHandler's last menu case.
 * Each choice shows a notice and starts a ShelfUploadTask on the chosen books with the activity's
 * itemDao. The two differ only in the boolean argument, true for the first choice and false for
 * the tertiary one, and in their completion callback. keepFiles carries the isSyncBookmark setting
 * read when the action ran.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import jp.galnorex.kreader.android.epub.R;

import java.util.List;

import jp.galnorex.kreader.android.epub.widget.BookFilterDialog2;
import jp.galnorex.kreader.android.epub.widget.Notifier;
import app.sync.ShelfUploadTask;

class SyncActionCallback implements BookFilterDialog2.BookChoiceListener {
    final MenuActionHandler handler;
    /**
     * Fixed at construction, so a later change to the setting does not reach this callback.
     */
    final boolean keepFiles;

    SyncActionCallback(MenuActionHandler handler, boolean keepFiles) {
        this.handler = handler;
        this.keepFiles = keepFiles;
    }

    @Override
    public void onFirstSelected(List books) {
        Notifier.show(this.handler.activity, this.handler.activity.getText(R.string.app_feature_disabled), getClass().getName(), this.handler.activity.getText(R.string.dialog_sync_upload));
        // The flag before keepFiles is true here, which is the only difference from the tertiary
        // path.
        new ShelfUploadTask(this.handler.activity, books, this.handler.activity.itemDao, true, this.keepFiles, new SyncDoneCallbackA(this)).executeSerially(new Void[0]);
    }

    @Override
    public void onTertiarySelected(List books) {
        Notifier.show(this.handler.activity, this.handler.activity.getText(R.string.app_feature_disabled), getClass().getName(), this.handler.activity.getText(R.string.dialog_sync_auto));
        new ShelfUploadTask(this.handler.activity, books, this.handler.activity.itemDao, false, this.keepFiles, new SyncDoneCallbackB(this)).executeSerially(new Void[0]);
    }

    /**
     * Both completion callbacks behave identically: on success and on failure alike, the activity
     * returns to normal mode and reloads its books.
     */
    static class SyncDoneCallbackB implements ShelfUploadTask.ShelfTaskCallback {
    	final SyncActionCallback owner;
	
    	SyncDoneCallbackB(SyncActionCallback owner) {
    		this.owner = owner;
    	}
	
    	@Override
    	public void onSuccess() {
    		owner.handler.activity.resetToNormalMode();
    		owner.handler.activity.refreshBooks();
    	}

    	/**
    	 * The result code is not inspected, so a failure also resets the mode and refreshes the
    	 * list.
    	 */
    	@Override
    	public void onFailure(app.sync.ApiResultCode resultCode) {
    		owner.handler.activity.resetToNormalMode();
    		owner.handler.activity.refreshBooks();
    	}
	
    }

    static class SyncDoneCallbackA implements ShelfUploadTask.ShelfTaskCallback {
    	final SyncActionCallback owner;
	
    	SyncDoneCallbackA(SyncActionCallback owner) {
    		this.owner = owner;
    	}
	
    	@Override
    	public void onSuccess() {
    		owner.handler.activity.resetToNormalMode();
    		owner.handler.activity.refreshBooks();
    	}

    	@Override
    	public void onFailure(app.sync.ApiResultCode resultCode) {
    		owner.handler.activity.resetToNormalMode();
    		owner.handler.activity.refreshBooks();
    	}
    }
}
