/*
 * Abstract base for page layouts that keeps display settings and an optional [begin, end) page
 * range, and helps subclasses build lists of ItemInfo. addSingle and addSpread append entries for
 * one index and return the next index to use, so calls can be chained. Both range fields hold -1
 * until setPageRange validates and stores them, and the getters turn -1 into 0 and the current
 * page count.
 */
package jp.welvimex.android.chogazo.core;

import java.util.List;

import util001.framework.init.AppStrings;

public abstract class PageLayout
{
    //////////////////////////////////////////////////

    private String title = "";
    private String subtitle = "";
    private String description = "";
    private boolean fitWidth = true;
    private Alignment alignment = null;
    /**
     * 開始ページindex（-1 の場合は 0）
     */
    private int beginPage = -1;
    /**
     * 終了ページindex+1 （-1 の場合はページ数）
     */
    private int endPage = -1;
    private Alignment pageAlignment = null;

    //////////////////////////////////////////////////

    public abstract List getPages();

    public Alignment getPageAlignment() {
        return this.pageAlignment;
    }

    protected abstract ImageLoader getCache();

    public abstract int getPageCount();

    /**
     * get begin page index (0-based)
     */
    public int getBeginPageIndex() {
        return (this.beginPage == -1) ? 0 : this.beginPage;
    }

    /**
     * get end page index + 1 (0-based)
     */
    public int getEndPageIndex() {
        // While no range is set, getPageCount is called on each read, so the result follows the
        // subclass's current count.
        return (this.endPage == -1) ? getPageCount() : this.endPage;
    }

    public abstract boolean isSpread();

    public void setPageAlignment(Alignment pageAlignment) {
        this.pageAlignment = pageAlignment;
    }

    protected int addSingle(List l, PageEntry source, int pageIndex,
                            ScrollDirection scroll, Orientation orientation) {
        // A null source adds nothing and leaves the index unchanged.
        if (source == null) return pageIndex;
        l.add(new ItemInfo(source, Alignment.CENTER,
                           pageIndex, scroll, orientation));
        return pageIndex + 1;
    }

    /** add spread/doublePage (pair of PageEntry(s))
     *  @param l  List to which add ItemInfo
     *  @param left  entry placed on the LEFT
     *  @param right entry placed on the RIGHT
     *  @param index index of the spread
     *  @return next index
     */
    protected int addSpread(List l, PageEntry left, PageEntry right,
                            int index) {
        // With both entries null nothing is added and the index does not advance.
        if (left == null && right == null) {
            return index;
        }
        // Non-spread layouts add the left entry first, spread layouts the right one first; all
        // entries share one index, and index + 1 is returned whenever anything was added. Example:
        // with isSpread() true, left a, right b and index 4, b is added as RIGHT, then a as LEFT,
        // both at 4, and 5 is returned.
        if (!isSpread()) {
            if (left != null) {
                l.add(new ItemInfo(left, Alignment.LEFT, index));
                if (right != null) {
                    l.add(new ItemInfo(right, Alignment.RIGHT, index));
                }
                return index + 1;
            } else if (right != null) {
                l.add(new ItemInfo(right, Alignment.RIGHT, index));
            }
        }
        else {
            if (right != null) {
                l.add(new ItemInfo(right, Alignment.RIGHT, index));
                if (left != null) {
                    l.add(new ItemInfo(left, Alignment.LEFT, index));
                }
                return index + 1;
            } else if (left != null) {
                l.add(new ItemInfo(left, Alignment.LEFT, index));
            }
        }
        return index + 1;
    }

    /**
     * set page index (0-based) range, [beginIndex, endIndex)
     * @param beginIndex index of first page
     * @param endIndex index of last page + 1  (endIndex-beginIndex=pageCount)
     */
    public void setPageRange(int beginIndex, int endIndex) {
        // Checks run in order: negative begin, end past the page count, then an empty or reversed
        // range. With 10 pages, (2, 10) is stored, (0, 11) throws IndexOutOfBoundsException and
        // (3, 3) throws IllegalArgumentException; since begin is at least 0 and below end, the -1
        // sentinel can never be stored here.
        if (beginIndex < 0)
            throw new IndexOutOfBoundsException(
                "beginIndex = " + beginIndex);
        int pageCount = this.getPageCount();
        if (endIndex > pageCount)
            throw new IndexOutOfBoundsException(
                "endPageIndex(" + endIndex
                + ") > getPageCount(" + this.getPageCount()
                + AppStrings.suffix);
        if (beginIndex >= endIndex)
            throw new IllegalArgumentException(
                "beginIndex(" + beginIndex
                + ") >= endPageIndex(" + endIndex
                + AppStrings.suffix);
        this.beginPage = beginIndex;
        this.endPage = endIndex;
    }
}
