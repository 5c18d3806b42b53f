package app.books.api;

import android.database.Cursor;
import android.text.format.Time;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import app.db.DatabaseHelper;

/**
 * One bookmark (a row of the sticky table): a named page of a book, with the page's progress
 * through the book (0 to 100, or null when unknown) and the time it was added. The server's
 * bookmark JSON carries the same values as bookmarkName, bookmarkPage, bookmarkNumber, pr and
 * bookmarkDate.
 */
public class Bookmark {
    private Integer id;
    private String name;
    private String pageUri;
    private int pageNumber;
    private Double stickyProgress;
    private long addedAt;

    /**
     * The cursor must hold the sticky table's columns.
     */
    public Bookmark(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex("_id"));
        this.name = cursor.getString(cursor.getColumnIndex("_name"));
        this.pageUri = cursor.getString(cursor.getColumnIndex("_page_uri"));
        this.pageNumber = cursor.getInt(cursor.getColumnIndex("_page_number"));
        this.stickyProgress = DatabaseHelper.getDouble(cursor, "_sticky_progress");
        this.addedAt = cursor.getLong(cursor.getColumnIndex("_added_at"));
    }

    /**
     * A progress that the server did not send arrives as NaN; the store then takes the one it
     * holds for the page.
     */
    public Bookmark(String name, String pageUri, int pageNumber, double progress, long addedAt) {
        this.name = name;
        this.pageUri = pageUri;
        this.pageNumber = pageNumber;
        this.stickyProgress = progress;
        this.addedAt = addedAt;
    }

    private Bookmark(String name) {
        this.name = name;
    }

    /**
     * The row shown when a book has no bookmark: only the name is set, so it has no page to go to.
     */
    public static Bookmark createDefault(String name) {
        return new Bookmark(name);
    }

    /**
     * Page position as a percentage, as Annotation computes it.
     */
    public static double computePercent(int page, int totalPage) {
        return Annotation.computePercent(page, totalPage);
    }

    public static double calculateProgress(int pageNumber, int pageNumbers) {
        return computePercent(pageNumber, pageNumbers);
    }

    /**
     * Whole percent, truncated toward zero: 99.9 gives "99".
     */
    public static String formatProgress(double progress) {
        return String.valueOf(new BigDecimal(progress).setScale(0, RoundingMode.DOWN).intValue());
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPageUri() {
        return pageUri;
    }

    public String getPage() {
        return pageUri;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public Integer getNumber() {
        return pageNumber;
    }

    public Double getStickyProgress() {
        return stickyProgress;
    }

    public Double getPr() {
        return stickyProgress;
    }

    public void setStickyProgress(double stickyProgress) {
        this.stickyProgress = stickyProgress;
    }

    public Date getAddedDate() {
        return new Date(addedAt);
    }

    /**
     * The added time as an RFC 3339 date-time, as the server's bookmarkDate is parsed.
     */
    public String getDate() {
        Time time = new Time();
        time.set(addedAt);
        return time.format3339(false);
    }
}
