/*
 * Represents a book kept as a local file or directory, implementing BookInfoSource with only a
 * little real state. parseRecord checks free space, then copies an incoming file, or moves an
 * incoming directory, into book storage. getLoader later finds that copy from the
 * nonDrmBookFilePath preference or from external storage. startViewer hands the resolved file and
 * the item itself to PageViewActivity, and updateFromServer deletes the copy and its cache entry.
 * syncWithServer runs a ServerTime task whose ViewerLaunchListener can end in startViewer, while
 * many other interface members throw RuntimeException or return fixed values.
 */
package app.book.storage;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.ReadingState;
import app.db.BookshelfStore2;
import app.valvizo.ReflectFile;
import app.license.EpubContent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.galnorex.kreader.android.epub.support.ContentsCache;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.SdCardUtil;
import jp.galnorex.kreader.android.epub.support.ServerTime;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.PageViewActivity;

import org.json.JSONObject;

import util001.framework.init.AppStrings;

/**
 * Serializable because startViewer puts the whole item into the viewer Intent as an extra, so
 * every field added here must be serializable as well; the current String, boolean and Date fields
 * are.
 */
public class BookItem implements BookInfoSource, Serializable{

	/**
	 * Last path segment of the stored copy; getLoader appends it to each candidate folder, so it
	 * must match the name the copy has on disk.
	 */
	private String fileName;
	/**
	 * Set by setExtra and returned by getVersion, which startViewer passes under
	 * PageViewActivity.filePathKey and updateFromServer uses as the ContentsCache key.
	 */
	private String extra;
	/**
	 * Written only through setAuthorKana and read back through getFilePath; getAuthorKana itself
	 * throws.
	 */
	private String bookKey;
	/**
	 * Written only through setRead; read by isHidden and isFixedLayout, and a true value lets
	 * ViewerLaunchListener open the viewer without the font check.
	 */
	private boolean flagged;

	/**
	 * Set through setOmfVersion: true for a package marked omf:version, false for a pre-paginated
	 * one. With flagged, isFixedLayout tells the viewer the layout.
	 */
	private boolean omfVersion;
	
	/**
	 * Written by setPublishDate and returned by getLastRead; stays null until setPublishDate is
	 * called.
	 */
	private Date lastModified;
	
	/**
	 * bookStorageに格納された書籍ファイルの末尾名を返します 
	 */
	public String getFileName(){
		return this.fileName;
	}

	/**
	 * 引数sourceFileに指定されたファイルをbookStorage配下にコピーしてください<br>
	 *  true  コピー成功<br>
	 *  false コピー失敗<br>
	 * @param sourceFile コピーするファイル
	 * @param bookStorage コピー先のディレクトリ
	 * @param context 必要に応じて使ってください。
	 */
	@Override
	public boolean parseRecord(HashMap headerList, ReflectFile sourceFile, String bookStorage, Context context){
		// The bytes needed are the file length or, for a directory, the recursive sum from
		// totalSize; files of 3 and 5 bytes plus a subfolder holding 2 bytes need 10. With too
		// little room nothing is written and false is returned.
		if(SdCardUtil.hasEnoughSpace(sourceFile.isDirectory() ? this.totalSize(sourceFile) : sourceFile.length(), bookStorage)==false) return false;
		if (!sourceFile.isDirectory()) {
			// Both branches add the same suffix, so files and directories land in the same storage
			// folder; only the local parameter changes.
			bookStorage+=AppStrings.BOOK_STORAGE_SUFFIX;
			String fname;
			// The check is case-sensitive: "book" becomes "book.epub", "book.epub" is kept, and
			// "BOOK.EPUB" becomes "BOOK.EPUB.epub".
			if (sourceFile.getName().endsWith(".epub")) {
				fname = sourceFile.getName();

			} else {
				fname = sourceFile.getName()+".epub";
			}
			ReflectFile targetFile = new ReflectFile(bookStorage,fname);
			// Creates the storage folder first so that the FileOutputStream opened in copyFile can
			// create the target file.
			targetFile.getParentFile().mkdirs();
			return this.copyFile(sourceFile,targetFile.getAbsolutePath());
		}
		// ディレクトリコピー
		bookStorage+=AppStrings.BOOK_STORAGE_SUFFIX;
		// A directory keeps its own name, and the target directory itself, not only its parent, is
		// created before FileUtil.copy fills it.
		String fname = sourceFile.getName();
		ReflectFile targetFile = new ReflectFile(bookStorage,fname);
		targetFile.mkdirs();
		// For a directory, copyFile deletes the source once the copy is complete, so directories
		// are moved while single files are copied and left in place.
		return this.copyFile(sourceFile,targetFile.getAbsolutePath());
	}

	/**
	 * Chooses its mode from source.isDirectory(): either a recursive FileUtil copy checked by
	 * total size, or a single channel transfer to the path target checked by byte count.
	 */
	private boolean copyFile(ReflectFile source, String target) {
		boolean sucsess=false;

		if (source.isDirectory()) {
			FileUtil.copy(source, new ReflectFile(target));
			// The copy counts as complete when the target's total size is at least the source's;
			// otherwise false is returned and the source is not deleted.
			if (this.totalSize(new ReflectFile(target)) < this.totalSize(source)) return false;
			FileUtil.deleteRecursively(source);
			// The directory branch reports success once the copied content is complete.
			return true;
		}

		FileChannel in = null;
		FileChannel out = null;

		try {
			in = new FileInputStream(source.getAbsolutePath()).getChannel();
			out = new FileOutputStream(target).getChannel();
			
			// Success is judged by comparing the byte count transferTo reports with the source
			// length; a transfer of fewer bytes makes the method return false.
			long size=source.length();
			long t= in.transferTo(0, in.size(), out);
			// ここで失敗
			if(size!=t){
				sucsess=false;
			}else{
				sucsess=true;			
			}

		} catch (IOException e) {
			// The failure is logged only when KReaderLog.enabled is set; the caller sees only the
			// false result.
			if ( KReaderLog.enabled ){
				KReaderLog.error("filecopy failed " + e);
			}
			sucsess=false;
		} finally {
			// Close errors are swallowed because the result is already decided by this point.
			try {
				if (in != null)  in.close();
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
		return sucsess;
	}	
	
	/**
	 * Package-private entry used by ViewerLaunchListener and its two font callbacks. The Intent
	 * carries the resolved book file as its data URI, getVersion under filePathKey, this item
	 * under bookInfoKey, and the calling activity's class under sourceClassKey.
	 */
	final void startViewer(Activity activity) {
		Intent intent = new Intent(activity.getApplicationContext(), PageViewActivity.class);
		// FLAG_ACTIVITY_REORDER_TO_FRONT brings a PageViewActivity already in the task to the
		// front instead of starting a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.setData(Uri.fromFile(this.getLoader(activity).toFile()));
		intent.putExtra(PageViewActivity.filePathKey, this.getVersion());
		intent.putExtra(PageViewActivity.bookInfoKey, this);
		intent.putExtra(PageViewActivity.sourceClassKey, activity.getClass());
		activity.startActivity(intent);
	}

	@Override
	public String getFilePath() {
		return this.bookKey;
	}

	/**
	 * Resolves where the stored copy should be and returns a ReflectFile even when nothing exists
	 * at the last candidate. With the preference set it tries the nondrm folder under basePath,
	 * then a fixed folder under basePath; otherwise it tries the nondrm folder under the app's
	 * external files path, then the same fixed folder name under the external storage root.
	 */
	@Override
	public ReflectFile getLoader(Context context) {
		
		if( this.isOnShelf(context) ){
			
			SharedPreferences prefs = context.getApplicationContext().getSharedPreferences( context.getPackageName(), Context.MODE_PRIVATE );
			String basePath = prefs.getString( "nonDrmBookFilePath", "" );
			
			String filePath;
			
			// A base ending in "files" is used as the files folder itself, so "/data/x/files" with
			// file "b.epub" gives "/data/x/files/nondrm/b.epub"; any other base gets the package
			// directory prefix, the package name and "/files" inserted first.
			if (basePath.endsWith("files")) {
				filePath = basePath+"/nondrm/"+this.getFileName();
			}else{
				filePath = basePath+AppStrings.PACKAGE_DIR_PREFIX+context.getPackageName()+"/files/nondrm/"+this.getFileName();
			}

			// Both a file and a directory are accepted, since parseRecord can store either.
			if( new ReflectFile(filePath).isFile() || new ReflectFile(filePath).isDirectory() ) {
				return new ReflectFile(filePath);
			}

			// This fallback is returned without checking that anything exists there.
			filePath = basePath+AppStrings.PATH_SEPARATOR+"jp.galnorex.kreader.android.epub.preview"+AppStrings.PATH_SEPARATOR+this.getFileName();
			return new ReflectFile(filePath);
		}
		
		String filePath = "";
		// Off the shelf, the same nondrm layout is looked up under the external files path that
		// FileUtil reports.
		filePath = FileUtil.getExternalFilesPath(context)+"/nondrm/"+this.getFileName();
		if( new ReflectFile(filePath).isFile() || new ReflectFile(filePath).isDirectory() ){
			return new ReflectFile(filePath);
		}
		filePath = Environment.getExternalStorageDirectory().getAbsolutePath()+AppStrings.PATH_SEPARATOR+"jp.galnorex.kreader.android.epub.preview"+AppStrings.PATH_SEPARATOR+this.getFileName();
		
		return new ReflectFile(filePath);
	}

	@Override
	public String getCoverPath() {
		// Unsupported for this item and throws a RuntimeException with no message; the other
		// members whose body is only such a throw behave the same, so callers must not reach them
		// for a BookItem.
		throw new RuntimeException();
	}

	@Override
	public void setCoverPath(String coverPath) {
		throw new RuntimeException();
	}

	@Override
	public String getAuthor() {
		// Returns an empty string rather than null.
		return "";
	}

	@Override
	public boolean isOnShelf(Context context) {
		// Only checks whether the nonDrmBookFilePath preference holds a non-empty string, not
		// whether any file exists there; getLoader picks its search paths from this result.
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences( context.getPackageName(), Context.MODE_PRIVATE );
		String basePath = prefs.getString( "nonDrmBookFilePath", "" );
		if( TextUtils.isEmpty(basePath) ){
			return false;
		}
		return true;
	}

	@Override
	public boolean isDownloaded() {
		return true;
	}

	@Override
	public String getPublisher() {
		throw new RuntimeException();
	}

	@Override
	public List getChapters() {
		// Returns null rather than an empty list, so callers must check for null before iterating.
		return null;
	}

	@Override
	public void setChapters(List chapters) {
		throw new RuntimeException();
	}

	@Override
	public String getCategory() {
		throw new RuntimeException();
	}

	@Override
	public void setCategory(String category) {
		throw new RuntimeException();
	}

	@Override
	public String getCopyright() {
		throw new RuntimeException();
	}

	@Override
	public Integer getRating() {
		throw new RuntimeException();
	}

	@Override
	public void setRating(Integer rating) {
		throw new RuntimeException();
	}

	@Override
	public String getIsbn() {
		// Returns the current local time as an RFC 3339 string that includes the time of day, so
		// the value depends on when it is called.
		Time t = new Time();
		t.setToNow();
		return t.format3339(false);
	}

	@Override
	public String getSeriesId() {
		throw new RuntimeException();
	}

	@Override
	public Double getPrice() {
		throw new RuntimeException();
	}

	@Override
	public void setPrice(Double price) {
		throw new RuntimeException();
	}

	@Override
	public String getFormat() {
		throw new RuntimeException();
	}

	@Override
	public void setFormat(String format) {
		throw new RuntimeException();
	}

	@Override
	public Date getCreatedDate() {
		throw new RuntimeException();
	}

	@Override
	public void setPublisher(String publisher) {
		throw new RuntimeException();
	}

	@Override
	public void setPublishDate(Date publishDate) {
		// Stores into lastModified, which getLastRead returns.
		this.lastModified = publishDate;
	}

	@Override
	public Integer getRank() {
		throw new RuntimeException();
	}

	@Override
	public Date getPurchaseDate() {
		throw new RuntimeException();
	}

	@Override
	public void setPurchaseDate(Date purchaseDate) {
		throw new RuntimeException();
	}

	@Override
	public void setRank(Integer rank) {
		throw new RuntimeException();
	}

	@Override
	public Date getExpireDate() {
		throw new RuntimeException();
	}

	@Override
	public void setExpireDate(Date expireDate) {
		throw new RuntimeException();
	}

	@Override
	public String getServerName(Context context) {
		return null;
	}

	@Override
	public String getVersion() {
		// Returns the value stored by setExtra.
		return this.extra;
	}

	@Override
	public void setVersion(String version) {
		throw new RuntimeException();
	}

	@Override
	public Date getDeletedDate() {
		throw new RuntimeException();
	}

	@Override
	public boolean isNew() {
		return true;
	}

	@Override
	public int getStatus() {
		// Fixed at 0; setStatus ignores its argument, so the status never changes.
		return 0;
	}

	@Override
	public Date getDownloadDate() {
		throw new RuntimeException();
	}

	@Override
	public void setDownloadDate(Date downloadDate) {
		throw new RuntimeException();
	}

	@Override
	public void setNew(boolean c) {
		throw new RuntimeException();
	}

	@Override
	public void setStatus(int status) {
	}

	@Override
	public void setReadingProgress(int order) {
	}

	@Override
	public String getTag() {
		throw new RuntimeException();
	}

	@Override
	public String getSortKey() {
		throw new RuntimeException();
	}

	@Override
	public void setTag(String tag) {
		throw new RuntimeException();
	}

	@Override
	public String getSeries() {
		// A constant string, the same for every item.
		return "book_";
	}

	@Override
	public void setSeries(String series) {
		throw new RuntimeException();
	}

	@Override
	public String getKeyword() {
		throw new RuntimeException();
	}

	@Override
	public void setKeyword(String keyword) {
		throw new RuntimeException();
	}

	@Override
	public String[] getTags() {
		throw new RuntimeException();
	}

	@Override
	public void setTags(String[] tags) {
		throw new RuntimeException();
	}

	@Override
	public boolean validateMap(HashMap bookRecord, Context context) {
		throw new RuntimeException();
	}

	@Override
	public int getReadingMinutes(Context context, Time closedTimestamp) {
		throw new RuntimeException();
	}

	@Override
	public String getCoverUrl() {
		throw new RuntimeException();
	}

	@Override
	public boolean isPurchased() {
		throw new RuntimeException();
	}

	@Override
	public void setPurchased(boolean purchased) {
		throw new RuntimeException();
	}

	@Override
	public boolean isSample() {
		throw new RuntimeException();
	}

	@Override
	public void setSample(boolean isSample) {
	}

	@Override
	public boolean isHidden() {
		// Returns the flag stored by setRead; there is no separate hidden field, and setHidden
		// throws.
		return this.flagged;
	}

	@Override
	public void setHidden(boolean hidden) {
		throw new RuntimeException();
	}

	@Override
	public boolean isBookmarked() {
		return false;
	}

	@Override
	public boolean isPinned() {
		throw new RuntimeException();
	}

	@Override
	public void setFavorite(boolean fav) {
	}

	@Override
	public Integer getPriority() {
		throw new RuntimeException();
	}

	@Override
	public void setSeriesNumber(Integer priority) {
		throw new RuntimeException();
	}

	/**
	 * Deletes the copy found by getLoader, recursively when it is a directory, then removes the
	 * ContentsCache entry keyed by getVersion.
	 */
	@Override
	public void updateFromServer(Context context, BookshelfStore2 store) {
		ReflectFile bookFile = this.getLoader(context);
		if (bookFile.isDirectory()) {
			FileUtil.deleteRecursively(bookFile);
		} else {
			bookFile.delete();
		}
		ContentsCache.deleteCacheEntry( context, this.getVersion() );
	}

	@Override
	public void runSync(Context context, BookshelfStore2 store) {
		throw new RuntimeException();
	}

	@Override
	public boolean isRemovable(Context context) {
		throw new RuntimeException();
	}

	@Override
	public boolean isSynced(Context context) {
		throw new RuntimeException();
	}

	@Override
	public void updateProgress(long epoch, int percentage) {
		throw new RuntimeException();
	}

	@Override
	public Integer getPageNumber() {
		throw new RuntimeException();
	}

	@Override
	public void setPageNumber(Integer pageNumber) {
		throw new RuntimeException();
	}

	@Override
	public long getModifiedTime() {
		throw new RuntimeException();
	}

	@Override
	public void setTimestamp(Long timestamp) {
		throw new RuntimeException();
	}

	@Override
	public void startSync(BookshelfStore2 store, Activity context, boolean updateOnly) {
	}

	@Override
	public ReadingState getSyncState() {
		throw new RuntimeException();
	}

	@Override
	public void setSyncState(ReadingState syncState) {
		throw new RuntimeException();
	}

	@Override
	public String getExtension() {
		throw new RuntimeException();
	}

	public void setFileName( String value ){
		this.fileName = value;
	}
	
	public void setExtra( String value ){
		this.extra = value;
	}
	
	@Override
	public void setAuthorKana( String value ){
		// Despite the setter's name, the value goes to bookKey and comes back through getFilePath.
		this.bookKey = value;
	}
	
	@Override
	public void setUrl( String value ){
	}
	
	@Override
	public void setTitle2( String value ){
		throw new RuntimeException();
	}

	@Override
	public boolean isAvailable( Context context ) {
		return false;
	}

	@Override
	public long getFileSize() {
		throw new RuntimeException();
	}

	@Override
	public long getTimestamp() {
		throw new RuntimeException();
	}

	@Override
	public long getId() {
		throw new RuntimeException();
	}

	@Override
	public String getTitle() {
		throw new RuntimeException();
	}

	@Override
	public boolean isDownloadComplete() {
		return false;
	}

	@Override
	public boolean isLoaded() {
		return false;
	}

	@Override
	public void setChapterCount(Integer count) {
		throw new RuntimeException();
	}

	@Override
	public Integer getChapterCount() {
		throw new RuntimeException();
	}

	@Override
	public void openReader(Activity context) {
		throw new RuntimeException();
	}

	@Override
	public String getLocalPath(Context context) {
		// Delegates to getTitle, which throws, so this call ends in that RuntimeException.
		return this.getTitle();
	}

	@Override
	public Date getLastRead() {
		return this.lastModified;
	}

	@Override
	public void setLastRead(Date date) {
		throw new RuntimeException();
	}

	@Override
	public Integer getPageTotal() {
		throw new RuntimeException();
	}

	@Override
	public void setPageTotal(Integer pageTotal) {
		throw new RuntimeException();
	}

	@Override
	public boolean isRead() {
		throw new RuntimeException();
	}

	@Override
	public void setRead(boolean read) {
		// Stores into flagged, which isHidden returns and isFixedLayout combines with omfVersion;
		// isRead itself throws.
		this.flagged = read;
	}

	public void setOmfVersion(boolean omfVersion) {
		this.omfVersion = omfVersion;
	}

	@Override
	public boolean isFixedLayout() {
		// setRead(true) with setOmfVersion(false) gives true; setRead(true) with
		// setOmfVersion(true) gives false, and setRead(false) gives false with either.
		return this.flagged && !this.omfVersion;
	}

	@Override
	public Integer getLastPage() {
		throw new RuntimeException();
	}

	@Override
	public void setLastPage(Integer lastPage) {
		throw new RuntimeException();
	}

	@Override
	public String getStoreId() {
		throw new RuntimeException();
	}

	@Override
	public void setStoreId(String storeId) {
		throw new RuntimeException();
	}

	@Override
	public String getLanguage() {
		throw new RuntimeException();
	}

	@Override
	public void setLanguage(String language) {
		throw new RuntimeException();
	}

	@Override
	public Integer getVolume() {
		throw new RuntimeException();
	}

	@Override
	public void setVolumeNumber(Integer volume) {
		throw new RuntimeException();
	}

	@Override
	public Integer getDefaultId() {
		throw new RuntimeException();
	}

	@Override
	public boolean isExpired() {
		return false;
	}

	@Override
	public long getDownloadSize(Context context) {
		ReflectFile rf = this.getLoader(context);
		
		// A directory copy is measured by the recursive totalSize, a single file by its own
		// length.
		if ( rf.isDirectory() ) {
			return this.totalSize(rf);
		}
		
		return this.getLoader(context).length();
	}

	@Override
	public ReflectFile createLoader(Context context, String root, FontStorageType fontSource) {
		return null;
	}

	@Override
	public List getAuthors() {
		return null;
	}

	@Override
	public void syncWithServer( BookshelfStore2 store, Activity context ){
		// Starts the ServerTime task with a ViewerLaunchListener for this item and activity; both
		// the ready and the failed result can lead to startViewer. The empty Void array passes no
		// arguments to start.
		final ServerTime task = new ServerTime( this, context, new ViewerLaunchListener( this, context ) );
		task.start( new Void[0] );
	}

	@Override
	public String getGenre() {
		throw new RuntimeException();
	}

	@Override
	public void setGenre(String genre) {
		throw new RuntimeException();
	}

	@Override
	public boolean isSelected() {
		throw new RuntimeException();
	}

	@Override
	public void setId(long id) {
		throw new RuntimeException();
	}

	@Override
	public boolean restoreFromMap(HashMap bookRecord, Context context) {
		throw new RuntimeException();
	}

	@Override
	public HashMap toMap(Context context) {
		return null;
	}

	@Override
	public void fillFromMap(HashMap rs, ReflectFile rootFolder, Context context) {
		throw new RuntimeException();
	}

	@Override
	public void fetchDetails(Uri uri, JSONObject data, Activity context, EpubContent epubContent) {
		throw new RuntimeException();
	}

	@Override
	public String getDescription() {
		throw new RuntimeException();
	}

	@Override
	public void setDescription(String description) {
		throw new RuntimeException();
	}

	@Override
	public void setSize(long size) {
		throw new RuntimeException();
	}

	@Override
	public void setFileSize(long size) {
	}

	@Override
	public void setDownloadSize(long size) {
		throw new RuntimeException();
	}

	@Override
	public void setOrderIndex(Integer orderIndex) {
		throw new RuntimeException();
	}

	@Override
	public void setFilePath(String filePath) {
		throw new RuntimeException();
	}

	@Override
	public String getStatusText() {
		throw new RuntimeException();
	}

	/**
	 * Sums file lengths below dir recursively, treating every entry that is not a file as a folder
	 * to descend into; a.txt of 100 bytes plus sub/b.txt of 50 bytes gives 150, and an empty
	 * directory gives 0.
	 */
	private long totalSize( ReflectFile dir ) {
		long totalSize = 0;

		for ( ReflectFile f : dir.listFiles() ) {
			if ( f.isFile() ) {
				totalSize += f.length();
			} else {
				totalSize += this.totalSize( f );
			}
		}

		return totalSize;
	}

	@Override
	public String getUrl() {
		throw new RuntimeException();
	}

	@Override
	public String getThumbnailUrl() {
		throw new RuntimeException();
	}

	@Override
	public void setThumbnailUrl(String thumbnailUrl) {
		throw new RuntimeException();
	}

	@Override
	public int getFontSize() {
		// Returns -1 as a fixed value for this item.
		return -1;
	}

	@Override
	public FontStorageType getEpubSource( Context context ) {
		return null;
	}

	@Override
	public String getSubtitle() {
		throw new RuntimeException();
	}

	@Override
	public boolean isCompleted() {
		return false;
	}

	@Override
	public void setSeriesId(String seriesId) {
		throw new RuntimeException();
	}

	@Override
	public String getSummary() {
		throw new RuntimeException();
	}

	@Override
	public void setSummary(String summary) {
		throw new RuntimeException();
	}

	@Override
	public Integer getRevision() {
		throw new RuntimeException();
	}

	@Override
	public void setVolumeCount(Integer volumeCount) {
		throw new RuntimeException();
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	@Override
	public void setIsbn(String isbn) {
		throw new RuntimeException();
	}

	@Override
	public void setAuthorName(String author) {
		throw new RuntimeException();
	}

	@Override
	public String getAuthorKana() {
		throw new RuntimeException();
	}
}
