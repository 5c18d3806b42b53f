/*
 * Mutable holder of viewer state read and written through plain getters and setters: visibility,
 * orientation, color mode, page total and label, viewport size, scale, offsets, padding and gap,
 * selected pages, load flag, path, current page, fit mode, zoom, two-page flag and row count.
 * Every setter except setSelectedPages stores its argument directly, with no range or consistency
 * checks between fields. Reference fields start non-null (HIDDEN, PORTRAIT, DEFAULT,
 * FILL_EACH_HALF, empty strings and an empty array), numeric fields start at zero and booleans at
 * false.
 */
package jp.welvimex.android.mars.core;

import java.util.Arrays;

import render.ColorMode;

public class ViewerSettings {

    /** ページの表示モード */
    private PageVisibilityMode visibility = PageVisibilityMode.HIDDEN;

    /** ページの表示向き */
    private Orientation orientation = Orientation.PORTRAIT;

    /** カラーモード */
    private ColorMode colorMode = ColorMode.DEFAULT;

    /** 総ページ数 */
    private int totalPages;

    /** ページラベル文字列 */
    private String label = "";

    /** ビューポートの幅 */
    private int viewWidth;

    /** ビューポートの高さ */
    private int viewHeight;

    /** ドキュメントの拡大率 */
    private float scale;

    /** オフセットX */
    private int offsetX;

    /** オフセットY */
    private int offsetY;

    /** 余白 */
    private int padding;

    /** ページ間余白 */
    private int gap;

    /** ビューポートに表示されるページインデックス */
    private int[] selectedPages = new int[0];

    /** 初期化完了フラグ */
    private boolean loaded;

    /**
     * Starts as the empty string rather than null; setPath stores whatever it is given, null
     * included.
     */
    private String path="";

    /**
     * Not compared with totalPages or selectedPages, so callers keep these consistent themselves.
     */
    private int currentPage;

    /**
     * 各ページの表示スケール調整方法。
     */
    private PageFitMode fillMode = PageFitMode.FILL_EACH_HALF;

    /**
     * 現在の拡大率。
     */
    private float zoom;

    /**
     * False until set; nothing here ties it to rowCount or selectedPages.
     */
    private boolean twoPage;

    /**
     * Zero until setRowCount is called.
     */
    private int rowCount;

  public void setPath(String path) {
    this.path = path;
  }

  public void setCurrentPage(int currentPage) {
    this.currentPage = currentPage;
  }
    /**
     * Returns a currently selected indexes of pages.
     *
     * @return array of page indexes
     */
    public int[] getSelectedPages() {
        // Returns the stored array itself, so writing into the result changes this object's
        // selection.
        return selectedPages;
    }

    /**
     * @param indexes indexes of pages that selected by viewport
     */
    public void setSelectedPages(int[] indexes) {
        // Copying means later writes to the caller's array do not reach this object; a null
        // argument throws NullPointerException when indexes.length is read.
        this.selectedPages = Arrays.copyOf(indexes, indexes.length);
    }

    public void setOffsetX(int offset) {
        this.offsetX = offset;
    }

    public void setOffsetY(int offset) {
        this.offsetY = offset;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public void setFillMode(PageFitMode fillMode) {
        this.fillMode = fillMode;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    /**
     * Only records the flag; no other field is reset or checked when it changes.
     */
    public void setLoaded(boolean isLoaded) {
        this.loaded = isLoaded;
    }

    public void setTwoPage(boolean twoPage) {
        this.twoPage = twoPage;
    }

    public void setVisibility(PageVisibilityMode visibility) {
        this.visibility = visibility;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public void setColorMode(ColorMode colorMode) {
        this.colorMode = colorMode;
    }

    /**
     * Stored as given, so zero or a negative count is accepted.
     */
    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Width and height are set separately and neither is checked for zero or negative values.
     */
    public void setViewWidth(int width) {
        this.viewWidth = width;
    }

    public void setViewHeight(int height) {
        this.viewHeight = height;
    }

    /**
     * Scale and zoom are separate fields; setting one leaves the other unchanged.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setGap(int gap) {
        this.gap = gap;
    }

    public PageVisibilityMode getVisibility() {
        return visibility;
    }

    public ColorMode getColorMode() {
        return colorMode;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public String getLabel() {
        return label;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public float getScale() {
        return scale;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public int getPadding() {
        return padding;
    }

    public int getGap() {
        return gap;
    }

    public String getPath() {
        return path;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public PageFitMode getFillMode() {
        return fillMode;
    }

    public float getZoom() {
        return zoom;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isTwoPage() {
        return twoPage;
    }

    public int getRowCount() {
        return rowCount;
    }

}
