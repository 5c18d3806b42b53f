/*
 * Copies a queue of books to a storage destination one book at a time on a background thread, with
 * a progress dialog. The constructor checks the total free space, sets the save-location label and
 * takes the first book. doInBackground runs prepareBook, and onPostExecute passes its result to
 * handleResult. On success, handleResult deletes the source files and starts a new task for the
 * next book, reusing the same list and dialog. On failure, it removes the written files and ends
 * the run, so the books list is consumed as the chain proceeds.
 */
package app.book.storage;

import app.bookshelf.ui.BookInfoSource;
import app.valvizo.ReflectFile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.bookshelf.WebBrowserCustomStorageActivity;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.SdCardUtil;

public class BookDownloadTask extends AsyncTaskWrapper {
	/** 図書ファイルの実体 */
	private HashMap<String, ReflectFile> bookFiles;
	/** URIとローカルパスの対応 */
	private HashMap<String, String> pathMap;
	/** ダウンロード先の図書ファイルのパス */
	private String filePath;
	/** 書籍の配信から必要な情報を得たインターフェースの実体 */
	private BookListLoader params;
	/** コンテキスト */
	private final Context context;
	/** 配信対象の残り書籍 */
	private final List<BookInfoSource> books;
	/** 配信対象の現在の書籍 */
	private BookInfoSource currentBook;
	/** ダウンロード先の図書ファイルのクラス */
	private ReflectFile currentBookFile;
	/** ダイアログ */
	private ProgressDialog progressDialog;
	/** キャンセルが選択されたか否かを表す値 */
	private boolean cancelled;

	/** 保存先の表記  */
	private final String label;

	BookDownloadTask(BookListLoader params) {
		this.params = params;
		this.context = params.getActivity();
		this.books = params.getBooks();
		this.filePath = params.getStoragePath();

		// The label is appended to the dialog message. It is non-empty only when the custom
		// storage path stored under "filePath" in the app preferences is usable, or the caller is
		// the custom storage browser activity.
		boolean sdExistence = SdCardUtil.isCustomStorageUsable(context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("filePath", ""), context);
		if (sdExistence || params.getActivity() instanceof WebBrowserCustomStorageActivity) {
			label = context.getString(R.string.common_toastmsg_bookmessage_save_sdcard_msg);
		} else {
			label = "";
		}

		// Sums the current length of each book's source file, so two books of 10 and 20 bytes need
		// 30 bytes free. A non-empty filePath is checked as a concrete path; otherwise the storage
		// type is checked.
		long reqSize = 0;
		Iterator<BookInfoSource> iterator = books.iterator();
		while (iterator.hasNext()) {
			ReflectFile iteratorRef = iterator.next().getLoader(context);
			reqSize += iteratorRef.length();
		}
		if (!EpubTextUtils.isNullOrEmpty(filePath)) {
			if (!SdCardUtil.hasEnoughSpace(reqSize, filePath)) {
				// Too little space does not stop the task: it still runs, but handleResult then
				// takes the cleanup branch.
				this.cancelled = true;
			}
		} else {
			if (!SdCardUtil.hasSpaceOnStorage(reqSize, params.getStorageType(), context)) {
				this.cancelled = true;
			}
		}
		// Moves the first book into currentBook; with an empty list nothing is set.
		advanceBook(books);
	}

	/**
	 * Called only from handleResult to chain to the next book. It shares the books list and
	 * dialog, and the list must be non-empty because element 0 is taken and removed.
	 */
	private BookDownloadTask(BookListLoader params, Context context, List<BookInfoSource> books, ProgressDialog progressDialog) {
		this.params = params;
		this.context = context;
		this.books = books;
		this.progressDialog = progressDialog;
		this.filePath = params.getStoragePath();
		this.currentBook = books.get(0);
		this.currentBookFile = books.get(0).getLoader(context);

		boolean sdExistence = SdCardUtil.isCustomStorageUsable(context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("filePath", ""), context);
		if (sdExistence || params.getActivity() instanceof WebBrowserCustomStorageActivity) {
			label = context.getString(R.string.common_toastmsg_bookmessage_save_sdcard_msg);
		} else {
			label = "";
		}

		books.remove(0);
	}

	private void advanceBook(List<BookInfoSource> books) {
		if (books.isEmpty())
			return;
		this.currentBook = books.get(0);
		this.currentBookFile = books.get(0).getLoader(context);
		this.books.remove(0);
	}

	/**
	 * Space is checked again for each book, using its download size rather than the source length.
	 * Returns null on success and an exception on every failure; handleResult treats all failures
	 * alike.
	 */
	protected Exception prepareBook(final Void... args) {
		boolean spaceFlag;
		if (!EpubTextUtils.isNullOrEmpty(filePath)) {
			spaceFlag = SdCardUtil.hasEnoughSpace(currentBook.getDownloadSize(context), filePath);
		} else {
			spaceFlag = SdCardUtil.hasSpaceOnStorage(currentBook.getDownloadSize(context), params.getStorageType(), context.getApplicationContext());
		}
		if (!spaceFlag) {
			return new Exception();// 空き容量不足
		}

		this.bookFiles = new HashMap<>();
		this.pathMap = new HashMap<>();
		try {
			// Each path value becomes a file, created with no storage type, under the same key;
			// entries whose file cannot be created are skipped. If toMap throws, pathMap stays the
			// empty map set above.
			pathMap = currentBook.toMap(context);
			if (pathMap != null) {
				for (Map.Entry<String, String> entry : pathMap.entrySet()) {
					ReflectFile f = currentBook.createLoader(context, entry.getValue(), null);
					if (f == null) continue;
					bookFiles.put(entry.getKey(), f);
				}
			}

			// 保存先の種別の序数で処理を分ける
			switch (params.getStorageType().ordinal()) {
			case 3:
				boolean flag_1 = currentBook.parseRecord(bookFiles, currentBookFile, filePath, context);
				return flag_1 ? null : new Exception();
			case 1:
				boolean flag_2 = currentBook.restoreFromMap(bookFiles, context);
				return flag_2 ? null : new Exception();
			case 0:
				try {
					currentBook.fillFromMap(bookFiles, currentBookFile, context);
				} catch (IOException localIOException) {
					return new Exception();
				}
				return null;
			}
			return new Exception();
		} catch (final UnsupportedEncodingException e) {
			return new Exception();
		}
	}

	@Override
	protected Object doInBackground(Object[] args) {
		return prepareBook((Void[])args);
	}

	protected void handleResult(Exception e) {
		if (e == null && !cancelled) {
			// A successful copy removes its source. Under a "nondrm" parent, only the file or
			// directory itself is removed. Otherwise, the parent directory is also removed when
			// its path ends with the cover URL, along with every file in bookFiles.
			if (new ReflectFile(currentBookFile.getParent()).getName().equals("nondrm")) {
				if (currentBookFile.isFile()) {
					currentBookFile.delete();
				} else if (currentBookFile.isDirectory()) {
					FileUtil.deleteRecursively(currentBookFile);
				}
			} else {
				if (currentBookFile.isDirectory()) {
					FileUtil.deleteRecursively(currentBookFile);
				} else {
					currentBookFile.delete();
				}
				if (currentBookFile.getParent().endsWith(currentBook.getCoverUrl()))
					FileUtil.deleteRecursively(currentBookFile.getParentFile());

				if (bookFiles != null) {
					Iterator<Map.Entry<String, ReflectFile>> iterator = bookFiles.entrySet().iterator();
					while (iterator.hasNext()) {
						ReflectFile iteratorRef = iterator.next().getValue();
						iteratorRef.delete();
					}
				}
			}

			if (books.size() > 0) {
				// The new task's constructor removes the next book before this message is built,
				// so books.size() + 1 counts the book being copied plus those left; three books
				// show 3, then 2, then 1.
				new BookDownloadTask(params, context, books, progressDialog).executeOnThreadPool(new Void[0]);
				progressDialog.setMessage(String.format(context.getString(R.string.dialog_message_download),
						String.valueOf(books.size() + 1), label));
			} else {
				progressDialog.dismiss();
				params.getCallback().onComplete();
			}
			return;
		} else {
		    // A null pathMap means toMap returned null, so there are no written paths to look up.
		    if (pathMap == null) {
		        progressDialog.dismiss();
		        params.getCallback().onComplete();
		        return;
            }

			Iterator<Map.Entry<String, String>> iterator = pathMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				// Unlike prepareBook, these paths are resolved with the storage type.
				ReflectFile f = currentBook.createLoader(context, entry.getValue(), params.getStorageType());
				if (f == null)
					continue;
				FileUtil.deleteRecursively(f);
			}
			progressDialog.dismiss();
			params.getCallback().onComplete();
		}
	}

	@Override
	protected void onPostExecute(final Object result) {
		handleResult((Exception)result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Chained tasks receive the existing dialog and skip this setup, and isShowing keeps them
		// from showing it twice.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					cancelled = true;
				}
			});
			progressDialog.setMessage(String.format(context.getString(R.string.dialog_message_download),
					String.valueOf(books.size() + 1), label));
		}
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}
}
