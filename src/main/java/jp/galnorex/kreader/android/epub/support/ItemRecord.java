/*
 * Holds one record that Gson maps to and from JSON: each field marked @Expose is bound to the key
 * named in its @SerializedName, and most values, positions and sizes included, are kept as
 * strings. Setters fill the fields one by one, and timeStamp is the only value with a getter, so
 * the other annotated fields are read by Gson or by same-package code. The class is also
 * Java-serializable, which carries the nested BookItem list and StyleSizeData object along.
 */
package jp.galnorex.kreader.android.epub.support;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Default Java serialization writes every non-transient field, so any non-null BookItem or
 * StyleSizeData held here must itself be serializable or writing throws NotSerializableException.
 */
public class ItemRecord implements Serializable {
    @SerializedName("autoOrder")
    @Expose
    String autoOrder;
    @SerializedName("autoOrderHistory")
    @Expose
    String autoOrderHistory;
    @SerializedName("books")
    @Expose
    List<BookItem> books;
    @SerializedName("coverType")
    @Expose
    String coverType;
    @SerializedName("createDate")
    @Expose
    String createDate;
    @SerializedName("displayFlag")
    @Expose
    String displayFlag;
    @SerializedName("additionalInfo")
    @Expose
    StyleSizeData additionalInfo;
    @SerializedName("groupStatus")
    @Expose
    String groupStatus;
    /**
     * Width, height and the xPos/yPos coordinates are text, and nothing here checks or parses them
     * as numbers.
     */
    @SerializedName("height")
    @Expose
    String height;
    private long timeStamp;
    @SerializedName("instructionType")
    @Expose
    String instructionType;
    @SerializedName("manualOrderTime")
    @Expose
    String manualOrderTime;
    @SerializedName("originalId")
    @Expose
    String originalId;
    @SerializedName("shelfId")
    @Expose
    String shelfId;
    @SerializedName("shelfName")
    @Expose
    String shelfName;
    @SerializedName("skinId")
    @Expose
    String skinId;
    @SerializedName("skinSettingId")
    @Expose
    String skinSettingId;
    /**
     * Same Gson rule as timeStamp, and with no getter here, nothing outside this class reads it
     * directly.
     */
    private long updateTime;
    @SerializedName("width")
    @Expose
    String width;
    @SerializedName("xPos")
    @Expose
    String xPos;
    @SerializedName("yPos")
    @Expose
    String yPos;

    public long getTimeStamp() {
        return this.timeStamp;
    }

    public void setTimeStamp(long timestamp) {
        this.timeStamp = timestamp;
    }

    public void setSkinId(String nSkinId) {
        this.skinId = nSkinId;
    }

    public void setShelfId(String nShelfId) {
        this.shelfId = nShelfId;
    }

    public void setAdditionalInfo(StyleSizeData nAdditionalInfo) {
        this.additionalInfo = nAdditionalInfo;
    }

    public void setDisplayFlag(String nDisplayFlag) {
        this.displayFlag = nDisplayFlag;
    }

    public void setInstructionType(String nInstructionType) {
        this.instructionType = nInstructionType;
    }

    public void setXPos(String nXPos) {
        this.xPos = nXPos;
    }

    public void setYPos(String nYPos) {
        this.yPos = nYPos;
    }

    public void setWidth(String nWidth) {
        this.width = nWidth;
    }

    public void setHeight(String nHeight) {
        this.height = nHeight;
    }

    public void setGroupStatus(String nGroupStatus) {
        this.groupStatus = nGroupStatus;
    }

    public void setSkinSettingId(String nSkinSettingId) {
        this.skinSettingId = nSkinSettingId;
    }

    public void setUpdateTime(long nUpdateTime) {
        this.updateTime = nUpdateTime;
    }

    public void setAutoOrder(String pAutoOrder) {
        this.autoOrder = pAutoOrder;
    }

    public void setAutoOrderHistory(String pAutoOrderHistory) {
        this.autoOrderHistory = pAutoOrderHistory;
    }

    public void setOriginalId(String pOriginal) {
        this.originalId = pOriginal;
    }

    public void setCoverType(String pCoverType) {
        this.coverType = pCoverType;
    }

    public void setManualOrderTime(String pOrderTime) {
        this.manualOrderTime = pOrderTime;
    }

    public void setShelfName(String pShelfName) {
        this.shelfName = pShelfName;
    }

    public void setCreateDate(String pCreateDate) {
        this.createDate = pCreateDate;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show up in this
     * record.
     */
    public void setBooks(List<BookItem> pBookItem) {
        this.books = pBookItem;
    }
}
