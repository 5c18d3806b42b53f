/*
 * Holds one bookshelf entry as a serializable value behind the BookInfoSource interface, with most
 * data read and written through plain getters and setters. Many interface members return a fixed
 * null, false or 0, ignore their argument, or throw RuntimeException. The only logic keeps
 * chapters as a list of BookshelfDao2.ShelfSummary entries keyed by a long id. setDownloadSize and
 * updateProgress find or append the entry for an id and add the keyword to it, and
 * getDefaultAuthor reads the ids back as strings. Several accessor pairs share one field:
 * revision, flag, type and storeId each back more than one name.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.ReadingState;
import app.db.BookshelfDao2;
import app.db.BookshelfStore2;
import app.valvizo.ReflectFile;
import app.license.EpubContent;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.format.Time;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.galnorex.kreader.android.epub.support.FontStorageType;

import org.json.JSONObject;

/**
 * Because the class is Serializable, every non-transient field goes into the serialized form, so
 * whatever objects the raw chapters list holds must be serializable too, or writing the object
 * fails at run time.
 */
public class ShelfBook implements Serializable, BookInfoSource {
    private String bookPath;
    private Integer rating;
    /**
     * A raw List whose elements are all cast to BookshelfDao2.ShelfSummary in setDownloadSize,
     * updateProgress and getDefaultAuthor, so anything else passed in through setChapters raises
     * ClassCastException there. It stays null until setChapters runs or a non-sentinel id reaches
     * one of the two updating methods.
     */
    private List chapters;
    private String coverFileName;
    private String storeId;
    private String shelfName;
    private String seriesName;
    private String keyword;
    private String publisherName;
    private String sortKey;
    private Integer pageTotal;
    private String thumbnailUrl;
    private Date createdDate;
    private Double price;
    /**
     * Part of getTag's value, so changing it through setId also changes the tag.
     */
    private long id;
    private long timestamp;
    private String title;
    private String[] tags;
    /**
     * Backs both getRevision/setRevision and getShelfOrder/setShelfOrder, so setting the shelf
     * order also changes the reported revision.
     */
    private Integer revision;
    private String category;
    /**
     * Shared by isFlag/setFlag and getShelfFlag/setShelfFlag; either setter changes what both
     * getters return.
     */
    private boolean flag;
    private Integer lastPage;
    private String summary;
    private Integer defaultId;
    // The external_link_product columns: the service's name (_type), its app link (_uri), its web
    // page (_url) and the book's id at the service.
    private String type;
    private String uri;
    private String url;
    private String externalServiceId;
    private String isbn;
    private String shelfType;
    private String shelfGroup;
    /**
     * A primitive, so it reads false until setSelected is called.
     */
    private boolean selected;

    /**
     * Only the keyword is set here; every other reference field starts null and the primitives
     * start at 0 or false. getKeyword and getVersion both return this value until setKeyword
     * replaces it.
     */
    public ShelfBook(String ___keyword) { keyword = ___keyword; }

    @Override
    public String getExtension() { return null; }
    @Override
    public Integer getChapterCount() { return null; }
    @Override
    public String getAuthorKana() { return null; }
    public Integer getVolumeCount() { return null; }
    @Override
    public String getPublisher() { return null; }
    @Override
    public String getFormat() { return null; }
    @Override
    public String getIsbn() { return isbn; }
    @Override
    public String getUrl() { return url; }
    @Override
    public String getSubtitle() {
        return null;
    }
    @Override
    public Date getExpireDate() { return null; }
    @Override
    public String getGenre() {
        return null;
    }
    @Override
    public String getCoverUrl() { return null; }
    @Override
    public String getSeriesId() { return null; }
    @Override
    public String getLanguage() { return null;
    }
    @Override
    public long getFileSize() {
        return 0L;
    }
    @Override
    public boolean isSample() {
        return false;
    }
    @Override
    public ReflectFile createLoader(Context ctx, String s, FontStorageType fonts) { return null; }
    @Override
    public Date getDownloadDate() { return null; }
    @Override
    public String getCopyright() { return null; }
    @Override
    public String getCoverPath() { return null; }
    @Override
    public boolean isPurchased() {
        return false;
    }
    @Override
    public String getServerName(Context ctx) { return null; }
    @Override
    public ReflectFile getLoader(Context ctx) { return null; }
    /**
     * Like the other members whose body is only a throw (restoreFromMap, fillFromMap, startSync,
     * syncWithServer, openReader, toMap and the rest), this fails with an unchecked
     * RuntimeException on every call, so a caller reaching it through BookInfoSource gets an
     * exception rather than a value.
     */
    @Override
    public int getReadingMinutes(Context ctx, Time t) { throw new RuntimeException(); }
    @Override
    public Integer getRevision() {
        return revision;
    }
    @Override
    public boolean restoreFromMap(HashMap map, Context ctx) { throw new RuntimeException(); }
    @Override
    public Date getDeletedDate() { return null; } @Override public boolean isCompleted() { return false; }
    @Override
    public Integer getRank() { return null; } @Override public String getStoreId() { return storeId; }
    /**
     * Returns the title, not a stored path. setLocalPath discards its argument, so this value
     * changes only through setTitle2.
     */
    @Override
    public String getLocalPath(Context ctx) { return getTitle(); }
    @Override
    public boolean isPinned() { return false; }
    @Override
    public boolean isAvailable(Context ctx) { return false; } @Override public void fillFromMap(HashMap map, ReflectFile loader, Context ctx) { throw new RuntimeException(); }
    @Override
    public boolean isNew() {
        return false;
    }
    @Override
    public void startSync(BookshelfStore2 store, Activity activity, boolean syncAll) { throw new RuntimeException(); }
    @Override
    public FontStorageType getEpubSource(Context ctx) { return null; } @Override public ReadingState getSyncState() { return null; }
    @Override
    public boolean validateMap(HashMap map, Context ctx) { throw new RuntimeException(); }
    @Override
    public int getStatus() { return 0; } @Override public Date getPurchaseDate() { return null; } @Override public int getFontSize() { return 0; }
    @Override
    public boolean isLocked() { return false; }
    @Override
    public void syncWithServer(BookshelfStore2 store, Activity activity) { throw new RuntimeException(); }
    @Override
    public void openReader(Activity activity) { throw new RuntimeException(); }
    public boolean isReadOnly() { return false; }
    @Override
    public String getSeries() {
        // Always the same constant string, whatever setSeries was given, because setSeries keeps
        // nothing.
        return "book_";
    }
    @Override
    public boolean parseRecord(HashMap map, ReflectFile loader, String line, Context ctx) { throw new RuntimeException(); }
    @Override
    public long getDownloadSize(Context ctx) { throw new RuntimeException(); }
    @Override
    public String getSummary() {
        return this.summary;
    }
    @Override
    public void fetchDetails(Uri uri, JSONObject obj, Activity activity, EpubContent content) { throw new RuntimeException(); }
    @Override
    public long getId() {
        return this.id;
    }
    @Override
    public boolean isExpired() { return false; }
    @Override
    public void updateFromServer(Context ctx, BookshelfStore2 store) { throw new RuntimeException(); }
    @Override
    public boolean isOnShelf(Context ctx) { return false; }
    @Override
    public void setOrderIndex(Integer idx) { }
    @Override
    public String getCategory() { return this.category; }
    @Override
    public boolean isSynced(Context ctx) { return false; }
    @Override
    public boolean isDownloaded() { return false; }
    @Override
    public boolean isRemovable(Context ctx) { return false; }
    @Override
    public boolean isHidden() { return false; }
    @Override
    public void setCategory(String category) { this.category = category; }
    @Override
    public String getKeyword() {
        return this.keyword;
    }
    @Override
    public String getAuthor() { return null; }
    @Override
    public String getTitle() {
        return this.title;
    }
    @Override
    public String getStatusText() { return null; }

    /**
     * Joins the keyword and the numeric id with an underscore. For keyword "abc" and id 12 the tag
     * is "abc_12". A null keyword gives "null_12", and an unset id gives a 0 suffix.
     */
    @Override
    public String getTag() { return keyword + "_" + id; }
    @Override
    public Integer getPageNumber() { return null; }
    @Override
    public Integer getLastPage() {
        return this.lastPage;
    }
    @Override
    public boolean isBookmarked() { throw new RuntimeException(); }
    public boolean isFavorite() { return false; }
    @Override
    public Integer getRating() {
        return rating;
    }
    public boolean isClickable() { return false; }
    @Override
    public boolean isRead() { return false; }
    @Override
    public Integer getDefaultId() {
        return this.defaultId;
    }
    @Override
    public List getChapters() {
        return this.chapters;
    }
    public String getBookPath() {
        return this.bookPath;
    }

    @Override
    public String getThumbnailUrl() {
        return this.storeId;
    }

    @Override
    public Integer getPageTotal() {
        return this.pageTotal;
    }

    @Override
    public String getSortKey() {
        return this.sortKey;
    }

    @Override
    public Double getPrice() {
        return this.price;
    }

    @Override
    public Date getCreatedDate() {
        return this.createdDate;
    }

    /**
     * defaultId stays null until this is called, and getDefaultId returns it unchanged.
     */
    public void setDefaultId(Integer defaultId) { this.defaultId = defaultId; }
    @Override
    public void setRead(boolean isRead) { }
    @Override
    public void setAuthorName(String name) { }
    @Override
    public void setLastPage(Integer page) {
        this.lastPage = page;
    }
    @Override
    public void setSyncState(ReadingState state) { }
    @Override
    public void setPublisher(String publisher) { }
    @Override
    public void setChapters(List chapters) {
        this.chapters = chapters;
    }
    @Override
    public void setThumbnailUrl(String url) { this.thumbnailUrl = url; }
    @Override
    public void setFavorite(boolean isFav) { }
    public void setCreatedDate(Date date) { this.createdDate = date; }

    // Registers this book's keyword in the summary entry with the given id, creating the entry if missing.
    @Override
    public void setDownloadSize(long size) {
        // An id equal to any of the three BookshelfStore2 sentinel constants leaves chapters
        // untouched and doesn't even create the list. The same three checks guard updateProgress.
        if (size == BookshelfStore2.MINUS_ONE) {
            return;
        }
        if (size == BookshelfStore2.ZERO) {
            return;
        }

        if (size == BookshelfStore2.MINUS_TWO) {
            return;
        }
        // Created lazily, so the first real id works even when setChapters was never called.
        if (this.chapters == null) {
            this.chapters = new ArrayList();
        }
        String keyword = this.keyword;

        BookshelfDao2.ShelfSummary summary = null;

        // The loop has no break, so if the list holds several entries with the same id, the last
        // one wins. This method only appends when nothing matches, so such duplicates can come
        // only from a list passed to setChapters.
        Iterator iter = this.chapters.iterator();
        while (iter.hasNext()) {
            BookshelfDao2.ShelfSummary entry = (BookshelfDao2.ShelfSummary) iter.next();
            if (entry.id != size) {
                continue;
            }
            summary = entry;
        }

        // Worked example: with an empty list and size 7, no entry matches, so a new entry with id
        // 7 is appended and the keyword is added to it. A second call with 7 finds that entry and
        // adds to it instead of appending.
        if (summary == null) {
            summary = new BookshelfDao2.ShelfSummary();
            summary.id = size;
            this.chapters.add(summary);
        }

        summary.addBook(keyword);
    }

    @Override
    public void setPurchaseDate(Date date) { }
    @Override
    public void setSample(boolean isSample) { }
    @Override
    public void setSeries(String series) { }
    @Override
    public void setVolumeCount(Integer count) { }
    @Override
    public void setFormat(String format) { }
    @Override
    public void setGenre(String genre) { }
    @Override
    public void setUrl(String url) { this.url = url; }
    @Override
    public void setTag(String tag) { }
    @Override
    public void setPurchased(boolean purchased) {  }
    public void setLocalPath(String path) { }
    @Override
    public void runSync(Context ctx, BookshelfStore2 store) { throw new RuntimeException(); }
    @Override
    public void setRating(Integer rating) {
        this.rating = rating;
    }
    @Override
    public void setPublishDate(Date date) { }
    @Override
    public void setNew(boolean isNew) {  }
    @Override
    public void setTimestamp(Long ts) {
        // The Long argument is unboxed into the primitive field, so passing null throws
        // NullPointerException.
        this.timestamp = ts;
    }
    public void setRevision(Integer revision) {
        this.revision = revision;
    }
    @Override
    public void setHidden(boolean hidden) { }
    @Override
    public void setAuthorKana(String kana) {  }
    @Override
    public void setIsbn(String isbn) { this.isbn = isbn; }
    @Override
    public void setFileSize(long size) {  }
    @Override
    public void setStatus(int status) {  }
    @Override
    public void setPrice(Double price) {
        this.price = price;
    }
    @Override
    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }
    @Override
    public void setPageTotal(Integer count) {
        this.pageTotal = count;
    }
    @Override
    public String getVersion() {
        return this.keyword;
    }

    @Override
    public void setReadingProgress(int progress) {  }
    @Override
    public void setTitle2(String title) {
        // The only setter for title, which getTitle and getLocalPath both return.
        this.title = title;
    }
    public void setQuality(Integer quality) {  }
    @Override
    public void setLastRead(Date lastRead) {  }

    @Override
    public void setId(long id) {
        this.id = id;
    }
    @Override
    public void setDownloadDate(Date date) {  }
    @Override
    public void setDescription(String description) {  }
    @Override
    public void setSize(long size) {  }
    @Override
    public void setTags(String[] tags) {
        this.tags = tags;
    }
    @Override
    public String[] getTags() {
        return this.tags;
    }
    @Override
    public void setFilePath(String path) { }
    @Override
    public void setLanguage(String language) {  }
    @Override
    public void setSeriesId(String seriesId) { }

    @Override
    public long getTimestamp() { return this.timestamp; }
    @Override
    public String getFilePath() {
        return null;
    }
    @Override
    public String getDescription() { return null; }
    @Override
    public long getModifiedTime() { return 0L; }
    @Override
    public void setRank(Integer rank) {  }

    /**
     * Returns null when chapters was never created, an empty list when it exists but is empty, and
     * otherwise one decimal string per entry id in list order. For example, entries with ids 7 and
     * 12 give ["7", "12"]. The result is a new list, so changing it leaves chapters alone.
     */
    public List getDefaultAuthor() {
        if (chapters == null) {
            return null;
        }
        List authors = new ArrayList();

        Iterator iter = this.chapters.iterator();
        while (iter.hasNext()) {
            BookshelfDao2.ShelfSummary summary = (BookshelfDao2.ShelfSummary) iter.next();
            authors.add(String.valueOf(summary.id));
        }

        return authors;
    }

    /**
     * Uses the same sentinel checks and find-or-append lookup as setDownloadSize, including
     * last-match-wins on duplicate ids. It differs only in its final call, which passes
     * readingProgress along with the keyword. A change to how entries are matched or created
     * should be made in both methods.
     */
    @Override
    public void updateProgress(long size, int readingProgress) {
        if (size == BookshelfStore2.MINUS_ONE) {
            return;
        }
        if (size == BookshelfStore2.ZERO) {
            return;
        }
        if (size == BookshelfStore2.MINUS_TWO) {
            return;
        }

        if (this.chapters == null) {
            this.chapters = new ArrayList();
        }

        BookshelfDao2.ShelfSummary summary = null;

        Iterator iter = this.chapters.iterator();
        while (iter.hasNext()) {
            BookshelfDao2.ShelfSummary entry = (BookshelfDao2.ShelfSummary) iter.next();
            if (entry.id != size) {
                continue;
            }
            summary = entry;
        }

        if (summary == null) {
            summary = new BookshelfDao2.ShelfSummary();
            summary.id = size;
            this.chapters.add(summary);
        }

        // Reads the keyword field directly. setDownloadSize copies it to a local first, but both
        // pass the same value.
        summary.insertBook(keyword, readingProgress);
    }

    @Override
    public HashMap toMap(Context ctx) { throw new RuntimeException(); }

    public String getCoverFileName() {
        return this.coverFileName;
    }

    @Override
    public Date getLastRead() { return null; }
    @Override
    public Integer getPriority() { return null; }
    @Override
    public void setChapterCount(Integer count) { }

    @Override
    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public void setCoverUrl(String url) { }

    public boolean isFlag() {
        return this.flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setCoverFileName(String coverFileName) {
        this.coverFileName = coverFileName;
    }

    public void setBookPath(String bookPath) {
        this.bookPath = bookPath;
    }

    public String getShelfName() {
        return this.shelfName;
    }

    public void setShelfName(String shelfName) {
        this.shelfName = shelfName;
    }

    public String getSeriesName() {
        return this.seriesName;
    }

    public void setSeriesName(String seriesName) {
        this.seriesName = seriesName;
    }

    public String getPublisherName() {
        return this.publisherName;
    }

    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }

    /**
     * All four getters return the same label given to the constructor, so they are
     * interchangeable. label has package access and is not final, so code in this package can
     * overwrite it on the shared constants.
     */
    public enum ExternalSource {
        KINDLE("Kindle"),
        TWITTER("Twitter");

        String label;

        ExternalSource(String name) {
            this.label = name;
        }

        public String getLabel() { return this.label; }

        /** The name that external_link_product._type holds for the service. */
        public String getValue() { return this.label; }

        public String getCode() { return this.label; }

        public String getId() { return this.label; }
    }

    /** The service is told by its name in _type, as ExternalSource names it. */
    public String getExternalSource() { return type; }

    public String getSourceType() { return type; }

    public String getSourceCode() { return type; }

    public String getExternalSourceId() { return type; }

    public String getExternalType() { return type; }

    /**
     * The only writer of type, so it sets what all five type getters return at once.
     */
    public void setType(String type) { this.type = type; }

    /** The link that opens the book in the service's app. */
    public String getExternalId() { return uri; }

    /**
     * Stored in the uri field, which getExternalId returns.
     */
    public void setUri(String uri) { this.uri = uri; }

    /** The book's page at the service, for a device without its app. */
    public String getExternalUrl() { return url; }

    /**
     * externalServiceId is read and written only through this pair of accessors.
     */
    public String getExternalServiceId() { return externalServiceId; }

    public void setExternalServiceId(String externalServiceId) { this.externalServiceId = externalServiceId; }

    /**
     * Simply returns the summary, so it is null until setSummary is called.
     */
    public String getDetailText() { return getSummary(); }

    /**
     * The Boolean is unboxed into a primitive, so passing null throws NullPointerException.
     */
    public void setSelected(Boolean selected) { this.selected = selected; }

    /**
     * Reads revision, the same field getRevision returns.
     */
    public Integer getShelfOrder() { return revision; }

    /**
     * Overwrites revision, so the value from an earlier setRevision is lost.
     */
    public void setShelfOrder(Integer order) { this.revision = order; }

    public boolean getShelfFlag() { return flag; }

    public void setShelfFlag(boolean flag) { this.flag = flag; }

    public String getShelfType() { return shelfType; }

    public void setShelfType(String shelfType) { this.shelfType = shelfType; }

    public String getShelfGroup() { return shelfGroup; }

    public void setShelfGroup(String shelfGroup) { this.shelfGroup = shelfGroup; }

    @Override
    public List getAuthors() { return null; }
    @Override
    public Integer getVolume() { return null; }
    @Override
    public boolean isDownloadComplete() { return false; }
    @Override
    public boolean isLoaded() { return false; }
    /**
     * Returns the value stored by setSelected, or false if it was never called.
     */
    @Override
    public boolean isSelected() { return selected; }
    @Override
    public void setCoverPath(String coverPath) { }
    @Override
    public void setExpireDate(Date date) { }
    /**
     * Replaces the value that getKeyword, getVersion and getTag use, and the name that later
     * setDownloadSize and updateProgress calls register. Entries already in chapters keep whatever
     * keyword was added before.
     */
    @Override
    public void setKeyword(String keyword) { this.keyword = keyword; }
    @Override
    public void setPageNumber(Integer pageNumber) { }
    @Override
    public void setSeriesNumber(Integer number) { }
    /** The loaders pass the cover URL here, kept where getStoreId reads it; the keyword stays the book's id. */
    @Override
    public void setVersion(String version) { this.storeId = version; }
    @Override
    public void setVolumeNumber(Integer number) { }
}
