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

/**
 * BookInfo implements every method here with stubs or defaults. Callers must therefore accept null
 * from its object-typed getters.
 */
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
     * Declares IOException. Implementations such as BookInfo may declare none.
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
     * startSync, openReader and syncWithServer declare EpubException. Callers must catch or
     * rethrow it even when the target is BookInfo, whose overrides throw nothing.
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

    /**
     * Takes a boxed Long, so the type allows null, but BookInfo unboxes it and then throws
     * NullPointerException.
     */
    void setTimestamp(Long l);

    String getCopyright();

    void setPrice(Double d);

    boolean isNew();

    void setSize(long j);

    boolean isPurchased();

    default boolean isUnpurchased() {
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

    void fetchDetails(Uri uri, JSONObject jSONObject, Activity activity, EpubContent epubContent);

    void setSeries(String str);

    void setGenre(String str);

    long getId();

    String getTitle();

    boolean isAvailable(Context Context);

    int getReadingMinutes(Context Context, Time time);

    /**
     * The result is a boxed Double, so null is a legal return. BookInfo returns a constant
     * instead.
     */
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
     * Declares UnsupportedEncodingException, which callers must handle even though BookInfo
     * returns null without throwing.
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

    /**
     * Returns Integer rather than int, so implementations may return null. BookInfo always returns
     * -2.
     */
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
}
