package jp.galnorex.kreader.android.epub.support;

import java.io.Serializable;
import java.util.List;

/**
 * Shelf item record whose values are all kept as strings, apart from the two long times. Setters
 * store values without parsing or checks. Java serialization writes every field, so books and
 * additionalInfo need serializable runtime types.
 */
public class ItemRecord implements Serializable {
    /**
     * The annotation key repeats the field name, so renaming the field alone leaves the key
     * unchanged.
     */
    @w3.c_2("autoOrder")
    @w3.a_2
    String autoOrder;
    @w3.c_2("autoOrderHistory")
    @w3.a_2
    String autoOrderHistory;
    @w3.c_2("books")
    @w3.a_2
    List<BookItem> books;
    @w3.c_2("coverType")
    @w3.a_2
    String coverType;
    @w3.c_2("createDate")
    @w3.a_2
    String createDate;
    @w3.c_2("displayFlag")
    @w3.a_2
    String displayFlag;
    @w3.c_2("additionalInfo")
    @w3.a_2
    StyleSizeData additionalInfo;
    @w3.c_2("groupStatus")
    @w3.a_2
    String groupStatus;
    @w3.c_2("height")
    @w3.a_2
    String height;
    /**
     * Unlike the surrounding fields, this one has no annotations, so anything driven by them skips
     * it. Java serialization still writes it.
     */
    private long timeStamp;
    @w3.c_2("instructionType")
    @w3.a_2
    String instructionType;
    @w3.c_2("manualOrderTime")
    @w3.a_2
    String manualOrderTime;
    @w3.c_2("originalId")
    @w3.a_2
    String originalId;
    @w3.c_2("shelfId")
    @w3.a_2
    String shelfId;
    @w3.c_2("shelfName")
    @w3.a_2
    String shelfName;
    @w3.c_2("skinId")
    @w3.a_2
    String skinId;
    @w3.c_2("skinSettingId")
    @w3.a_2
    String skinSettingId;
    private long updateTime;
    @w3.c_2("width")
    @w3.a_2
    String width;
    @w3.c_2("xPos")
    @w3.a_2
    String xPos;
    @w3.c_2("yPos")
    @w3.a_2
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

    public void setCoverType(String pCoVerType) {
        this.coverType = pCoVerType;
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
     * Stores the caller's list itself, so later changes to that list show through this record.
     */
    public void setBooks(List<BookItem> pBookItem) {
        this.books = pBookItem;
    }
}
