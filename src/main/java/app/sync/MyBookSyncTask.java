/*
 * Runs the BookListVersionUpTask work behind a WaitDialog. Toasts from the base task are handed to
 * the activity when it is a MyBookListActivity. A book list update starts only after a run that
 * reports no exception.
 */
package app.sync;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Toast;

import app.db.BookListUpdateTask;
import app.db.BookshelfStore2;
import app.db.SkinDao2;
import app.dialog.WaitDialog;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;

/**
 * マイ本棚設定値 同期
 */
public class MyBookSyncTask extends BookListVersionUpTask {

	public MyBookSyncTask(BookshelfStore2 bookshelfStore, SkinDao2 dao, final Activity activity) {
		super(bookshelfStore, dao, activity, new ToastListener() {

			public void onToast(final Toast toast) {
				if (toast != null) {
					// A null toast, or any other activity type, leaves the toast unused here.
					if (activity instanceof MyBookListActivity) {
						((MyBookListActivity) activity).setToast(toast);
					}
				}
			}
		});
	}

	@Override
        protected Dialog createDialog() {
                // dialog theme style resource
                return new WaitDialog(activity, 2131755256);
        }

	@Override
	protected void showResult(final Exception e){
		super.showResult(e);

		if( null != e ){
			// When showResult gets an exception, the method stops here and no book list update is
			// started.
			return;
		}

		BookListUpdateTask.start(false, false, activity, true, true, null, null, null);
	}

}
