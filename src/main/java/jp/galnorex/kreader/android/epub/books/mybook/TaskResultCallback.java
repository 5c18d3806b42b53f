/*
 * Handles the two confirm outcomes of the multi-select dialog by posting a notice and starting a
 * JobRunner on the chosen entries with the activity's item DAO.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.List;

import jp.galnorex.kreader.android.epub.widget.Notifier;
import jp.galnorex.kreader.android.epub.widget.MultiSelectDialog;
import task.JobRunner;

class TaskResultCallback implements MultiSelectDialog.MultiSelectListener {
	final MenuActionListener menuListener;
	/**
	 * Viewer-enabled state captured when the dialog was built; it is passed unchanged to each
	 * JobRunner.
	 */
	final boolean flag;
	
	TaskResultCallback(MenuActionListener menuActionListener, boolean flag) {
		this.menuListener = menuActionListener;
		this.flag = flag;
	}
	
	@Override
	public void onConfirmAll(List entries) {
		Notifier.show(
			this.menuListener.activity,
			this.menuListener.activity.getText(2131755818),
			this.getClass().getName(),
			this.menuListener.activity.getText(2131755875)
		);
		// The true here, versus false in onConfirm, is the only JobRunner argument that differs
		// besides the callback, which is ReloadCallbackA instead of ReloadCallbackB.
		new JobRunner(
			this.menuListener.activity,
			entries,
			this.menuListener.activity.itemDao,
			true,
			this.flag,
			new ReloadCallbackA(this)
		).execute(new Void[0]);
	}
	
	@Override
	public void onConfirm(List entries) {
		Notifier.show(
			this.menuListener.activity,
			this.menuListener.activity.getText(2131755818),
			this.getClass().getName(),
			this.menuListener.activity.getText(2131755873)
		);
		new JobRunner(
			this.menuListener.activity,
			entries,
			this.menuListener.activity.itemDao,
			false,
			this.flag,
			new ReloadCallbackB(this)
		).execute(new Void[0]);
	}
}
