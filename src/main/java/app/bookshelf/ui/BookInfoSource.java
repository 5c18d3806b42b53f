/*
 * Declares the book contract that shelf code uses: abstract accessors for metadata, reading
 * position, purchase, download and sync state, plus calls that sync with a BookshelfStore2, open a
 * reader or build a file loader. The default methods derive further values only from those
 * accessors, so an implementing class supplies the abstract members and inherits the rest. Each
 * alias returns exactly what its source member returns, null included. A trailing block of
 * defaults answers null, 0 or false unless a class overrides them. saveTo hands the book to the
 * store's updateBook together with the activity.
 */
package app.bookshelf.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.format.Time;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.db.BookshelfStore2;
import app.valvizo.ReflectFile;
import app.license.EpubContent;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.FontStorageType;

import org.json.JSONObject;

public interface BookInfoSource {
    FontStorageType getEpubSource(Context Context);

    Integer getPageNumber();

    String getCoverPath();

    Integer getLastPage();

    int getFontSize();

    boolean isDownloaded();

    void setRead(boolean z);

    void setCoverPath(String str);

    boolean isRead();

    void setLastPage(Integer num);

    String getAuthor();

    void setPublishDate(Date date);

    String getPublisher();

    List getChapters();

    boolean restoreFromMap(HashMap hashMap, Context Context);

    void setFavorite(boolean z);

    boolean isOnShelf(Context Context);

    ReadingState getSyncState();

    void setFileSize(long j);

    Date getPurchaseDate();

    /**
     * The only map-reading member declared to throw IOException. Callers must handle it even
     * though restoreFromMap, parseRecord and validateMap report through their results.
     */
    void fillFromMap(HashMap hashMap, ReflectFile ReflectFile, Context context) throws IOException;

    boolean parseRecord(HashMap hashMap, ReflectFile ReflectFile, String str, Context Context);

    String getIsbn();

    String getFilePath();

    String getSeries();

    String getGenre();

    void setFilePath(String str);

    void setPurchaseDate(Date date);

    String getDescription();

    ReflectFile getLoader(Context Context);

    boolean isLocked();

    Integer getRating();

    void setDescription(String str);

    String getLanguage();

    String getUrl();

    void setRating(Integer num);

    String getThumbnailUrl();

    void setUrl(String str);

    boolean isRemovable(Context Context);

    void setVolumeNumber(Integer num);

    void setTitle2(String str);

    Date getLastRead();

    Integer getVolume();

    /**
     * One of four members declared to throw EpubException, along with openReader, syncWithServer
     * and fetchDetails. runSync and updateFromServer also take a store but declare no exception.
     */
    void startSync(BookshelfStore2 bookshelfStore2, Activity activity, boolean z) throws EpubException;

    void setSyncState(ReadingState readingState);

    void runSync(Context Context, BookshelfStore2 bookshelfStore2);

    void setSeriesNumber(Integer num);

    String getSubtitle();

    void openReader(Activity activity) throws EpubException;

    String getServerName(Context Context);

    boolean isSample();

    void setOrderIndex(Integer num);

    void setLastRead(Date date);

    long getDownloadSize(Context Context);

    void syncWithServer(BookshelfStore2 bookshelfStore2, Activity activity) throws EpubException;

    String getKeyword();

    String getCategory();

    void setDownloadSize(long j);

    void setSample(boolean z);

    Date getExpireDate();

    void setKeyword(String str);

    boolean isExpired();

    void setCategory(String str);

    void updateFromServer(Context Context, BookshelfStore2 bookshelfStore2);

    void setTimestamp(Long l);

    String getCopyright();

    void setPrice(Double d);

    boolean isNew();

    void setSize(long j);

    boolean isPurchased();

    default boolean isUnpurchased() {
        // The plain negation of isPurchased. For example, isPurchased() false gives true here.
        return !isPurchased();
    }

    Date getCreatedDate();

    String getFormat();

    void setChapters(List list);

    void setFormat(String str);

    void setChapterCount(Integer num);

    boolean isBookmarked();

    void setId(long j);

    boolean isHidden();

    void setExpireDate(Date date);

    Integer getPriority();

    String getVersion();

    /** The book's uuid: the key that the book was made with, which getVersion() returns. */
    default String getUuid() {
        return getVersion();
    }

    void setVersion(String str);

    /** A sample opens without a licence, as the shelf's open path opens samples directly; every other book is checked. */
    default boolean requiresLicenseCheck() {
        return !isSample();
    }

    void fetchDetails(Uri uri, JSONObject jSONObject, Activity activity, EpubContent epubContent) throws EpubException;

    void setSeries(String str);

    void setGenre(String str);

    long getId();

    String getTitle();

    boolean isAvailable(Context Context);

    int getReadingMinutes(Context Context, Time time);

    Double getPrice();

    void setLanguage(String str);

    void setReadingProgress(int i);

    String getStatusText();

    String getSortKey();

    void setDownloadDate(Date date);

    void setNew(boolean z);

    boolean isDownloadComplete();

    String getStoreId();

    void setStoreId(String str);

    Date getDownloadDate();

    /**
     * Declared to throw UnsupportedEncodingException, so callers must handle it when building the
     * map.
     */
    HashMap toMap(Context Context) throws UnsupportedEncodingException;

    long getModifiedTime();

    void setPurchased(boolean z);

    void updateProgress(long j, int i);

    String getLocalPath(Context Context);

    void setPublisher(String str);

    String getAuthorKana();

    boolean isCompleted();

    Integer getChapterCount();

    String getSeriesId();

    boolean validateMap(HashMap hashMap, Context Context);

    void setPageNumber(Integer num);

    Integer getRank();

    boolean isLoaded();

    List getAuthors();

    String getCoverUrl();

    int getStatus();

    Integer getRevision();

    ReflectFile createLoader(Context Context, String str, FontStorageType FontStorageType);

    String getTag();

    String getSummary();

    boolean isSynced(Context Context);

    void setTag(String str);

    void setHidden(boolean z);

    long getFileSize();

    void setSummary(String str);

    void setTags(String[] strArr);

    Integer getDefaultId();

    void setThumbnailUrl(String str);

    void setRank(Integer num);

    boolean isPinned();

    void setStatus(int i);

    void setIsbn(String str);

    void setAuthorName(String str);

    void setAuthorKana(String str);

    Integer getPageTotal();

    Date getDeletedDate();

    String[] getTags();

    long getTimestamp();

    boolean isSelected();

    void setPageTotal(Integer num);

    void setSeriesId(String str);

    void setVolumeCount(Integer num);

    String getExtension();

    // Members that callers read and that the columns above already hold under their own names.

    default String getBookKey() {
        // getUuid, getBookKey, getBookCode and getItemKey all return getVersion(). Changing what
        // getVersion returns therefore changes all four keys at once.
        return getVersion();
    }

    default String getBookCode() {
        return getVersion();
    }

    default String getItemKey() {
        return getVersion();
    }

    default long getBookId() {
        // Returns getId unchanged, including its 0 when a class keeps no id.
        return getId();
    }

    default String getProductId() {
        // Forwards to getStoreId, so the two never differ.
        return getStoreId();
    }

    default String getGroupKey() {
        // Forwards to getSeriesId. getSeriesTitle below forwards to getSeries, so the key and the
        // title come from different columns.
        return getSeriesId();
    }

    default String getSeriesTitle() {
        return getSeries();
    }

    default String getSortText() {
        return getSortKey();
    }

    default String getDisplayTitle(Context context) {
        // The context is not used. This method and getShareTitle both return getTitle, null
        // included.
        return getTitle();
    }

    default String getShareTitle(Context context) {
        return getTitle();
    }

    default int getStatusCode() {
        return getStatus();
    }

    /** The flag that saveServerBook writes with the row (1 once the book is completed). */
    default void setFlag(int flag) {
        // Writes through setStatus, so getStatus and getStatusCode read back whatever the class
        // stores for that call.
        setStatus(flag);
    }

    /** The columns that saveServerBook writes: _buyMember from getVolume(), _buyStore from getPageTotal(). */
    default Integer getBuyMember() {
        return getVolume();
    }

    default Integer getBuyStore() {
        return getPageTotal();
    }

    default void setBuyStore(Integer buyStore) {
        // setBuyStore and setPageCount both write setPageTotal, so whichever runs last decides
        // what getBuyStore and getPageTotal return.
        setPageTotal(buyStore);
    }

    default void setPageCount(Integer pageCount) {
        setPageTotal(pageCount);
    }

    /** The reading progress that getFontSize() returns and setReadingProgress() writes. */
    default int getReadProgress() {
        return getFontSize();
    }

    default void setReadingState(ReadingState readingState) {
        // A pure alias of setSyncState, so getSyncState returns whatever this method was passed in
        // a class that stores it.
        setSyncState(readingState);
    }

    /** The ids of the shelves that hold the book, as getChapters() lists them. */
    default int getShelfCount() {
        // A null list counts as no shelves. For example, a list of three ids gives 3.
        final List shelves = getChapters();
        return shelves == null ? 0 : shelves.size();
    }

    /** The first shelf that holds the book, MINUS_ONE when none does. */
    default long getShelfId() {
        final List shelves = getChapters();
        // A null or empty list returns MINUS_ONE before any element is read, so get(0) below only
        // runs on a non-empty list.
        if (shelves == null || shelves.isEmpty()) {
            return BookshelfStore2.MINUS_ONE;
        }
        // The first element is turned into text and then parsed, so it may be a Long, an Integer
        // or a numeric String. For example, Integer 12 becomes "12" and then 12L. A null or
        // non-numeric element becomes text that parseLong rejects with NumberFormatException.
        return Long.parseLong(String.valueOf(shelves.get(0)));
    }

    default int getPosition() {
        final Integer revision = getRevision();
        // A null revision gives 0. Otherwise the Integer is unboxed, so a revision of 7 gives 7.
        return revision == null ? 0 : revision;
    }

    /** Stores the position that getPosition reads (BookEntry keeps it in the column that setChapterCount writes). */
    default void setPosition(int position) {
        // The int is boxed into the Integer that setChapterCount takes.
        setChapterCount(position);
    }

    default boolean isDeleted() {
        // isDeleted, hasDeletedDate and hasExpiryDate all test only whether getDeletedDate is
        // non-null. The date itself, past or future, is never compared.
        return getDeletedDate() != null;
    }

    default boolean hasDeletedDate() {
        return getDeletedDate() != null;
    }

    default boolean hasExpiryDate() {
        return getDeletedDate() != null;
    }

    default boolean hasExpiration() {
        // hasExpiration and isOutOfCoursePeriod both forward isExpired, so they always agree with
        // it.
        return isExpired();
    }

    default boolean isOutOfCoursePeriod() {
        return isExpired();
    }

    default boolean isReadComplete() {
        return isCompleted();
    }

    default boolean isFull() {
        // The negation of isSample, the same answer that requiresLicenseCheck gives.
        return !isSample();
    }

    default boolean hasPurchaseStatus() {
        return isPurchased();
    }

    default boolean isPurchasable() {
        // The negation of isPurchased, the same as isUnpurchased. hasPurchaseStatus above is a
        // plain alias of isPurchased.
        return !isPurchased();
    }

    default boolean isExcluded(Context context) {
        // The context is ignored, and exclusion is just the hidden flag.
        return isHidden();
    }

    /** The check mark of the shelf's selection, which isSelected() reads. */
    default void setChecked(boolean checked) {
        // Writes through setHidden, the same setter that backs the hidden flag.
        setHidden(checked);
    }

    default boolean hasLocalCopy(Context context) {
        // hasLocalCopy and isFileAvailable both return isAvailable with the same context.
        return isAvailable(context);
    }

    default boolean isFileAvailable(Context context) {
        return isAvailable(context);
    }

    default boolean isDownloadable() {
        // True until isDownloadComplete reports true. The two overloads below ignore their
        // activity and give the same answer.
        return !isDownloadComplete();
    }

    default boolean isDownloadable(Activity activity) {
        return isDownloadable();
    }

    default boolean isStreamable(Activity activity) {
        return isDownloadable();
    }

    /** The storage that holds the book on this device (a store product's local status). */
    default FontStorageType getLocalStatus(Context context) {
        return getEpubSource(context);
    }

    default boolean isInInternalStorage(Activity activity) {
        // Compares references with ==, so no equals call is made on a source that may be null.
        return FontStorageType.INTERNAL_STORAGE == getEpubSource(activity);
    }

    default boolean isInCustomStorage(Activity activity) {
        return FontStorageType.CUSTOM_STORAGE == getEpubSource(activity);
    }

    /** Writes the book back to the store that it came from. */
    default void saveTo(Activity activity, BookshelfStore2 store) {
        // The store must be non-null, or the call throws NullPointerException. The book passes
        // itself, so the store sees every override of this class.
        store.updateBook(this, activity);
    }

    // The store's own flags and values, which no column of the shelf holds: a book has none of
    // them unless its class keeps them.

    default String getReadingPoint() {
        // getReadingPosition and getReadPosition both return this value. Overriding this method
        // alone changes all three.
        return null;
    }

    /**
     * Discards the value, so the getters above keep returning null unless a class overrides both.
     */
    default void setReadingPoint(String readingPoint) {
    }

    /** The name of the shelf that holds the book, for the classes that keep it (ShelfBook). */
    default void setShelfName(String shelfName) {
    }

    default String getReadingPosition() {
        return getReadingPoint();
    }

    default String getReadPosition() {
        return getReadingPoint();
    }

    /**
     * Ignores the status, as no column of the shelf holds it.
     */
    default void setDownloadStatus(int downloadStatus) {
    }

    default String getSectionCode() {
        return null;
    }

    default Double getScore() {
        return null;
    }

    default Integer getMajorNumber() {
        return null;
    }

    default Integer getMinorNumber() {
        return null;
    }

    default String getBookType() {
        return null;
    }

    default String getStoreUrl() {
        return null;
    }

    default String getShareUrl(Context context) {
        // The context is unused, and the result is null unless getStoreUrl is overridden.
        return getStoreUrl();
    }

    default List getRelatedIds() {
        return null;
    }

    default int getSource() {
        // 0 is the answer for any class that does not override this method.
        return 0;
    }

    default boolean isSortLast() {
        // This flag and each one below it answer false for a class that does not override it.
        return false;
    }

    default boolean isSubscription() {
        return false;
    }

    default boolean isTrial() {
        return false;
    }

    default boolean hasSample() {
        return false;
    }

    default boolean isTransferring() {
        return false;
    }

    default boolean isBookstoreBook() {
        return false;
    }

    default boolean isFixedLayout() {
        return false;
    }

    default boolean isTxt() {
        return false;
    }

    default boolean isCrossView() {
        return false;
    }

    default boolean isLocalOnly() {
        return false;
    }

    default boolean isNicoExclusive() {
        return false;
    }

    default boolean isNonDrmSort() {
        return false;
    }

    default boolean showsCoverMark() {
        return false;
    }

    default boolean hasNotification() {
        return false;
    }

    default boolean skipsPrompt() {
        return false;
    }

    default boolean isKeepable() {
        return false;
    }

    default boolean isSyncRestricted() {
        return false;
    }

    default boolean isReadingPointRestricted() {
        return false;
    }

    default boolean isMarkMemoRestricted() {
        return false;
    }

    default boolean isBookmarkDisabled() {
        return false;
    }

    default boolean isRecoveryRestricted() {
        return false;
    }
}
