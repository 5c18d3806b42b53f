/*
 * Tile that shows one bookshelf entry. initView inflates the layout and caches its children, and
 * setValue then fills them from a node whose data is a BookshelfItem. The item's first entry
 * supplies the title, author and cover, and this.mode chooses between page text and count text. A
 * click on a tile reaches openBook through handleItemClick. Depending on the mode, it either opens
 * the book menu or changes the selection. The context is cast to BookListBase throughout, so the
 * tile must live inside one.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.Context;
import android.graphics.Rect;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.widget.CustomAuthorTextView;
import jp.galnorex.kreader.android.epub.widget.CustomBookTitleTextView;
import app.bookshelf.ui.BookInfoSource;

public class MyBookTileView extends BaseBookView {
    private TextView pagesText;
    private ImageView coverImage;
    private CustomBookTitleTextView titleView;
    private ImageView frameImage;
    private CustomAuthorTextView authorView;
    private TextView infoText;
    private ImageView badgeImage;
    private TextView statusText;
    private LinearLayout infoLayout;
    private RelativeLayout containerLayout;
    private TextView authorLabel;

    public MyBookTileView(Context context) {
        super(context);
    }

    /**
     * Static entry point used by BookItemClickListener to reach the private openBook.
     */
    public static void handleItemClick(MyBookTileView tileView, BookTreeNode bookTreeNode, View view) {
        tileView.openBook(bookTreeNode, view);
    }

    public static void handleCoverClick(MyBookTileView tileView, View view) {
        tileView.onCoverClick(view);
    }

    /**
     * Ignores the clicked view and opens the menu for the currently bound node.
     */
    private void onCoverClick(View view) {
        openBookMenu(getBookListTree(), BookListAdapter.DisplayStyle.TILE_COVER);
    }

    private void openBook(BookTreeNode bookTreeNode, View view) {
        // Outside NORMAL mode, a click changes the selection instead of opening the book. It calls
        // setSelectedRecursive with false, then reloads the content and refreshes the adapter, so
        // the redraw sees the new state.
        if (ListMode.NORMAL != this.mode) {
            ((BookListBase) this.context).setSelectedRecursive(bookTreeNode, false);
            ((BookListBase) this.context).loadContent();
            ((BookListBase) this.context).refreshAdapter();
            return;
        }
        openBookMenu(getBookListTree(), BookListAdapter.DisplayStyle.TILE_COVER);
    }

    @Override
    protected void initView() {
        setClickable(true);
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(this.context).inflate(2131492928, this);
        this.containerLayout = (RelativeLayout) findViewById(2131297747);
        this.coverImage = (ImageView) findViewById(2131297379);
        this.titleView = (CustomBookTitleTextView) findViewById(2131298053);
        this.frameImage = (ImageView) findViewById(2131297377);
        this.authorView = (CustomAuthorTextView) findViewById(2131298011);
        this.infoText = (TextView) findViewById(2131298038);
        this.badgeImage = (ImageView) findViewById(2131297385);
        this.statusText = (TextView) findViewById(2131298050);
        this.infoLayout = (LinearLayout) findViewById(2131297439);
        this.authorLabel = (TextView) findViewById(2131298047);
        this.pagesText = (TextView) findViewById(2131298010);
        // Only this child gets a listener here. The info area's listener is attached on each bind
        // in setValue.
        findViewById(2131297725).setOnClickListener(new MyBookItemClickListener(this));
    }

    @Override
    protected void setValue(BookTreeNode bookTreeNode) {
        // Uses fields assigned only in initView, so initView must have run first.
        super.setValue(bookTreeNode);
        BookshelfItem bookshelfItem = (BookshelfItem) bookTreeNode.getData();
        // The first entry drives the title, author and cover. An empty item list makes get(0)
        // throw.
        BookInfoSource bookEntry = (BookInfoSource) bookshelfItem.getItems().get(0);
        this.titleView.setText(bookEntry.getFormat());
        this.authorView.setText(buildAuthorText(bookEntry));
        // Stays {0, 0} in NORMAL mode, so bindStatus receives 0 as the count there.
        int[] counts = new int[2];
        boolean isWideLayout = ((BookListBase) this.context).isWideLayout();
        // The wide layout pads the badge's left side with 24 instead of 16. The right side is 16
        // in both cases.
        if (isWideLayout) {
            this.badgeImage.setPadding(LayoutUtils.dpToPx(this.context, 24.0f), 0, LayoutUtils.dpToPx(this.context, 16.0f), 0);
        } else {
            this.badgeImage.setPadding(LayoutUtils.dpToPx(this.context, 16.0f), 0, LayoutUtils.dpToPx(this.context, 16.0f), 0);
        }
        if (ListMode.NORMAL == this.mode) {
            if (isWideLayout) {
                this.infoLayout.setPadding(LayoutUtils.dpToPx(this.context, 24.0f), 0, 0, 0);
            } else {
                this.infoLayout.setPadding(LayoutUtils.dpToPx(this.context, 16.0f), 0, 0, 0);
            }
            int pageIndex = bookTreeNode.getPageIndex();
            // An index of exactly 1 uses its own string. Any other value, including 0, takes the
            // other string.
            CharSequence pageText = pageIndex != 1 ? getResources().getString(2131755109, new Object[]{String.valueOf(bookTreeNode.getPageIndex())}) : getResources().getString(2131755108, new Object[]{String.valueOf(bookTreeNode.getPageIndex())});
            this.infoText.setText(pageText);
        } else {
            // In other modes, the info area loses its left padding and shows counts built by
            // countBooks.
            this.infoLayout.setPadding(0, 0, 0, 0);
            counts = countBooks(bookshelfItem.getItems(), counts);
            SpannableString countText = buildCountText(counts[0], counts[1], bookTreeNode.getPageIndex());
            this.infoText.setText(countText);
        }
        int coverWidth = LayoutUtils.dpToPx(this.context, 44.0f);
        int coverHeight = LayoutUtils.dpToPx(this.context, 62.0f);
        // Target size for the scaled cover: 44 by 62 converted with dpToPx. At a factor of 2, that
        // is 88 by 124 pixels.
        Rect rect = new Rect(0, 0, coverWidth, coverHeight);
        BookImageCache.loadPermanentScaled(bookEntry.getVersion(), bookEntry.getThumbnailUrl(), this.coverImage, this.context, null, rect, true);
        // The width comes from the second element of the list's getDimensions().
        this.containerLayout.getLayoutParams().width = ((BookListBase) this.context).getDimensions()[1];
        applyColorTheme();
        // A fresh listener on each bind captures this node, so after a rebind, clicks act on the
        // new node rather than the previous one.
        this.infoLayout.setOnClickListener(new BookItemClickListener(this, bookTreeNode));
        bindStatus(this.badgeImage, this.pagesText, this.infoText, bookTreeNode, counts[0]);
        String genreName = getGenreName(bookEntry);
        // TextUtils.isEmpty treats null and "" alike. Either one hides the status text.
        if (TextUtils.isEmpty(genreName)) {
            this.statusText.setVisibility(View.GONE);
        } else {
            this.statusText.setVisibility(View.VISIBLE);
            this.statusText.setText(genreName);
        }
        // Exactly one of authorLabel and authorView is visible after each bind, chosen by
        // hasAvailableBook.
        if (hasAvailableBook(bookshelfItem)) {
            this.authorLabel.setVisibility(View.VISIBLE);
            this.authorView.setVisibility(View.GONE);
        } else {
            this.authorLabel.setVisibility(View.GONE);
            this.authorView.setVisibility(View.VISIBLE);
        }
    }

    public void applyColorTheme() {
        // Reads only the bound node's expanded state, so it can be called again when expansion
        // changes without rerunning setValue. The return keeps the collapsed styling from
        // overwriting the expanded styling.
        if (getBookListTree().isExpanded()) {
            this.frameImage.setBackgroundResource(2131231434);
            this.titleView.setTextColor(this.context.getResources().getColor(2131099980));
            return;
        }
        this.frameImage.setBackgroundResource(2131231431);
        this.titleView.setTextColor(this.context.getResources().getColor(2131099954));
    }
}
