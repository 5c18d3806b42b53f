/*
 * Each setting is a private field with one getter and one setter, and no method checks, copies or
 * derives a value. A field that was never set keeps Java's default of 0, 0.0, false or null.
 * Whether a cache matches the current settings is therefore decided only by the code that reads
 * these getters.
 */
package jp.welvimex.android.mars.core;

/**
 * The page counts that the engine worked out for one set of layout settings, kept so that a book
 * opened again with the same settings need not be counted anew. A plain holder: setters store what
 * they are given.
 */
public class PageCache {
    private int readingFromInitialPage;
    private PageVisibilityMode nonLinearMode;
    private int nominalWidth;
    private int nominalHeight;
    /**
     * Like every int here, this defaults to 0 until it is set, and a reader cannot tell that apart
     * from a stored 0.
     */
    private int intervalSpace;
    private Orientation displayOrientation;
    private boolean twoPageSpread;
    /**
     * Despite its name, this field holds a PageFitMode (FILL_EACH_HALF, EQUAL_SCALE or
     * JOIN_CENTER), or null until it is set.
     */
    private PageFitMode pageRendererType;
    private int fontSize;
    private FontFamily fontFamily;
    /**
     * Both scale fields default to 0.0, not 1.0, when they are never set.
     */
    private float lineHeightScale;
    private float textScale;
    private boolean displayRuby;
    private int marginTop;
    private int marginBottom;
    private int marginLeft;
    private int marginRight;
    /**
     * Both style sheets are held as given, and each is null until it is set.
     */
    private String styleSheet;
    private String baseStyleSheet;
    /** ページ数 (スパイン項目ごと) */
    private int[] pageNumbers;

    public int getReadingFromInitialPage() {
        return readingFromInitialPage;
    }

    public void setReadingFromInitialPage(int readingFromInitialPage) {
        this.readingFromInitialPage = readingFromInitialPage;
    }

    public PageVisibilityMode getNonLinearMode() {
        return nonLinearMode;
    }

    public void setNonLinearMode(PageVisibilityMode nonLinearMode) {
        this.nonLinearMode = nonLinearMode;
    }

    public int getNominalWidth() {
        return nominalWidth;
    }

    public void setNominalWidth(int nominalWidth) {
        this.nominalWidth = nominalWidth;
    }

    public int getNominalHeight() {
        return nominalHeight;
    }

    public void setNominalHeight(int nominalHeight) {
        this.nominalHeight = nominalHeight;
    }

    public int getIntervalSpace() {
        return intervalSpace;
    }

    public void setIntervalSpace(int intervalSpace) {
        this.intervalSpace = intervalSpace;
    }

    public Orientation getDisplayOrientation() {
        return displayOrientation;
    }

    public void setDisplayOrientation(Orientation displayOrientation) {
        this.displayOrientation = displayOrientation;
    }

    public boolean isTwoPageSpread() {
        return twoPageSpread;
    }

    public void setTwoPageSpread(boolean twoPageSpread) {
        this.twoPageSpread = twoPageSpread;
    }

    public PageFitMode getPageRendererType() {
        return pageRendererType;
    }

    public void setPageRendererType(PageFitMode pageRendererType) {
        this.pageRendererType = pageRendererType;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public FontFamily getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(FontFamily fontFamily) {
        this.fontFamily = fontFamily;
    }

    public float getLineHeightScale() {
        return lineHeightScale;
    }

    /**
     * No range check is made, so a zero or negative scale is stored as given.
     */
    public void setLineHeightScale(float lineHeightScale) {
        this.lineHeightScale = lineHeightScale;
    }

    public float getTextScale() {
        return textScale;
    }

    public void setTextScale(float textScale) {
        this.textScale = textScale;
    }

    public boolean isDisplayRuby() {
        return displayRuby;
    }

    public void setDisplayRuby(boolean displayRuby) {
        this.displayRuby = displayRuby;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public void setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(int marginRight) {
        this.marginRight = marginRight;
    }

    public String getStyleSheet() {
        return styleSheet;
    }

    public void setStyleSheet(String styleSheet) {
        this.styleSheet = styleSheet;
    }

    public String getBaseStyleSheet() {
        return baseStyleSheet;
    }

    public void setBaseStyleSheet(String baseStyleSheet) {
        this.baseStyleSheet = baseStyleSheet;
    }

    /**
     * The stored array itself is returned, not a copy, so writing into it changes this cache. The
     * result is null until setPageNumbers is called.
     */
    public int[] getPageNumbers() {
        return pageNumbers;
    }

    /**
     * The caller's array is kept by reference, so later changes the caller makes to it show
     * through this cache.
     */
    public void setPageNumbers(int[] pageNumbers) {
        this.pageNumbers = pageNumbers;
    }
}
