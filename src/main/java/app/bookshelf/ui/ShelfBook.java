/*
 * Models a shelf entry that fulfils the BookInfoSource contract while storing only four values: a
 * checked flag, a name, a price and a position. Every other getter returns a fixed null, false,
 * zero or empty array, and every other setter discards its argument. The sync, reader,
 * detail-fetch and map-conversion methods do nothing or report failure. The constructor seeds the
 * name from AppStrings.DEFAULT_NAME, the position with -1 and the price with
 * ShelfPlacement.UNSET_INDEX. The position is written through setPageNumber and read back only
 * through getDefaultId.
 */
package app.bookshelf.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.format.Time;

import app.db.BookshelfStore2;
import app.valvizo.ReflectFile;
import app.license.EpubContent;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.galnorex.kreader.android.epub.bookshelf.ShelfPlacement;
import jp.galnorex.kreader.android.epub.support.FontStorageType;

import org.json.JSONObject;

import util001.framework.init.AppStrings;

/**
 * Relies on default Java serialization, so a serialized copy carries just the four instance
 * fields; every constant answer below is produced by code, not stored.
 */
public class ShelfBook implements Serializable, BookInfoSource {

    /**
     * Starts false and is exposed only through isChecked and setChecked; isSelected does not
     * consult it.
     */
    private boolean checked;
    /**
     * Starts as AppStrings.DEFAULT_NAME; read by getName only, since getTitle and getLabel return
     * null whatever it holds.
     */
    private String name;

    /**
     * Boxed, so setPrice(null) is kept as null and getPrice then returns null; starts as
     * ShelfPlacement.UNSET_INDEX.
     */
    private Double price;
    /**
     * Written only by setPageNumber and returned only by getDefaultId; starts at -1 from the
     * constructor.
     */
    private Integer position;

    /**
     * Initial values go through the overridable setters, so a subclass overriding setName,
     * setPageNumber or setPrice runs its version during this constructor, before the subclass's
     * own fields are initialised.
     */
    public ShelfBook() {
        this.checked = false;
        setName(AppStrings.DEFAULT_NAME);
        // Stores -1 into position; getDefaultId therefore reports -1 for a freshly built instance
        // until setPageNumber is called again.
        setPageNumber(-1);
        setPrice(ShelfPlacement.UNSET_INDEX);
    }

    @Override
    public String getStoreId() {
        return null;
    }

    /**
     * Discards the id; getStoreId keeps returning null.
     */
    @Override
    public void setStoreId(String storeId) {
    }

    @Override
    public String getTag() {
        return null;
    }

    @Override
    public void setTag(String tag) {
    }

    @Override
    public Date getLastRead() {
        return null;
    }

    @Override
    public void setLastRead(Date lastRead) {
    }

    /**
     * Ignores the context and always reports 0 bytes, as getFileSize does.
     */
    @Override
    public long getDownloadSize(Context context) {
        return 0L;
    }

    @Override
    public void setDownloadSize(long size) {
    }

    @Override
    public long getFileSize() {
        return 0L;
    }

    @Override
    public void setFileSize(long size) {
    }

    @Override
    public boolean isDownloaded() {
        return false;
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public void setFormat(String format) {
    }

    @Override
    public String getFilePath() {
        return null;
    }

    @Override
    public String getLocalPath(Context context) {
        return null;
    }

    @Override
    public String getCoverPath() {
        return null;
    }

    @Override
    public String getLanguage() {
        return null;
    }

    @Override
    public void setLanguage(String lang) {
    }

    @Override
    public String getAuthor() {
        return null;
    }

    public void setAuthor(String author) {
    }

    /**
     * Returns null, not an empty list, so callers must check before iterating.
     */
    @Override
    public List getAuthors() {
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
    public int getReadingMinutes(Context context, Time time) {
        return 0;
    }

    /**
     * Unlike the null-returning getters, builds a fresh zero-length array on every call, so a
     * caller can loop over the result without a null check.
     */
    @Override
    public String[] getTags() {
        return new String[0];
    }

    @Override
    public void setTags(String[] tags) {
    }

    @Override
    public String getIsbn() {
        return null;
    }

    @Override
    public void setIsbn(String isbn) {
    }

    @Override
    public String getStatusText() {
        return null;
    }

    @Override
    public boolean isNew() {
        return false;
    }

    @Override
    public void setNew(boolean isNew) {
    }

    @Override
    public String getKeyword() {
        return null;
    }

    @Override
    public void setKeyword(String keyword) {
    }

    @Override
    public String getSummary() {
        return null;
    }

    @Override
    public void setSummary(String summary) {
    }

    @Override
    public long getTimestamp() {
        return 0L;
    }

    @Override
    public void setTimestamp(Long timestamp) {
    }

    @Override
    public long getModifiedTime() {
        return 0L;
    }

    /**
     * Reports false for any context, as isOnShelf, isSynced and isRemovable also do.
     */
    @Override
    public boolean isAvailable(Context context) {
        return false;
    }

    @Override
    public boolean isBookmarked() {
        return false;
    }

    public void setBookmarked(boolean bookmarked) {
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public boolean isPurchased() {
        return false;
    }

    @Override
    public boolean isPinned() {
        return false;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public void setHidden(boolean isHidden) {
    }

    @Override
    public void setPurchased(boolean purchased) {
    }

    @Override
    public boolean isDownloadComplete() {
        return false;
    }

    @Override
    public Integer getChapterCount() {
        return null;
    }

    @Override
    public void setChapterCount(Integer chapterCount) {
    }

    public Integer getVolumeCount() {
        return null;
    }

    @Override
    public void setVolumeCount(Integer volumeCount) {
    }

    /**
     * Returns the flag set by setChecked, or false if it was never set.
     */
    public boolean isChecked() {
        return this.checked;
    }

    public void setChecked(boolean isChecked) {
        this.checked = isChecked;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    public void setSubtitle(String subtitle) {
    }

    @Override
    public void setFilePath(String filePath) {
    }

    @Override
    public Date getDeletedDate() {
        return null;
    }

    public void setPriority(Integer priority) {
    }

    @Override
    public String getSeries() {
        return null;
    }

    @Override
    public String getSeriesId() {
        return null;
    }

    @Override
    public void setSeries(String series) {
    }

    @Override
    public void setSeriesId(String seriesId) {
    }

    @Override
    public Integer getVolume() {
        return null;
    }

    @Override
    public void setVolumeNumber(Integer volnum) {
    }

    /**
     * Returns the position field, which only setPageNumber writes; for example, after
     * setPageNumber(5) this returns 5 while getPageNumber still returns null.
     */
    @Override
    public Integer getDefaultId() {
        return this.position;
    }

    /**
     * Leaves position untouched despite its parameter name; only setPageNumber changes what
     * getDefaultId returns.
     */
    @Override
    public void setOrderIndex(Integer position) {
    }

    @Override
    public Double getPrice() {
        return this.price;
    }

    /**
     * Stores the argument as is, including null, with no range check.
     */
    @Override
    public void setPrice(Double price) {
        this.price = price;
    }

    @Override
    public boolean isSample() {
        return false;
    }

    @Override
    public void setSample(boolean isSample) {
    }

    @Override
    public boolean isExpired() {
        return false;
    }

    @Override
    public Date getExpireDate() {
        return null;
    }

    @Override
    public void setExpireDate(Date expireDate) {
    }

    @Override
    public boolean isRead() {
        return false;
    }

    @Override
    public void setRead(boolean read) {
    }

    /**
     * Returns null even after setPageNumber, whose value is readable only through getDefaultId.
     */
    @Override
    public Integer getPageNumber() {
        return null;
    }

    /**
     * Overwrites position, which the constructor also sets to -1; a null argument makes
     * getDefaultId return null.
     */
    @Override
    public void setPageNumber(Integer pageNumber) {
        this.position = pageNumber;
    }

    @Override
    public Integer getPageTotal() {
        return null;
    }

    @Override
    public void setPageTotal(Integer pageTotal) {
    }

    public int getReadingProgress() {
        return 0;
    }

    @Override
    public void setReadingProgress(int readingProgress) {
    }

    @Override
    public Date getPurchaseDate() {
        return null;
    }

    @Override
    public void setPurchaseDate(Date purchaseDate) {
    }

    @Override
    public String getCategory() {
        return null;
    }

    @Override
    public void setCategory(String category) {
    }

    @Override
    public String getExtension() {
        return null;
    }

    @Override
    public String getCopyright() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public void setDescription(String description) {
    }

    @Override
    public Date getCreatedDate() {
        return null;
    }

    @Override
    public Date getDownloadDate() {
        return null;
    }

    @Override
    public void setDownloadDate(Date downloadDate) {
    }

    @Override
    public Integer getRevision() {
        return null;
    }

    public void setRevision(Integer revision) {
    }

    @Override
    public void setVersion(String version) {
    }

    @Override
    public Integer getPriority() {
        return null;
    }

    @Override
    public Integer getRank() {
        return null;
    }

    @Override
    public void setRank(Integer rank) {
    }

    public Integer getSeriesOrder() {
        return null;
    }

    public void setSeriesOrder(Integer seriesOrder) {
    }

    @Override
    public FontStorageType getEpubSource(Context context) {
        return null;
    }

    /**
     * Returns null whatever document directory or source type is passed, as getLoader does, so no
     * reader content can be loaded from this entry.
     */
    @Override
    public ReflectFile createLoader(Context context, String documentDirectory, FontStorageType sourceType) {
        return null;
    }

    @Override
    public ReflectFile getLoader(Context context) {
        return null;
    }

    /**
     * Discards the id; getId keeps returning 0 for every instance, so ids cannot tell two
     * ShelfBook objects apart.
     */
    @Override
    public void setId(long id) {
    }

    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public void setStatus(int status) {
    }

    @Override
    public String getThumbnailUrl() {
        return null;
    }

    @Override
    public void setThumbnailUrl(String thumbUrl) {
    }

    public void setLastDateRead(Date lastRead) {
    }

    @Override
    public List getChapters() {
        return null;
    }

    @Override
    public void setChapters(List chapters) {
    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    @Override
    public String getSortKey() {
        return null;
    }

    @Override
    public void updateProgress(long epubSize, int downloadedSize) {
    }

    @Override
    public String getCoverUrl() {
        return null;
    }

    public void setCoverUrl(String url) {
    }

    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public void setUrl(String url) {
    }

    @Override
    public String getServerName(Context context) {
        return null;
    }

    @Override
    public boolean isRemovable(Context context) {
        return false;
    }

    @Override
    public boolean isSynced(Context context) {
        return false;
    }

    @Override
    public void setSize(long size) {
    }

    /**
     * Does nothing with the JSON book, URI or details; no field is filled from them.
     */
    @Override
    public void fetchDetails(Uri bookshelfUri, JSONObject book, Activity activity, EpubContent details) {
    }

    @Override
    public ReadingState getSyncState() {
        return null;
    }

    @Override
    public void setSyncState(ReadingState syncState) {
    }

    @Override
    public boolean isOnShelf(Context context) {
        return false;
    }

    /**
     * This and the sync methods below through startSync perform no work and leave every field
     * unchanged.
     */
    @Override
    public void syncWithServer(BookshelfStore2 store, Activity activity) {
    }

    @Override
    public void runSync(Context context, BookshelfStore2 store) {
    }

    @Override
    public void updateFromServer(Context context, BookshelfStore2 store) {
    }

    @Override
    public void startSync(BookshelfStore2 store, Activity activity, boolean force) {
    }

    /**
     * Does nothing, so opening this entry starts no reader.
     */
    @Override
    public void openReader(Activity activity) {
    }

    @Override
    public void setTitle2(String title2) {
    }

    public void setTitle(String title) {
    }

    @Override
    public long getId() {
        return 0L;
    }

    /**
     * Returns null rather than the stored name; code that wants the name set by setName must call
     * getName.
     */
    @Override
    public String getTitle() {
        return null;
    }

    public String getLabel() {
        return null;
    }

    @Override
    public String getGenre() {
        return null;
    }

    public boolean isFavorite() {
        return false;
    }

    /**
     * Returns false without reading the map, book or file name, so a map-based load of this entry
     * always reports failure; restoreFromMap and validateMap below behave the same.
     */
    @Override
    public boolean parseRecord(HashMap map, ReflectFile book, String filename, Context context) {
        return false;
    }

    @Override
    public boolean restoreFromMap(HashMap map, Context context) {
        return false;
    }

    @Override
    public boolean validateMap(HashMap map, Context context) {
        return false;
    }

    /**
     * Returns null, so there is no map form to persist or pass back into fillFromMap.
     */
    @Override
    public HashMap toMap(Context context) {
        return null;
    }

    @Override
    public void fillFromMap(HashMap map, ReflectFile book, Context context) {
    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public String getAuthorKana() {
        return null;
    }

    @Override
    public int getFontSize() {
        return 0;
    }

    @Override
    public Integer getLastPage() {
        return null;
    }

    @Override
    public Integer getRating() {
        return null;
    }

    /**
     * Always false, independent of the checked flag that isChecked returns.
     */
    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public void setAuthorKana(String authorKana) {
    }

    @Override
    public void setAuthorName(String authorName) {
    }

    @Override
    public void setCoverPath(String coverPath) {
    }

    @Override
    public void setFavorite(boolean favorite) {
    }

    @Override
    public void setGenre(String genre) {
    }

    @Override
    public void setLastPage(Integer lastPage) {
    }

    @Override
    public void setPublishDate(Date date) {
    }

    @Override
    public void setRating(Integer rating) {
    }

    @Override
    public void setSeriesNumber(Integer number) {
    }
}
