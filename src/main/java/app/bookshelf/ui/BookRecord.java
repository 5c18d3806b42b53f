package app.bookshelf.ui;

import android.app.Activity;

import jp.galnorex.kreader.android.epub.support.BookFormat;
import jp.galnorex.kreader.android.epub.support.BookOpenViewerState;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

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
}
