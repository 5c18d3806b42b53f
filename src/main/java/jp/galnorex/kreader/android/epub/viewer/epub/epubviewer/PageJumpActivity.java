/*
 * Shows a book's table of contents as an expandable list in a sized dialog, marks the entry for
 * the reader's current position, and returns the URL of a tapped entry to the parent activity.
 * onCreate reads the entries and positions from intent extras into static fields, builds the
 * adapter, then picks one of three matching strategies depending on the book's hidden flag and
 * whether a high-speed position was supplied. After an entry is highlighted, expandPath rebuilds
 * the hierarchy from each entry's level, everything is collapsed, and only the branches holding a
 * highlighted entry are reopened. Highlighting must happen before expandSelectedBranch runs,
 * because that method searches for highlighted entries.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import jp.galnorex.kreader.android.epub.R;
import app.bookshelf.ui.BookInfoSource;

import app.db.BookshelfStore2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.galnorex.kreader.android.epub.books.BookListAdapter2.AdapterNode;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.viewer.comicviewer.ComicViewerActivity;

import util001.framework.init.AppStrings;

public class PageJumpActivity extends SizedDialogActivity
{
    /**
     * Static state shared by every instance, filled from intent extras in onCreate; currentPoints
     * and hispeedCurrentPoints may later be cut at AppStrings.separator by the highlight methods.
     */
    public static List navPoints;
    public static BookInfoSource book;
    public static String currentPoints;
    public static String hispeedCurrentPoints;

    /**
     * Captures the last run of digits that is followed by at least one non-digit up to the end,
     * e.g. "p0012.xhtml" gives "0012", read as 12; "page12" has no trailing non-digit and does not
     * match.
     */
    private static final Pattern pageNumberPattern = Pattern.compile("(\\d+)\\D+$");

    private ExpandableListView expandableListView;
    private PageJumpListAdapter navAdapter;

    /**
     * One table-of-contents entry; Serializable so a list of them can travel as an intent extra.
     * The highlighted flag starts false and can only be set, never cleared. A level of -1 stops
     * tree building in expandPath.
     */
    public static class NavPoint implements Serializable
    {
        private final String title;
        private final String url;
        private final int level;
        private boolean highlighted;

        public NavPoint(String title, String url, int level)
        {
            this.title = title;
            this.url = url;
            this.level = level;
            this.highlighted = false;
        }

        String getTitle()
        {
            return this.title;
        }

        int getLevel()
        {
            return this.level;
        }

        public String getUrl()
        {
            return this.url;
        }

        boolean isHighlighted()
        {
            return this.highlighted;
        }

        void highlight()
        {  	
            this.highlighted = true;
        }
    }

    /**
     * Used for hidden books with no high-speed position: when no URL matches exactly, highlights
     * the numbered entry whose page number is the largest one not above the current page number.
     */
    private void highlightPagePoints()
    {
        if (navPoints == null || navPoints.isEmpty()) {
            return;
        }

        if (highlightNavPoint(currentPoints)) {
            return;
        }
        else if (currentPoints.contains(AppStrings.separator)) {
            currentPoints = currentPoints.substring(0, currentPoints.indexOf(AppStrings.separator));
        }

        final Matcher matcher = pageNumberPattern.matcher(currentPoints);
        // An unparsable current page gives Long.MIN_VALUE, so no entry's number is ever reached
        // and nothing is highlighted.
        long pageNum = (matcher.find() && EpubTextUtils.isLongNumeric(matcher.group(1))) ? Long.parseLong(matcher.group(1)) : Long.MIN_VALUE;

        // Falls back to 0 when no entry URL carries a number.
        long minPageNum = findMinPageNumber();
        Long secondPageNum = null;
        int lastNumberedIndex = -1;

        int i;
        for (i = 0; i < navPoints.size(); ++i) {
            final NavPoint navPoint = (NavPoint) navPoints.get(i);

            if (EpubTextUtils.isNullOrEmpty(navPoint.getUrl())) {
                continue;
            }
            String navPointUrl;
            if (navPoint.getUrl().contains(AppStrings.separator)) {
                navPointUrl = navPoint.getUrl().substring(0, navPoint.getUrl().indexOf(AppStrings.separator));
            }
            else {
                navPointUrl = navPoint.getUrl();
            }

            final Matcher navPointMatcher = pageNumberPattern.matcher(navPointUrl);
            if (!navPointMatcher.find() || !EpubTextUtils.isLongNumeric(navPointMatcher.group(1))) {
                continue;
            }
            final long indexPageNum = Long.parseLong(navPointMatcher.group(1));

            // entries before the one with the smallest page number are skipped
            if (secondPageNum == null) {
                if (minPageNum != indexPageNum) {
                    continue;
                }
                secondPageNum = indexPageNum;
            }
            // Example with entry pages 3, 10, 20 and current page 15: entries 3 and 10 are passed
            // and recorded, then 20 is larger, so the entry for 10 is highlighted.
            if (pageNum >= indexPageNum) {
                lastNumberedIndex = i;
                // the last entry is highlighted when the page is at or beyond it
                if (navPoints.size() - 1 == i) {
                    if (pageNum >= indexPageNum) {
                        ((NavPoint) navPoints.get(i)).highlight();
                    }
                }
                continue;
            }
            if (secondPageNum == null) {
                return;
            }
            // A current page below the smallest entry page leaves the loop to finish with nothing
            // highlighted; otherwise lastNumberedIndex is valid here, since the minimum entry
            // itself was recorded.
            if (pageNum >= secondPageNum) {
                ((NavPoint) navPoints.get(lastNumberedIndex)).highlight();
                return;
            }
        }
    }

    private void initExpandableList()
    {
        navAdapter = new PageJumpListAdapter(this, navPoints);

        expandableListView = ((ExpandableListView) findViewById(R.id.spine_list));
        expandableListView.setAdapter(navAdapter);
        expandableListView.setGroupIndicator(null);
        // Returning true consumes group taps, so groups cannot be collapsed by the user; all
        // groups are opened just below.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        for (int i = 0; i < navAdapter.getGroupCount(); ++i) {
            expandableListView.expandGroup(i);
        }
    }

    private void returnSelectedUri(String uri) {
        final Intent intent = new Intent();
        intent.putExtra("selectPageUri", uri);

        // The result goes to the parent activity under "selectPageUri", not to this activity.
        getParent().setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns the adapter page index of the first highlighted entry, or -1 when none is
     * highlighted.
     */
    private int findCurrentIndex() {
        for (int i = 0, count = navAdapter.getPageCount(); i < count; ++i) {
            final NavPoint navPoint = (NavPoint) navAdapter.getPageAt(i).getContent();
            if (navPoint.isHighlighted()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans the same stripped-URL page numbers as highlightPagePoints and returns the smallest, or
     * 0 when there are none.
     */
    private Long findMinPageNumber()
    {
        final ArrayList pageNumList = new ArrayList();

        for (int i = 0; i < navPoints.size(); ++i) {
            final NavPoint navPoint = (NavPoint) navPoints.get(i);
            if (EpubTextUtils.isNullOrEmpty(navPoint.getUrl()))
                continue;
            String navPointUrl;
            if (navPoint.getUrl().contains(AppStrings.separator)) {
                navPointUrl = navPoint.getUrl().substring(0, navPoint.getUrl().indexOf(AppStrings.separator));
            }
            else {
                navPointUrl = navPoint.getUrl();
            }

            final Matcher navPointMatcher = pageNumberPattern.matcher(navPointUrl);
            if (navPointMatcher.find() && EpubTextUtils.isLongNumeric(navPointMatcher.group(1))) {
                pageNumList.add(Long.valueOf(Long.parseLong(navPointMatcher.group(1))));
            }
        }

        if (pageNumList.isEmpty()) {
            return Long.valueOf(0L);
        }
        Collections.sort(pageNumList);
        return (Long) pageNumList.get(0);
    }

    // Builds the tree of nav points from index on, below node at the given level
    private int expandPath(List navPoints, int index, AdapterNode node, int level)
    {
        if (navPoints == null) {
            return -1;
        }
        if (index < 0 || index >= navPoints.size()) {
            return -1;
        }

        int currentNavPointLevel = ((NavPoint) navPoints.get(index)).getLevel();
        // A level of -1 ends the walk and returns the index where it stopped; running past the end
        // returns -1.
        if (currentNavPointLevel == -1) {
            return index;
        }

        // Same level: the entry becomes a child of node, and the next entry is tried one level
        // deeper so it can nest under this one.
        if (currentNavPointLevel == level) {
            AdapterNode newNode = node.addChild(navPoints.get(index));
            return expandPath(navPoints, index + 1, newNode, level + 1);
        }
        // Shallower entry: climb to the parent and retry the same index, one level up at a time;
        // levels 1, 1, 0 after a level-0 start put both 1s under the first entry, then climb twice
        // for the 0.
        if (currentNavPointLevel < level) {
            AdapterNode pageNode = node.getParent2();
            return expandPath(navPoints, index, pageNode, level - 1);
        }
        // Deeper entry that skips a level, e.g. 0 then 2: a placeholder with a null URL is
        // inserted at the missing level and the walk descends into it.
        AdapterNode layerNode = node.addChild(new NavPoint("layer does not exist!", null, level));
        return expandPath(navPoints, index, layerNode, level + 1);
    }

    /**
     * Depth-first walk; at a highlighted entry it calls propagateExpanded(true) on that entry's
     * parent and does not descend further, otherwise it visits every child.
     */
    private void expandSelectedBranch(AdapterNode node)
    {
        if ((node.getContent() instanceof NavPoint) && ((NavPoint) node.getContent()).isHighlighted()) {
            node.getParent2().propagateExpanded(true);
        } else {
            if (node.getChildren() == null) {
                return;
            }
            Iterator localIterator = node.getChildren().iterator();
            while (localIterator.hasNext()) {
                AdapterNode adapterNode = (AdapterNode) localIterator.next();
                expandSelectedBranch(adapterNode);
            }
        }
    }

    /**
     * Used for books that are not hidden: first an exact URL match, then a match with both sides
     * cut at AppStrings.separator, so entries differing only after the separator still match.
     */
    private void highlightCurrentPoint() {
        if (navPoints == null || navPoints.isEmpty()) {
            return;
        }

        if (currentPoints == null) {
            return;
        }
        if (highlightNavPoint(currentPoints)) {
            return;
        }
        else if (currentPoints.contains(AppStrings.separator)) {
            currentPoints = currentPoints.substring(0, currentPoints.indexOf(AppStrings.separator));
        }
        // The first entry whose stripped URL equals the stripped current position is highlighted,
        // and the loop stops there.
        for (int i = 0; i < navPoints.size(); ++i) {
            final NavPoint navPoint = (NavPoint) navPoints.get(i);
            if (EpubTextUtils.isNullOrEmpty(navPoint.getUrl()))
                continue;
            if (EpubTextUtils.isNullOrEmpty(navPoint.getUrl()))
                continue;
            String navPointUrl;
            if (navPoint.getUrl().contains(AppStrings.separator)) {
                navPointUrl = navPoint.getUrl().substring(0, navPoint.getUrl().indexOf(AppStrings.separator));
            }
            else {
                navPointUrl = navPoint.getUrl();
            }

            if (navPointUrl.equals(currentPoints)) {
                navPoint.highlight();
                break;
            }
        }
    }

    /**
     * Highlights the first entry whose full URL equals targetUrl and returns true; entries with no
     * URL are skipped.
     */
    private boolean highlightNavPoint(String targetUrl)
    {
        for (int i = 0; i < navPoints.size(); ++i) {
            final NavPoint navPoint = (NavPoint) navPoints.get(i);
            KReaderLog.info("navPointUrl : " + navPoint.getUrl());
            if (EpubTextUtils.isNullOrEmpty(navPoint.getUrl()))
                continue;
            if (!navPoint.getUrl().equals(targetUrl))
                continue;
            navPoint.highlight();

            return true;
        }
        return false;
    }
    /**
     * Used for hidden books with a high-speed position: when no exact match exists, walks the
     * comic viewer's file list and highlights the entry for the current page or, failing that, for
     * the first later page that has an entry.
     */
    private void highlightHispeedPoints(){

        KReaderLog.warn("setHispeedHighlightCurrentPoints : " + hispeedCurrentPoints);
        if (navPoints == null) {
            return;
        }

        if (EpubTextUtils.isNullOrEmpty(hispeedCurrentPoints))
            return;

        if (highlightNavPoint(hispeedCurrentPoints)) {
            return;
        }
        else if (hispeedCurrentPoints.contains(AppStrings.separator)){
            hispeedCurrentPoints = hispeedCurrentPoints.substring(0, hispeedCurrentPoints.indexOf(AppStrings.separator));
        }

        LinkedList pageList = ComicViewerActivity.getFileList();
        if (pageList == null){
            return;
        }
        int page = pageList.size();
        if (page < 1) {
            return;
        }

        // pageの中からhispeedPointsのpageと一致する箇所を搜す
        boolean isHasPageToVertical = false;
        // The flag stays true once the current page is passed, so pages before it are scanned but
        // never highlighted. With files a, b, c, d, current page b and entries for a and d, d is
        // highlighted.
        for (Object pageUrl : pageList){
            if (hispeedCurrentPoints.equals(pageUrl)){
                isHasPageToVertical = true;
            }

            for (int i = 0; i < navPoints.size(); ++i) {
                final NavPoint navPoint = (NavPoint) navPoints.get(i);
                KReaderLog.warn("navPointUrl : " + navPoint.getUrl());
                if (EpubTextUtils.isNullOrEmpty(navPoint.getUrl()))
                    continue;
                String navPointUrl;
                if (navPoint.getUrl().contains(AppStrings.separator)) {
                    navPointUrl = navPoint.getUrl().substring(0, navPoint.getUrl().indexOf(AppStrings.separator));
                }
                else {
                    navPointUrl = navPoint.getUrl();
                }

                if (pageUrl.equals(navPointUrl)){
                    if (isHasPageToVertical){
                        navPoint.highlight();
                        return;
                    }
                }

            }
          
        }

    }

    /**
     * Supplies no model, since createDefaultPageProvider returns null.
     */
    @Override
    protected BookshelfStore2 createMenuModel()
    {
        return createDefaultPageProvider();
    }

    @Override
    protected void onDataReady()
    {
    }

    @Override
    protected void onStartupComplete()
    {
    }

    /**
     * Toggles a tree node open or closed from a tap inside a row; the row is the tapped view's
     * grandparent.
     */
    public void onClickExpanded(View paramView)
    {
        if (KReaderLog.enabled) {
            KReaderLog.debug("★★★ onClickExpanded");
        }

        View linearLayout = (View) paramView.getParent().getParent();

        // The row's position, which the adapter writes into its page_text view.
        TextView textView = (TextView) linearLayout.findViewById(R.id.page_text);
        int i = Integer.parseInt(textView.getText().toString());
        // The node is looked up at one past the number shown in the row; nodes without children
        // are left unchanged.
        AdapterNode node = navAdapter.getPageList().findByIndex(i + 1);

        if (node.getChildren() == null) {
            return;
        }
        boolean bool = node.isExpanded();
        node.setExpanded(!bool);

        navAdapter.notifyDataSetChanged();
    }

    /**
     * Only cells in group 0 are acted on; the child index is used as the adapter's page index.
     */
    public void onClickableCellClicked(View paramView)
    {
        PageJumpListAdapter.ChildTag cellTag = (PageJumpListAdapter.ChildTag)paramView.getTag();

        if (cellTag == null) {
            return;
        }

        if (cellTag.getGroupIndex() != 0) {
            return;
        }

        NavPoint navPoint = (NavPoint) (navAdapter.getPageAt(cellTag.getChildIndex())).getContent();
        // Entries with no URL, including the placeholders from expandPath, return nothing.
        if (EpubTextUtils.isNullOrEmpty(navPoint.getUrl())) {
            return;
        }
        returnSelectedUri(navPoint.getUrl());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pagejump_list);

        // The static fields must be set before initExpandableList, because the adapter is built
        // from navPoints.
        navPoints = (List)getIntent().getSerializableExtra("NavPoints");

        book = (BookInfoSource)getIntent().getSerializableExtra("Book");
        currentPoints = (String)getIntent().getSerializableExtra("CurrentPoints");
        hispeedCurrentPoints = (String)getIntent().getSerializableExtra("HispeedCurrentPoints");

        resizeWindow();
        initExpandableList();

        // The book's hidden flag chooses between URL matching and the two page-based strategies.
        if (!book.isHidden()) {
            highlightCurrentPoint();

        } else {
            if(!EpubTextUtils.isNullOrEmpty(hispeedCurrentPoints)){
                highlightHispeedPoints();
            }else{
                highlightPagePoints();
            }
        }

        // The tree is built only when the first entry's level is not negative, starting from the
        // second entry one level below the first.
        if (navPoints != null && !navPoints.isEmpty()) {
            if (!(((PageJumpActivity.NavPoint) navPoints.get(0)).getLevel() < 0)) {
                int count = 1;
                expandPath(navPoints, count, navAdapter.findPage(navPoints.get(0)), ((PageJumpActivity.NavPoint) navPoints.get(0)).getLevel() + 1);
            } else {
                KReaderLog.error("目次の階層化できません！");
            }
        }
        // Collapse everything, reopen the root, then reopen only the branches containing a
        // highlighted entry.
        AdapterNode adapterNode = navAdapter.getPageList();
        adapterNode.setExpandedRecursive(false);
        adapterNode.setExpanded(true);
        expandSelectedBranch(navAdapter.getPageList());
        navAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        int selectId = findCurrentIndex();
        // Scrolls so the highlighted row sits near the middle of the visible rows: highlighted row
        // 20 with rows 0 to 9 visible gives 20 - 4 + 1 = 17. No highlight, or a result below zero,
        // scrolls to the top. Runs on every focus change, gained or lost.
        selectId = selectId -
                (this.expandableListView.getLastVisiblePosition() - this.expandableListView.getFirstVisiblePosition()) / 2 + 1;
        if (selectId >= 0) {
            this.expandableListView.setSelection(selectId);
        } else {
            this.expandableListView.setSelection(0);
        }

    }

    /**
     * Returns null, so createMenuModel supplies no model.
     */
    protected BookshelfStore2 createDefaultPageProvider()
    {
        return null;
    }
}
