/*
 * Wraps a list of book entries together with a separate selection list, and presents the whole as
 * one BookInfoSource so it can sit where single books are expected. Only a few members carry
 * behaviour: the constructor keeps the entry list and starts with an empty selection, setSelected
 * refills the selection, and allSelected and applySelection compare the two lists. setPageNumber
 * stores a number that getDefaultId later returns, and the ready flag is read and written through
 * isReady and setReady. The other interface members return null, false, zero or an empty array, or
 * do nothing, so callers get no per-book data from the wrapper itself.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.ReadingState;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.format.Time;

import app.db.BookshelfStore2;
import app.valvizo.ReflectFile;
import app.license.EpubContent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.galnorex.kreader.android.epub.support.FontStorageType;

import org.json.JSONObject;

public class BookshelfItem implements Serializable, BookInfoSource {
	/**
	 * Entry list exactly as the caller passed it, kept by reference and not copied. applySelection
	 * casts each element to BookInfoSource, so an element of another type throws
	 * ClassCastException there.
	 */
	private final List items;
    /**
     * Selection list owned by this object, created empty in the constructor and never reassigned.
     * setSelected refills it in place, so a reference obtained from getSelected keeps seeing the
     * current selection.
     */
    private final List selected;
    /**
     * Starts true in the constructor and changes only through setReady.
     */
    private boolean ready;
    /**
     * Null until setPageNumber is first called; getDefaultId returns whatever number was last
     * passed there, null included.
     */
    private Integer index;

    @Override
	public ReflectFile createLoader(final Context context,
									final String sessionId,
									final FontStorageType storage) {
		return null;
	}

    @Override
	public Double getPrice() {
		return null;
	}
    
    /**
     * Does nothing whatever force says; runSync, syncWithServer and updateFromServer below are
     * empty as well, so no sync work starts from this object.
     */
    @Override
	public void startSync(final BookshelfStore2 store,
						  final Activity activity,
						  final boolean force) {
	}

    @Override
	public Date getPurchaseDate() {
		return null;
	}

    /**
     * A null list is stored as is; allSelected and applySelection then throw NullPointerException,
     * and getItems returns null.
     */
    public BookshelfItem(final List items) {
        this.items = items;
        this.selected = new ArrayList();
        this.ready = true;
    }

    @Override
	public void runSync(final Context context, final BookshelfStore2 store) {
	}

    @Override
	public ReadingState getSyncState() {
		return null;
	}

    @Override
	public void setTimestamp(final Long timestamp) {
	}

    /**
     * Entries are matched by equals. An empty items list counts as all selected, and extra entries
     * in selected don't change the answer. Example: items [a, b] with selected [b, a, c] gives
     * true, while selected [a] gives false.
     */
    boolean allSelected() {
        return this.selected.containsAll(this.items);
    }

    // Marks each book as checked when it is part of the selection.
    void applySelection() {
        final Iterator iterator = this.items.iterator();
        while (iterator.hasNext()) {
            // Every entry gets setChecked, with false as well as true, so an entry dropped from
            // selected is cleared rather than left checked from an earlier pass. Example: items
            // [a, b, c] with selected [b] calls setChecked(false) on a, true on b and false on c.
            // Each contains call scans the ArrayList, so one pass costs about items times selected
            // comparisons.
            final BookInfoSource book = (BookInfoSource) iterator.next();
            book.setChecked(this.selected.contains(book));
        }
    }

    @Override
	public Integer getPriority() {
		return null;
	}
    
    @Override
	public int getStatus() {
		return 0;
	}
    
    @Override
	public void syncWithServer(final BookshelfStore2 store,
			  				   final Activity activity) {
	}

	public void showDetail(final Activity activity) {
	}

    /**
     * Answers false whatever selected holds; the selection is read through getSelected and
     * allSelected instead.
     */
    @Override
	public boolean isSelected() {
		return false;
	}
    
    /**
     * fillFromMap ignores its record, and validateMap, restoreFromMap and parseRecord below return
     * false without reading theirs, so loading from a map puts no data into this object.
     */
    @Override
	public void fillFromMap(final HashMap record,
			   				final ReflectFile loader,
			   				final Context context) {
	}

    @Override
	public String getCopyright() {
		return null;
	}

    @Override
	public boolean validateMap(final HashMap record, final Context context) {
		return false;
	}
    
    @Override
	public String getStoreId() {
		return null;
	}

    @Override
	public void setPrice(final Double price) {
	}
    
    @Override
	public boolean restoreFromMap(final HashMap record, final Context context) {
		return false;
	}

    @Override
	public String getVersion() {
		return null;
	}
    
    @Override
	public void setExpireDate(final Date expireDate) {
	}

    @Override
	public boolean isPinned() {
		return false;
	}
    
    @Override
	public boolean parseRecord(final HashMap record,
						       final ReflectFile loader,
						       final String serverName,
						       final Context context) {
		return false;
	}

    @Override
	public String getIsbn() {
		return null;
	}
    
    @Override
	public Date getCreatedDate() {
		return null;
	}

    @Override
	public void setVolumeCount(final Integer volumeCount) {
	}

    /**
     * Paired with setPageNumber, which is the only method that writes index.
     */
    @Override
	public Integer getDefaultId() { return index; }

    @Override
	public FontStorageType getEpubSource(final Context context) { return null; }
    
	public void setSerialNumber(final Integer serialNumber) {
	}

    @Override
	public String getSeries() {
		return null;
	}
    
	public void setRevision(final Integer revision) {
	}

    @Override
	public Integer getChapterCount() {
		return null;
	}
    
    @Override
	public String getCategory() {
		return null;
	}

    @Override
	public void setRead(final boolean read) {
	}
    
    @Override
	public String getFilePath() {
		return null;
	}

    @Override
	public boolean isAvailable(final Context context) {
		return false;
	}
    
    @Override
	public void setLanguage(final String language) {
	}

    @Override
	public String getServerName(final Context context) {
		return null;
	}

    /**
     * Package-private, like isReady, so only code in this package can change or read the flag.
     */
    void setReady(final boolean ready) {
        this.ready = ready;
    }

    boolean isReady() {
        return this.ready;
    }

    @Override
	public String getPublisher() {
		return null;
	}
    
    @Override
	public boolean isBookmarked() {
			return false;
	}

    @Override
	public void setTags(final String[] tags) {
	}

    @Override
	public void setSeries(final String series) {
	}

	public void setSubtitle(final String subtitle) {
	}
    
    @Override
	public void updateProgress(final long ts, final int percent) {
	}

    @Override
	public Integer getVolume() {
		return null;
	}

    @Override
	public int getReadingMinutes(final Context context, final Time time) { return 0; }
    
    @Override
	public void setPublisher(final String publisher) {
	}

    /**
     * Unchecked cast that returns the same list object, not a copy, so changes made through it
     * change items. An element of another type only fails later, when it is read as a
     * BookInfoSource.
     */
    public List<BookInfoSource> getItems() {
        return (List<BookInfoSource>) this.items;
    }

    @Override
	public void setSample(final boolean sample) {
	}

    /**
     * Returns a new empty array on each call, unlike the other getters here that return null, so
     * callers can loop over the result without a null check.
     */
    @Override
	public String[] getTags() {
		return new String[0];
	}

    @Override
	public void fetchDetails(final Uri contentsUri,
							 final JSONObject element,
							 final Activity activity,
							 final EpubContent epubContent) {
	}

    @Override
	public void setCoverPath(final String coverPath) {
	}

    @Override
	public void setReadingProgress(final int progress) {
	}
    
    @Override
	public boolean isExpired() {
		return false;
	}

	public void setAvailability(final boolean available) {
	}
    
    @Override
	public void setUrl(final String url) {
	}
    
    @Override
	public void setGenre(final String genre) {
	}

    @Override
	public boolean isLocked() {
		return false;
	}

    @Override
	public boolean isSample() {
		return false;
	}

    @Override
	public void setSyncState(final ReadingState syncState) {
	}

    @Override
	public long getTimestamp() {
		return 0;
	}

    @Override
	public void setDownloadDate(final Date downloadDate) {
	}

    @Override
	public String getSubtitle() {
		return null;
	}
    
    @Override
	public void setAuthorKana(final String authorKana) {
	}

    @Override
	public Date getLastRead() {
		return null;
	}
    
    @Override
	public boolean isCompleted() {
		return false;
	}

    @Override
	public Date getDeletedDate() {
		return null;
	}
    
	public void setPriority(final Integer priority) {
	}
    
    @Override
	public boolean isPurchased() {
		return false;
	}

    @Override
	public Integer getPageNumber() {
		return null;
	}
    
    @Override
	public boolean isDownloaded() {
		return false;
	}

    @Override
	public String getKeyword() {
		return null;
	}

    @Override
	public boolean isHidden() {
		return false;
	}
    
    @Override
	public void setId(final long id) {
	}

	public void setModifiedTime(final long modifiedTime) {
	}

    @Override
	public String getLocalPath(final Context context) { return null; }
    
    @Override
	public Integer getRating() {
		return null;
	}

    @Override
	public long getId() {
		return 0;
	}
    
    @Override
	public long getFileSize() {
		return 0;
	}

    @Override
	public boolean isDownloadComplete() {
		return false;
	}

    @Override
	public void setKeyword(final String keyword) {
	}

    @Override
	public String getTitle() {
		return null;
	}

    @Override
	public boolean isNew() {
		return false;
	}
	
    @Override
	public String getAuthorKana() {
		return null;
	}

    @Override
	public void setPurchaseDate(final Date date) {
	}

    @Override
	public String getFormat() {
		return null;
	}

    @Override
	public void setTag(final String tag) {
	}

    @Override
	public void setLastRead(final Date lastRead) {
	}
    
    @Override
	public Integer getPageTotal() {
		return null;
	}

    @Override
	public void updateFromServer(final Context context,
								 final BookshelfStore2 store) {
	}

    @Override
	public Date getDownloadDate() {
		return null;
	}
    
    @Override
	public ReflectFile getLoader(final Context context) {
		return null;
	}

    @Override
	public String getGenre() {
		return null;
	}

    @Override
	public void setRank(final Integer rank) {
	}
    
    @Override
	public boolean isRemovable(final Context context) {
		return false;
	}

    @Override
	public void setPublishDate(final Date date) {
	}

    @Override
	public List getChapters() {
		return null;
	}

    @Override
	public Integer getRevision() {
		return null;
	}

    @Override
	public String getLanguage() {
		return null;
	}

    @Override
	public void setFilePath(final String filePath) {
	}

    @Override
	public String getCoverUrl() {
		return null;
	}

    @Override
	public void setVolumeNumber(final Integer volumeNumber) {
	}

    @Override
	public boolean isOnShelf(final Context context) {
		return false;
	}

    @Override
	public void setPageTotal(final Integer pageTotal) {
	}

    @Override
	public long getModifiedTime() {
		return 0;
	}

    @Override
	public void setAuthorName(final String authorName) {
	}

    @Override
	public void setPurchased(final boolean purchased) {
	}

    @Override
	public String getSeriesId() {
		return null;
	}

    @Override
	public String getThumbnailUrl() {
		return null;
	}

    @Override
	public List getAuthors() {
		return null;
	}

    @Override
	public void setFileSize(final long fileSize) {
	}

    @Override
	public void setDownloadSize(final long downloadSize) {
	}

    @Override
	public String getDescription() {
		return null;
	}

    @Override
	public String getAuthor() {
		return null;
	}

    @Override
	public Date getExpireDate() {
		return null;
	}

    @Override
	public int getFontSize() {
		return 0;
	}

    @Override
	public String getExtension() {
		return null;
	}

    @Override
	public boolean isRead() {
		return false;
	}
    
    @Override
	public String getCoverPath() {
		return null;
	}
    
    @Override
	public void setChapters(final List chapters) {
	}
    
	public void setCopyright(final String copyright) {
	}

    /**
     * The argument goes into index and comes back only through getDefaultId. Passing null resets
     * that value to null.
     */
    @Override
	public void setPageNumber(final Integer pageNumber) { this.index = pageNumber; }

    @Override
	public void setFavorite(final boolean favorite) {
	}
    
	public Integer getVolumeCount() {
		return null;
	}

    @Override
	public void setDescription(final String description) {
	}
    
    @Override
	public void setChapterCount(final Integer chapterCount) {
	}

    @Override
	public void setSummary(final String summary) {
	}

    @Override
	public void setIsbn(final String isbn) {
	}

    /**
     * Returns the live selection list, not a copy, so adding to it or removing from it changes
     * what allSelected and applySelection see.
     */
    public List getSelected() {
        return this.selected;
    }

    /**
     * Clears before copying, so afterwards the selection holds exactly the elements of list in its
     * order, duplicates included. A null list makes addAll throw NullPointerException after the
     * old selection is already cleared. Passing getSelected() itself clears the source first and
     * leaves the selection empty.
     */
    public void setSelected(final List list) {
        this.selected.clear();
        this.selected.addAll(list);
    }

    @Override
	public String getSummary() {
		return null;
	}
    
    @Override
	public String getSortKey() {
		return null;
	}

    @Override
	public String getTag() {
		return null;
	}

    @Override
	public void setStatus(final int status) {
	}

	public Integer getSerialNumber() {
		return null;
	}
    
    @Override
	public void setCategory(final String category) {
	}

    @Override
	public void setHidden(final boolean hidden) {
	}

    @Override
	public void setStoreId(final String storeId) {
	}

    @Override
	public String getUrl() {
		return null;
	}

    @Override
	public boolean isSynced(final Context context) {
		return false;
	}

	public boolean isFavorite() {
			return false;
	}

	public String getVolumeId() {
		return null;
	}

    @Override
	public void setVersion(final String version) {
	}

    @Override
	public long getDownloadSize(final Context context) { return 0; }
    
    @Override
	public void setSeriesId(final String seriesId) {
	}
    
    @Override
	public void setThumbnailUrl(final String thumbnailUrl) {
	}

    /**
     * Returns null, so this object gives no map for storage, matching restoreFromMap, which always
     * returns false.
     */
    @Override
	public HashMap toMap(final Context context) { return null; }
    
    @Override
	public void setOrderIndex(final Integer orderIndex) {
	}

	@Override
	public Integer getLastPage() {
		return null;
	}

	@Override
	public Integer getRank() {
		return null;
	}

	@Override
	public String getStatusText() {
		return null;
	}

	@Override
	public boolean isLoaded() {
		return false;
	}

	/**
	 * A group has no file of its own to read.
	 */
	@Override
	public void openReader(final Activity activity) {
	}

	@Override
	public void setFormat(final String format) {
	}

	@Override
	public void setLastPage(final Integer lastPage) {
	}

	@Override
	public void setNew(final boolean isNew) {
	}

	@Override
	public void setRating(final Integer rating) {
	}

	@Override
	public void setSeriesNumber(final Integer number) {
	}

	@Override
	public void setSize(final long size) {
	}

	@Override
	public void setTitle2(final String title) {
	}
}
