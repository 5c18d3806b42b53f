/*
 * Whether page items are hidden or displayed like ordinary pages.
 */
package epub;

public enum PageDisplayMode {
	HIDDEN, SHOWN_AS_NORMAL_PAGES
}
