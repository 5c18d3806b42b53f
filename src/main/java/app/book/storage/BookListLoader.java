/*
 * Holds the inputs for one book download run (book list, activity, storage type and path) and
 * starts a BookDownloadTask that is given this loader. It also offers a blank-string check and a
 * one-button alert dialog. start must be called before getCallback returns a callback; until then
 * it returns null.
 */
package app.book.storage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import java.util.List;

import jp.galnorex.kreader.android.epub.support.FontStorageType;

public class BookListLoader {
	/**
	 * No-op callback used by start when the caller passes null.
	 */
	private static final LoadCallback emptyCallback = new LoadCallback() {
		@Override
		public void onStart() {
		}

		@Override
		public void onComplete() {
		}
	};

	private final List books;
	private final Activity activity;
	private BookDownloadTask loadTask;
	private FontStorageType storageType;
	private String storagePath;
	private LoadCallback callback;
	private List items;

  /**
   * コンストラクタ
   * @param books
   * 		書籍
   * @param activity
   * 		アクティビティ
   * @param storageType
   * 		ストレージ種別
   * @param storagePath
   * 		保存先のパス
   */
	public BookListLoader(final List books, List items, final Activity activity, final FontStorageType storageType,
			final String storagePath) {
		this.books = books;
		this.activity = activity;
		this.storageType = storageType;
		this.storagePath = storagePath;
		this.items = items;
	}

  /**
   * nullか空かを判定します
   * @param s
   * 		判定文字列
   * @return true : null or white space
   */
	public static boolean isBlank(final String s) {
		if (s == null) {
			return true;
		}
		String t = s.replaceFirst("^[ \\t　]*", "").replaceFirst("[ \\t　]*$", "");
		return t.length() == 0;
	}

  /**
   * メッセージを表示します
   * @param message
   * 		表示メッセージ
   */
	public void showMessage(final int message) {
		// The message is an int, so setMessage treats it as a string resource id.
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity,
				2131821190);
		// Not cancelable, so back or an outside tap does not close it; only the OK button does.
		builder.setMessage(message).setCancelable(false);
		// OKボタンを追加
		builder.setPositiveButton(2131755572, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog d = builder.create();
		d.show();

		// BUTTON1 is the positive (OK) button; getButton is called after show() because the
		// dialog's buttons are built only once it is shown.
		Button okButton = d.getButton(AlertDialog.BUTTON1);
		int blackColor = this.activity.getResources().getColor(
				2131099949);
		okButton.setTextColor(blackColor);
	}

  /**
   * アクティビティを返します
   * @return activity
   */
	public Activity getActivity() {
		return this.activity;
	}

  /**
   * bookを返します
   * @return book
   */
	public List getBooks() {
		return this.books;
	}

  /**
   * 保存先のパスを返します
   * @return storagePath
   */
	public String getStoragePath() {
		return this.storagePath;
	}

  /**
   * loadCallbackを返します
   * @return loadcallback
   */
	LoadCallback getCallback() {
		return this.callback;
	}

  /**
   * ストレージ種別を返します
   * @return storageType
   */
	FontStorageType getStorageType() {
		return this.storageType;
	}

  /**
   * ローダ開始します
   * @param callback
   * 		callback
   */
	public void start(LoadCallback callback) {
		// Replacing null with emptyCallback means getCallback never returns null after start.
		if (callback == null) {
			callback = emptyCallback;
		}
		this.callback = callback;
		// Each call builds a fresh task bound to this loader and overwrites the earlier task
		// reference.
		loadTask = new BookDownloadTask(this);
		loadTask.executeOnThreadPool();
	}

  /**
   * LoadCallback
   *
   */
	public interface LoadCallback {
    /**
     * 処理開始時
     */
  	void onStart();
  	/**
  	 * 処理終了時
  	 */
  	void onComplete();
	}
}
