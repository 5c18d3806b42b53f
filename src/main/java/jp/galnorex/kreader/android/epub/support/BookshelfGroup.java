/*
 * Gson-mapped bookshelf set. The @Expose fields carry the set's id, name, ordering and sort
 * settings, plus its list of ItemRecord entries, under the JSON keys in @SerializedName. id and
 * modifiedTime have no @Expose or @SerializedName, so a Gson built to require @Expose skips them.
 * Those two are set and read only through their accessors.
 */
package jp.galnorex.kreader.android.epub.support;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class BookshelfGroup implements Serializable {
    @Expose
    @SerializedName("setId")
    String bookshelfSetId;

    @Expose
    @SerializedName("setName")
    String name;

    @Expose
    @SerializedName("autoOrder")
    String autoOrder;

    @Expose
    @SerializedName("manualOrderTime")
    String manualOrderTime;

    @Expose
    @SerializedName("instructionType")
    String instructionType;

    @Expose
    @SerializedName("bookshelfsort")
    String sortType;

    /**
     * setBookshelves assigns this field directly and getBookshelves returns it as is; it stays
     * null until it is set or parsed.
     */
    @Expose
    @SerializedName("bookshelves")
    List<ItemRecord> bookshelves;

    private long id;
    private long modifiedTime;


    public void setAutoOrder(String autoOrder) {
        this.autoOrder = autoOrder;
    }

    public void setBookshelfSetId(String bookshelfSetId) {
        this.bookshelfSetId = bookshelfSetId;
    }

    /**
     * Takes a raw List, so elements are not checked as ItemRecord when assigned.
     */
    public void setBookshelves(List bookshelves) {
        this.bookshelves = bookshelves;
    }


    public void setId(long id) {
        this.id = id;
    }

    public void setInstructionType(String instructionType) {
        this.instructionType = instructionType;
    }

    public void setManualOrderTime(String manualOrderTime) {
        this.manualOrderTime = manualOrderTime;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setName(String name) {
        this.name = name;
    }


    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    /**
     * Returns a raw List, so callers must cast the elements themselves.
     */
    public List getBookshelves() {
        return this.bookshelves;
    }

    public long getId() {
        return this.id;
    }

    public long getModifiedTime() {
        return this.modifiedTime;
    }
}
