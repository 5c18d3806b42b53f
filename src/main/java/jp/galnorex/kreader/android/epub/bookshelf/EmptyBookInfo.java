/*
 * Stands in as a BookInfoSource that carries no book data of its own, only a reference to a
 * BookshelfItem whose item list it can hand back. Every interface getter returns a fixed empty
 * value: null for objects, false for flags, 0 for primitive numbers and an empty array for tags.
 * Every setter, sync, load and open method has an empty body. As a result the object can be passed
 * wherever a BookInfoSource is expected without storing or fetching anything. The wrapped
 * BookshelfItem is the only state; getBookSource and getBookList read it, and nothing here changes
 * it.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.ReadingState;
import app.db.BookshelfStore2;
import app.valvizo.ReflectFile;
import app.license.EpubContent;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.format.Time;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.galnorex.kreader.android.epub.support.FontStorageType;

import org.json.JSONObject;

public class EmptyBookInfo implements Serializable, BookInfoSource {

    /**
     * Not transient, so serializing this object also writes the BookshelfItem, which must itself
     * be serializable for that to succeed.
     */
    private BookshelfItem bookList;

    /**
     * Keeps the given shelf item as passed; a null argument is accepted here but makes getBookList
     * throw a NullPointerException when it is called.
     */
    public EmptyBookInfo(BookshelfItem bookList) {
        this.bookList = bookList;
    }

    /**
     * Package-private accessor that returns the same BookshelfItem reference given to the
     * constructor.
     */
    BookshelfItem getBookSource() {
        return this.bookList;
    }

    /**
     * Asks the wrapped item on each call and returns its result directly; no list is kept in this
     * object.
     */
    public List getBookList() {
        return this.bookList.getItems();
    }

    /**
     * Returns null, so callers that search on or display the keyword must treat the value as
     * absent.
     */
    @Override
    public String getKeyword() {
        return null;
    }

    /**
     * Setters like this one have empty bodies, so a value written here is dropped and the matching
     * getter keeps returning its fixed default.
     */
    @Override
    public void setKeyword(String keyword) {

    }

    @Override
    public String getServerName(Context context) {
        return null;
    }

    @Override
    public void setDescription(String description) {

    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public void setSample(boolean flag) {

    }

    @Override
    public boolean isSample() {
        return false;
    }

    @Override
    public boolean isPurchased() {
        return false;
    }

    @Override
    public void setPurchased(boolean flag) {

    }

    @Override
    public String getSeriesId() {
        return null;
    }

    @Override
    public String getSeries() {
        return null;
    }

    /**
     * Unlike the other object getters, this returns a new zero-length array instead of null, so a
     * caller can loop over the tags without a null check; each call allocates a fresh array.
     */
    @Override
    public String[] getTags() {
        return new String[0];
    }

    @Override
    public void setSeries(String value) {

    }

    @Override
    public void setSeriesId(String value) {

    }

    @Override
    public void setTags(String[] value) {

    }

    @Override
    public void setAuthorKana(String value) {

    }

    @Override
    public String getAuthorKana() {
        return null;
    }

    @Override
    public void setAuthorName(String value) {

    }

    @Override
    public String getAuthor() {
        return null;
    }


    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getCopyright() {
        return null;
    }

    @Override
    public String getPublisher() {
        return null;
    }

    @Override
    public void setPublisher(String publisher) {

    }

    @Override
    public String getStoreId() {
        return null;
    }

    @Override
    public void setStoreId(String storeId) {

    }

    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public void setUrl(String url) {

    }

    /**
     * Status is a primitive int, so the empty value is 0 rather than null, and callers comparing
     * against status codes see 0.
     */
    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public void setStatus(int value) {

    }

    @Override
    public void setSize(long size) {

    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public void setFormat(String format) {

    }

    /**
     * Getters with wrapper types such as Integer or Double return null here, not 0, so unboxing
     * the result into a primitive throws a NullPointerException.
     */
    @Override
    public Integer getRevision() {
        return null;
    }

    public void setRevision(Integer revision) {

    }

    @Override
    public Integer getPageTotal() {
        return null;
    }

    @Override
    public void setPageTotal(Integer pageTotal) {

    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public void setVersion(String version) {

    }

    @Override
    public Date getExpireDate() {
        return null;
    }

    @Override
    public void setExpireDate(Date expireDate) {

    }

    /**
     * File size reports 0L, the primitive default, so totals that add it are unchanged.
     */
    @Override
    public long getFileSize() {
        return 0L;
    }

    @Override
    public void setFileSize(long fileSize) {

    }

    @Override
    public Integer getVolume() {
        return null;
    }

    @Override
    public void setVolumeCount(Integer volumeCount) {

    }

    @Override
    public String getLanguage() {
        return null;
    }

    @Override
    public void setLanguage(String language) {

    }

    @Override
    public boolean isNew() {
        return false;
    }

    @Override
    public void setNew(boolean nevv) {

    }

    @Override
    public Date getLastRead() {
        return null;
    }

    @Override
    public void setLastRead(Date lastRead) {

    }

    @Override
    public Date getPurchaseDate() {
        return null;
    }

    @Override
    public void setPurchaseDate(Date purchaseDate) {

    }

    @Override
    public Date getDownloadDate() {
        return null;
    }

    @Override
    public void setDownloadDate(Date downloadDate) {

    }

    @Override
    public Date getDeletedDate() {
        return null;
    }

    public void setDeletedDate(Date deletedDate) {

    }

    @Override
    public Double getPrice() {
        return null;
    }

    @Override
    public void setPrice(Double price) {

    }

    @Override
    public String getIsbn() {
        return null;
    }

    @Override
    public void setIsbn(String isbn) {

    }

    @Override
    public String getCoverUrl() {
        return null;
    }

    @Override
    public String getThumbnailUrl() {
        return null;
    }

    @Override
    public void setThumbnailUrl(String thumbnailUrl) {

    }

    /**
     * No reading state is kept, so the sync state is null rather than an empty state object.
     */
    @Override
    public ReadingState getSyncState() {
        return null;
    }

    @Override
    public void setSyncState(ReadingState syncState) {

    }

    /**
     * Modified time is 0L, which compares lower than any positive timestamp when entries are
     * ordered by it.
     */
    @Override
    public long getModifiedTime() {
        return 0L;
    }

    @Override
    public boolean isExpired() {
        return false;
    }

    @Override
    public String getFilePath() {
        return null;
    }

    @Override
    public void setFilePath(String filePath) {

    }

    /**
     * No loader is created; getLoader and createLoader both return null, so code that opens the
     * file through them must handle null.
     */
    @Override
    public ReflectFile getLoader(Context context) {
        return null;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    public void setSubtitle(String subtitle) {

    }

    @Override
    public Integer getChapterCount() {
        return null;
    }

    @Override
    public void setChapterCount(Integer chapterCount) {

    }

    @Override
    public String getCoverPath() {
        return null;
    }

    @Override
    public void setCoverPath(String coverPath) {

    }

    @Override
    public String getExtension() {
        return null;
    }

    @Override
    public Integer getPageNumber() {
        return null;
    }

    @Override
    public void setPageNumber(Integer pageNumber) {

    }

    @Override
    public String getCategory() {
        return null;
    }

    @Override
    public String getGenre() {
        return null;
    }

    @Override
    public void setGenre(String appString) {

    }

    @Override
    public void setCategory(String type) {

    }

    @Override
    public String getSummary() {
        return null;
    }

    @Override
    public void setSummary(String summary) {

    }

    @Override
    public String getSortKey() {
        return null;
    }

    @Override
    public List getAuthors() {
        return null;
    }

    @Override
    public String getLocalPath(Context context) {
        return null;
    }

    @Override
    public FontStorageType getEpubSource(Context context) {
        return null;
    }

    /**
     * Opening the reader does nothing: no screen is started and the given activity is left
     * untouched.
     */
    @Override
    public void openReader(Activity activity) {

    }

    @Override
    public boolean isLocked() {
        return false;
    }

    /**
     * Progress updates are ignored, so totalBytes and percent have no effect on any later getter.
     */
    @Override
    public void updateProgress(long totalBytes, int percent) {

    }

    @Override
    public boolean isSynced(Context context) {
        return false;
    }

    /**
     * Each sync entry point here (startSync, syncWithServer, runSync and updateFromServer) returns
     * without reading the store or the activity, so none of them starts any work.
     */
    @Override
    public void startSync(BookshelfStore2 bookshelfStore, Activity activity, boolean flag) {

    }

    @Override
    public void syncWithServer(BookshelfStore2 bookshelfStore, Activity activity) {

    }

    @Override
    public void runSync(Context context, BookshelfStore2 bookshelfStore) {

    }

    @Override
    public void updateFromServer(Context context, BookshelfStore2 bookshelfStore) {

    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    /**
     * Details are not fetched; the URI, JSON and content arguments are never read.
     */
    @Override
    public void fetchDetails(Uri appUri, JSONObject appJSON, Activity activity, EpubContent epubContent) {

    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    /**
     * Returns false on every call, as do the other boolean state queries in this class such as
     * isHidden, isPinned, isLocked and isDownloaded.
     */
    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public Integer getRating() {
        return null;
    }

    @Override
    public void setRating(Integer value) {

    }

    @Override
    public List getChapters() {
        return null;
    }

    public List getEntries() {
        return null;
    }

    @Override
    public void setChapters(List value) {

    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public void setHidden(boolean value) {

    }

    @Override
    public String getTag() {
        return null;
    }

    @Override
    public void setTag(String value) {

    }

    /**
     * Id is 0L and setId discards its argument, so every instance reports the same id.
     */
    @Override
    public long getId() {
        return 0L;
    }

    /**
     * Map conversion yields null instead of an empty map, so callers that store or iterate the
     * result must check for null.
     */
    @Override
    public HashMap toMap(Context context) {
        return null;
    }

    /**
     * The map-reading methods (validateMap, applyMap, parseRecord, restoreFromMap) all return
     * false and fillFromMap does nothing, so an incoming map is neither accepted nor copied in.
     */
    @Override
    public boolean validateMap(HashMap map, Context context) {
        return false;
    }

    public boolean applyMap(HashMap map, Context context) {
        return false;
    }

    @Override
    public void setLastPage(Integer lastPage) {

    }

    @Override
    public Date getCreatedDate() {
        return null;
    }

    @Override
    public void setId(long id) {

    }

    @Override
    public Integer getDefaultId() {
        return null;
    }

    @Override
    public boolean parseRecord(HashMap map, ReflectFile reflectFile, String type, Context context) {
        return false;
    }

    @Override
    public void fillFromMap(HashMap map, ReflectFile reflectFile, Context context) {

    }

    @Override
    public boolean isOnShelf(Context context) {
        return false;
    }

    @Override
    public ReflectFile createLoader(Context context, String type, FontStorageType source) {
        return null;
    }

    @Override
    public boolean isAvailable(Context context) {
        return false;
    }

    /**
     * Reports 0L whatever the context; setDownloadSize discards its value, so a size written there
     * is never read back.
     */
    @Override
    public long getDownloadSize(Context context) {
        return 0L;
    }

    @Override
    public void setDownloadSize(long downloadSize) {

    }

    @Override
    public boolean isRead() {
        return false;
    }

    @Override
    public void setRead(boolean read) {

    }

    @Override
    public Integer getRank() {
        return null;
    }

    @Override
    public void setRank(Integer rank) {

    }

    @Override
    public boolean isPinned() {
        return false;
    }

    @Override
    public boolean isDownloaded() {
        return false;
    }

    public void setPriority(Integer priority) {

    }

    @Override
    public Integer getPriority() {
        return null;
    }

    public boolean isFavorite() {
        return false;
    }

    @Override
    public boolean isBookmarked() {
        return false;
    }

    @Override
    public void setFavorite(boolean isFavorite) {

    }

    @Override
    public boolean isRemovable(Context context) {
        return false;
    }

    @Override
    public void setVolumeNumber(Integer volume) {

    }

    public Integer getVolumeNumber() {
        return null;
    }

    @Override
    public void setTimestamp(Long timestamp) {

    }

    /**
     * Reading minutes come back as 0 for any context and time argument, and getTimestamp likewise
     * reports 0L.
     */
    @Override
    public int getReadingMinutes(Context context, Time time) {
        return 0;
    }

    @Override
    public long getTimestamp() {
        return 0L;
    }

    public Integer getRating2() {
        return null;
    }

    @Override
    public void setOrderIndex(Integer orderIndex) {

    }

    /**
     * Font size is the primitive 0, not null, so it can be used without a null check but carries
     * no real size.
     */
    @Override
    public int getFontSize() {
        return 0;
    }

    @Override
    public Integer getLastPage() {
        return null;
    }

    @Override
    public String getStatusText() {
        return null;
    }

    @Override
    public boolean isDownloadComplete() {
        return false;
    }

    @Override
    public boolean restoreFromMap(HashMap map, Context context) {
        return false;
    }

    /**
     * The setters at the end also have empty bodies, so publish date, reading progress, series
     * number and the second title are dropped.
     */
    @Override
    public void setPublishDate(Date date) {
    }

    @Override
    public void setReadingProgress(int progress) {
    }

    @Override
    public void setSeriesNumber(Integer number) {
    }

    @Override
    public void setTitle2(String title) {
    }
}
