/*
 * Mutable parameter bag of page size, title, author, zoom limits and two layout flags, with public
 * fields and no validation.
 */
package jp.welvimex.android.mars.core;

public class PageRenderRequest {

    /**
     * ページ幅（px）。
     */
    public int width;

    /**
     * ページ高（px）。
     */
    public int height;

    public String title;
    public String author;
    public float minZoom;
    public float maxZoom;
    public boolean fitToWidth;
    public boolean smoothScroll;
}
