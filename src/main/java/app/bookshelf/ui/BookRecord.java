package app.bookshelf.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import app.books.api.BookConfig;
import app.db.BookshelfStore2;
import app.dialog.WaitDialog;
import app.license.EpubContent;
import app.net.EpubException;
import app.sync.ProgressTask;
import app.valvizo.ReflectFile;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;

import jp.galnorex.kreader.android.epub.support.BookFormat;
import jp.galnorex.kreader.android.epub.support.BookOpenViewerState;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.PageViewActivity;

/**
 * A purchased book on the shelf. The shelf queries build one from a row's _uuid wherever the row
 * comes from the purchased tables (books_server/books_local); a row from the sample tables becomes
 * a plain BookEntry instead, so instanceof BookRecord tells an owned book from a sample. On top of
 * BookEntry it keeps the columns that only purchased books have: the file type it was downloaded
 * as (normal or high-speed) and the high-speed versions.
 */
public class BookRecord extends BookEntry {

	private BookFormat viewMode = BookFormat.NORMAL;
	private int versionCode;
	private Integer minVersion;
	private Integer subLevel;
	private int spreadCount;
	private int updateCount;
	private boolean deleted;
	private String lastErrorCode;
	private boolean readOnly;

	public BookRecord(final String key) {
		super(key);
	}

	public BookFormat getViewMode() {
		return viewMode;
	}

	public void setViewMode(BookFormat viewMode) {
		this.viewMode = viewMode;
	}

	/**
	 * The books_local _file_type code; an unknown code leaves the mode as it was.
	 */
	public void setViewModeCode(int code) {
		BookFormat format = BookFormat.fromCode(code);
		if (format != null) {
			this.viewMode = format;
		}
	}

	/**
	 * Whether the viewer may open this book from the given screen now; see BookOpenViewerState.
	 */
	public boolean isReadyToOpen(Activity activity) {
		return BookOpenViewerState.getInstance().isReadyToOpen(activity, this);
	}

	/**
	 * A downloaded book has the name of its local file (books_local._local_filename).
	 */
	public boolean hasFolderName() {
		return !EpubTextUtils.isNullOrEmpty(getCoverUrl());
	}

	public boolean isHispeedMode() {
		return BookFormat.HISPEED == viewMode;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	/**
	 * The high-speed file's downloaded version (_bvDownloadedVersion), null when none is.
	 */
	public Integer getMinVersion() {
		return minVersion;
	}

	public void setMinVersion(Integer minVersion) {
		this.minVersion = minVersion;
	}

	/**
	 * The high-speed file's latest version on the server (_bvLatestVersion).
	 */
	public Integer getSubLevel() {
		return subLevel;
	}

	public void setSubLevel(Integer subLevel) {
		this.subLevel = subLevel;
	}

	public int getSpreadCount() {
		return spreadCount;
	}

	public void setSpreadCount(int spreadCount) {
		this.spreadCount = spreadCount;
	}

	public int getUpdateCount() {
		return updateCount;
	}

	public void setUpdateCount(int updateCount) {
		this.updateCount = updateCount;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * A flag that the shelf sets on the records it shows and reads back when it draws them.
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setLastErrorCode(String lastErrorCode) {
		this.lastErrorCode = lastErrorCode;
	}

	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * A purchased book is no sample (a sample's row becomes a plain BookEntry).
	 */
	@Override
	public boolean isSample() {
		return false;
	}

	/**
	 * A purchased book comes from the store.
	 */
	@Override
	public boolean isBookstoreBook() {
		return true;
	}

	/**
	 * The server holds a newer high-speed version than the one downloaded.
	 */
	public boolean isVersionUpBook() {
		return subLevel != null && (minVersion == null || subLevel > minVersion);
	}

	/**
	 * The shelf's check mark (a tap in edit mode, Select all) is the flag that the shelf draws checked.
	 */
	@Override
	public void setChecked(boolean checked) {
		this.readOnly = checked;
	}

	/**
	 * The shelf's selection mode takes the records checked.
	 */
	public boolean isSelectable() {
		return readOnly;
	}

	/**
	 * The book's file is where getLoader() finds it, so it opens without a file check.
	 */
	public boolean isReadable(Activity activity) {
		return hasFolderName() && isAvailable(activity);
	}

	/**
	 * The title and the subtitle, as the media browser lists them.
	 */
	public String[] getTitleParts() {
		return new String[] { getTitle(), getSubtitle() };
	}

	public String getCoverUri() {
		final String path = getCoverPath();
		return path == null ? "" : path;
	}

	public int getProgress() {
		return getFontSize();
	}

	public long getUpdateTime() {
		return getModifiedTime();
	}

	/**
	 * Checks in the background that the content is there (ContentCheckCallback), then the expiry,
	 * then opens the file that BookFileOpenTask finds.
	 */
	@Override
	public void startSync(final BookshelfStore2 store, final Activity activity, final boolean force) throws EpubException {
		new ProgressTask(activity, this, new ContentCheckCallback(this, activity, this, store, force)).executeOnThreadPool(new Void[0]);
	}

	/**
	 * Records the book that a download has just stored: its folder and title, then the row.
	 */
	public void openPreviousBook(final Context context, final BookshelfStore2 store, final ReflectFile bookDir, final FontStorageType storageType,
			final EpubContent content, final BookConfig config) {
		setFormat(bookDir.getName());
		if (content != null && content.getTitle() != null) {
			setTitle2(content.getTitle());
		}
		store.updateBook(this, context);
	}

	/**
	 * Opens the viewer on the file that BookFileOpenTask found.
	 */
	void openBook(final Activity activity, final boolean flag, final ReflectFile file) {
		final Intent intent = new Intent(activity.getApplicationContext(), PageViewActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.setData(Uri.fromFile(file.toFile()));
		intent.putExtra(PageViewActivity.filePathKey, getVersion());
		intent.putExtra(PageViewActivity.bookInfoKey, this);
		intent.putExtra(PageViewActivity.sourceClassKey, activity.getClass());
		launchReader(activity, intent);
	}

	/**
	 * Starts the viewer; a screen that hosts the reader (ReaderHost) gives its place to it.
	 */
	void launchReader(final Activity activity, final Intent intent) {
		activity.startActivity(intent);
		if (activity instanceof ReaderHost) {
			activity.finish();
		}
	}

	/**
	 * A screen that hosts the reader and closes when the reader opens from it.
	 */
	public interface ReaderHost {
	}

	/**
	 * Copies a file under a wait dialog and tells whether the copy has the source's size.
	 */
	static class CopyTask extends AsyncTaskWrapper<Void, Void, Boolean> {

		interface CopyCallback {
			void onFailure(WaitDialog waitDialog);

			void onSuccess(WaitDialog waitDialog);
		}

		private final Activity activity;
		private final ReflectFile output;
		private final ReflectFile input;
		private final CopyCallback callback;
		private WaitDialog waitDialog;

		CopyTask(final Activity activity, final ReflectFile output, final ReflectFile input, final CopyCallback callback) {
			this.activity = activity;
			this.output = output;
			this.input = input;
			this.callback = callback;
		}

		void copyAndVerify() {
			executeOnThreadPool(new Void[0]);
		}

		@Override
		protected void onPreExecute() {
			waitDialog = new WaitDialog(activity);
			waitDialog.setCancelable(false);
			waitDialog.show();
		}

		@Override
		protected Boolean doInBackground(final Void... params) {
			try (FileChannel in = new FileInputStream(input.getPath()).getChannel();
					FileChannel out = new FileOutputStream(output.getPath()).getChannel()) {
				return in.transferTo(0, in.size(), out) == input.length();
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean copied) {
			if (copied) {
				callback.onSuccess(waitDialog);
			} else {
				callback.onFailure(waitDialog);
			}
		}
	}
}
