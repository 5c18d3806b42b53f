/*
 * Implements BookInfoSource as an entry that remembers only a title and a timestamp: setTitle2 and
 * setTimestamp write the two fields, and getTitle and getTimestamp read them back. Every other
 * setter ignores its argument, and every action method, such as startSync or openReader, has an
 * empty body. Every other getter returns a fixed value, for example null, false, 0, an empty tag
 * array, "-2" from getVersion or -2 from getDefaultId. BookInfoSource's default methods are built
 * on these getters, so they also give fixed answers here: getUuid returns "-2" and getShelfId
 * returns BookshelfStore2.MINUS_ONE.
 */
package app.bookshelf.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.format.Time;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.db.BookshelfStore2;
import app.valvizo.ReflectFile;
import app.license.EpubContent;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfPlacement;
import jp.galnorex.kreader.android.epub.support.FontStorageType;

import org.json.JSONObject;

/**
 * Placeholder book entry: only the title and timestamp are stored, the other accessors return defaults.
 */
public class BookInfo implements Serializable, BookInfoSource {
    /**
     * Written only by setTimestamp and 0 until then. It is not transient, so it is serialized with
     * the object.
     */
    private long timestamp;
    /**
     * Null until setTitle2 runs. getTitle returns it unchanged, and so do the interface's
     * getDisplayTitle and getShareTitle.
     */
    private String title;

    public BookInfo() {
        // setDefaultId has an empty body, so this call stores nothing and both fields keep their
        // defaults. The -2 that callers get from getDefaultId is that method's own literal, not
        // this argument.
        setDefaultId("-2");
    }

    @Override
    public FontStorageType getEpubSource(Context context) {
        // With a null source, the interface's getLocalStatus also returns null for this entry, and
        // its isInInternalStorage and isInCustomStorage compare null against a constant.
        return null;
    }

    @Override
    public Integer getPageNumber() {
        return null;
    }

    @Override
    public String getCoverPath() {
        return null;
    }

    @Override
    public Integer getLastPage() {
        return null;
    }

    @Override
    public int getFontSize() {
        // The interface's getReadProgress forwards here, so it also reports 0.
        return 0;
    }

    @Override
    public boolean isDownloaded() {
        return false;
    }

    @Override
    public void setRead(boolean read) {
    }

    @Override
    public void setCoverPath(String coverPath) {
    }

    @Override
    public boolean isRead() {
        return false;
    }

    @Override
    public void setLastPage(Integer lastPage) {
    }

    @Override
    public String getAuthor() {
        return null;
    }

    @Override
    public void setPublishDate(Date date) {
    }

    @Override
    public String getPublisher() {
        return null;
    }

    @Override
    public List getChapters() {
        // A null list makes the interface's getShelfCount return 0 and its getShelfId return
        // BookshelfStore2.MINUS_ONE without reading any element.
        return null;
    }

    @Override
    public boolean restoreFromMap(HashMap map, Context context) {
        // Reports failure without reading the map or the context.
        return false;
    }

    @Override
    public void setFavorite(boolean favorite) {
    }

    @Override
    public boolean isOnShelf(Context context) {
        return false;
    }

    @Override
    public ReadingState getSyncState() {
        return null;
    }

    @Override
    public void setFileSize(long fileSize) {
    }

    @Override
    public Date getPurchaseDate() {
        return null;
    }

    /**
     * The interface lets this method throw IOException. This body reads nothing and throws
     * nothing.
     */
    @Override
    public void fillFromMap(HashMap map, ReflectFile file, Context context) {

    }

    @Override
    public boolean parseRecord(HashMap map, ReflectFile file, String value, Context context) {
        return false;
    }

    @Override
    public String getIsbn() {
        return null;
    }

    @Override
    public String getFilePath() {
        return null;
    }

    @Override
    public String getSeries() {
        return null;
    }

    @Override
    public String getGenre() {
        return null;
    }

    @Override
    public void setFilePath(String filePath) {
    }

    @Override
    public void setPurchaseDate(Date date) {
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public ReflectFile getLoader(Context context) {
        return null;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public Integer getRating() {
        return null;
    }

    @Override
    public void setDescription(String description) {
    }

    @Override
    public String getLanguage() {
        return null;
    }

    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public void setRating(Integer rating) {
    }

    @Override
    public String getThumbnailUrl() {
        return null;
    }

    @Override
    public void setUrl(String url) {
    }

    public void setDefaultId(String id) {
    }

    @Override
    public boolean isRemovable(Context context) {
        return false;
    }

    @Override
    public void setVolumeNumber(Integer volumeNumber) {
    }

    @Override
    public void setTitle2(String title) {
        // Stores the reference as given, null included. No trimming or copying happens.
        this.title = title;
    }

    @Override
    public Date getLastRead() {
        return null;
    }

    @Override
    public Integer getVolume() {
        // The interface's getBuyMember forwards here, so it also returns null.
        return null;
    }

    /**
     * The interface lets this method throw EpubException, but the empty body throws nothing.
     * Callers that catch it will never see it from this class.
     */
    @Override
    public void startSync(BookshelfStore2 store, Activity activity, boolean flag) {

    }

    @Override
    public void setSyncState(ReadingState state) {

    }

    @Override
    public void runSync(Context context, BookshelfStore2 store) {

    }

    @Override
    public void setSeriesNumber(Integer seriesNumber) {
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public void openReader(Activity activity) {

    }

    @Override
    public String getServerName(Context context) {
        return null;
    }

    @Override
    public boolean isSample() {
        // Not a sample, so the interface's requiresLicenseCheck and isFull both return true for
        // this entry.
        return false;
    }

    @Override
    public void setOrderIndex(Integer orderIndex) {
    }

    @Override
    public void setLastRead(Date date) {
    }

    @Override
    public long getDownloadSize(Context context) {
        return 0;
    }

    @Override
    public void syncWithServer(BookshelfStore2 store, Activity activity) {

    }

    @Override
    public String getKeyword() {
        return null;
    }

    @Override
    public String getCategory() {
        return null;
    }

    @Override
    public void setDownloadSize(long downloadSize) {
    }

    @Override
    public void setSample(boolean sample) {
    }

    @Override
    public Date getExpireDate() {
        return null;
    }

    @Override
    public void setKeyword(String keyword) {
    }

    @Override
    public boolean isExpired() {
        // The interface's hasExpiration and isOutOfCoursePeriod forward here, so both are false.
        return false;
    }

    @Override
    public void setCategory(String category) {
    }

    @Override
    public void updateFromServer(Context context, BookshelfStore2 store) {

    }

    @Override
    public void setTimestamp(Long timestamp) {
        // Unboxes with longValue, so a null argument throws NullPointerException and the old value
        // stays. For example, setTimestamp(1500L) makes getTimestamp() return 1500.
        this.timestamp = timestamp.longValue();
    }

    @Override
    public String getCopyright() {
        return null;
    }

    @Override
    public void setPrice(Double price) {
    }

    @Override
    public boolean isNew() {
        return false;
    }

    @Override
    public void setSize(long size) {
    }

    @Override
    public boolean isPurchased() {
        // The interface's isUnpurchased and isPurchasable therefore return true, and
        // hasPurchaseStatus returns false.
        return false;
    }

    @Override
    public Date getCreatedDate() {
        return null;
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public void setChapters(List chapters) {
    }

    @Override
    public void setFormat(String format) {
    }

    @Override
    public void setChapterCount(Integer chapterCount) {
    }

    @Override
    public boolean isBookmarked() {
        return false;
    }

    @Override
    public void setId(long id) {
    }

    @Override
    public boolean isHidden() {
        // isExcluded forwards here, so nothing is excluded. The interface's setChecked writes
        // through setHidden, which stores nothing, so checking this entry changes no answer.
        return false;
    }

    @Override
    public void setExpireDate(Date date) {
    }

    @Override
    public Integer getPriority() {
        return null;
    }

    @Override
    public String getVersion() {
        // The same literal for every instance. getUuid, getBookKey, getBookCode and getItemKey all
        // return it, so every entry of this class has one shared key.
        return "-2";
    }

    @Override
    public void setVersion(String version) {
    }

    @Override
    public void fetchDetails(Uri uri, JSONObject json, Activity activity, EpubContent content) {

    }

    @Override
    public void setSeries(String series) {
    }

    @Override
    public void setGenre(String genre) {
    }

    @Override
    public long getId() {
        // The interface's getBookId forwards here and also returns 0.
        return 0;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public boolean isAvailable(Context context) {
        // The interface's hasLocalCopy and isFileAvailable forward here, so both are false.
        return false;
    }

    @Override
    public int getReadingMinutes(Context context, Time time) {
        return 0;
    }

    @Override
    public Double getPrice() {
        // Returns the shared ShelfPlacement constant for every instance, because setPrice keeps
        // nothing.
        return ShelfPlacement.UNSET_ROW;
    }

    @Override
    public void setLanguage(String language) {
    }

    @Override
    public void setReadingProgress(int progress) {
    }

    @Override
    public String getStatusText() {
        return null;
    }

    @Override
    public String getSortKey() {
        return null;
    }

    @Override
    public void setDownloadDate(Date date) {
    }

    @Override
    public void setNew(boolean value) {
    }

    @Override
    public boolean isDownloadComplete() {
        // Because the download is never complete, the interface's isDownloadable and isStreamable
        // both return true.
        return false;
    }

    @Override
    public String getStoreId() {
        return null;
    }

    @Override
    public void setStoreId(String storeId) {
    }

    @Override
    public Date getDownloadDate() {
        return null;
    }

    @Override
    public HashMap toMap(Context context) {
        return null;
    }

    @Override
    public long getModifiedTime() {
        return 0;
    }

    @Override
    public void setPurchased(boolean purchased) {
    }

    @Override
    public void updateProgress(long value, int index) {

    }

    @Override
    public String getLocalPath(Context context) {
        return null;
    }

    @Override
    public void setPublisher(String publisher) {
    }

    @Override
    public String getAuthorKana() {
        return null;
    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    @Override
    public Integer getChapterCount() {
        return null;
    }

    @Override
    public String getSeriesId() {
        return null;
    }

    @Override
    public boolean validateMap(HashMap map, Context context) {
        return false;
    }

    @Override
    public void setPageNumber(Integer pageNumber) {
    }

    @Override
    public Integer getRank() {
        return null;
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public List getAuthors() {
        return null;
    }

    @Override
    public String getCoverUrl() {
        return null;
    }

    @Override
    public int getStatus() {
        // The interface's getStatusCode forwards here, so it is also 0.
        return 0;
    }

    @Override
    public Integer getRevision() {
        // A null revision makes the interface's getPosition return 0. setPosition goes to
        // setChapterCount, which stores nothing here.
        return null;
    }

    @Override
    public ReflectFile createLoader(Context context, String path, FontStorageType storageType) {
        return null;
    }

    @Override
    public String getTag() {
        return null;
    }

    @Override
    public String getSummary() {
        return null;
    }

    @Override
    public boolean isSynced(Context context) {
        return false;
    }

    @Override
    public void setTag(String tag) {
    }

    @Override
    public void setHidden(boolean hidden) {
    }

    @Override
    public long getFileSize() {
        return 0;
    }

    @Override
    public void setSummary(String summary) {
    }

    @Override
    public void setTags(String[] tags) {

    }

    @Override
    public Integer getDefaultId() {
        // The literal is autoboxed to an Integer on each call, whatever was passed to
        // setDefaultId.
        return -2;
    }

    @Override
    public void setThumbnailUrl(String thumbnailUrl) {
    }

    @Override
    public void setRank(Integer rank) {
    }

    @Override
    public boolean isPinned() {
        return false;
    }

    @Override
    public void setStatus(int status) {
    }

    @Override
    public void setIsbn(String isbn) {
    }

    @Override
    public void setAuthorName(String authorName) {
    }

    @Override
    public void setAuthorKana(String authorKana) {
    }

    @Override
    public Integer getPageTotal() {
        // The interface's getBuyStore forwards here and returns null.
        return null;
    }

    @Override
    public Date getDeletedDate() {
        // With no deleted date, isDeleted, hasDeletedDate and hasExpiryDate in the interface are
        // all false.
        return null;
    }

    @Override
    public String[] getTags() {
        // Returns a new empty array on each call rather than null. Callers can loop over it
        // without a null check, and changes they make to it are not kept.
        return new String[0];
    }

    @Override
    public long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public void setPageTotal(Integer pageTotal) {
    }

    @Override
    public void setSeriesId(String seriesId) {
    }

    @Override
    public void setVolumeCount(Integer volumeCount) {
    }

    @Override
    public String getExtension() {
        return null;
    }
}
