/*
 * Plain holder for the text fields, page count, sort order and status of one search record, with a
 * getter and a setter per field and no logic of its own. Setters store values as given, without
 * checks, so any field may stay null or zero until it is set.
 */
package app.db;

class SearchRecord {
    private String pageTitle;
    /**
     * Kept as text, unlike pageCount, which is an int.
     */
    private String pageNumber;
    private String keyword;
    private String chapterName;
    private String description;
    private int    sortOrder;
    private int    pageCount;
    private String bookTitle;
    private String shortcutName;
    private String condition;
    /**
     * A plain int with no tie to any enum in this class; it stays 0 when never set.
     */
    private int    status;

    public int getStatus() {
        return status;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public String getShortcutName() {
        return shortcutName;
    }

    public String getCondition() {
        return condition;
    }

    public String getDescription() {
        return description;
    }

    public String getPageNumber() {
        return pageNumber;
    }

    public String getChapterName() {
        return chapterName;
    }

    public String getKeyword() {
        return keyword;
    }

    public int getPageCount() {
        return pageCount;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setKeyword(final String mKeyword) {
        this.keyword = mKeyword;
    }

    public void setShortcutName(final String mShortcutName) {
        this.shortcutName = mShortcutName;
    }

    public void setCondition(final String mCondition) {
        this.condition = mCondition;
    }

    public void setDescription(final String mDescription) {
        this.description = mDescription;
    }

    public void setPageNumber(final String mPageNumber) {
        this.pageNumber = mPageNumber;
    }

    public void setChapterName(final String mChapterName) {
        this.chapterName = mChapterName;
    }

    public void setPageTitle(final String mPageTitle) {
        this.pageTitle = mPageTitle;
    }

    public void setPageCount(final int mPageCount) {
        this.pageCount = mPageCount;
    }

    public void setBookTitle(final String mBookTitle) {
        this.bookTitle = mBookTitle;
    }

    public void setStatus(final int mStatus) {
        this.status = mStatus;
    }

    public void setSortOrder(final int mSortOrder) {
        this.sortOrder = mSortOrder;
    }
}
