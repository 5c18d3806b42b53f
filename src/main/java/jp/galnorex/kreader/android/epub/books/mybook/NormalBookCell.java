/*
 * Normal-size shelf-group cell: a 64 by 90 dp variant of the large cell with its own layout and
 * click listener. setValue binds the first book's cover, a volume or count label and the
 * subtitle's visibility from a BookTreeNode. updateCoverState then shows either the cover panel or
 * the info panel, depending on whether the node is expanded. initView must have cached the child
 * views before binding, and a tap on the action child view reaches openBook through
 * NormalBookCellClickListener.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.Context;
import android.graphics.Rect;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import app.bookshelf.ui.BookInfoSource;

public class NormalBookCell extends BaseBookView {
    private ImageView coverImage;
    private RelativeLayout coverContainer;
    private ImageView badgeImage;
    private RelativeLayout infoContainer;
    private TextView countText;
    private TextView titleText;
    private TextView subtitleText;

    /**
     * Static entry point that lets NormalBookCellClickListener reach the private openBook.
     */
    public static void handleCoverClick(NormalBookCell normalBookCell, View view) {
        normalBookCell.openBook(view);
    }

    public NormalBookCell(Context context) {
        super(context);
    }

    /**
     * Ignores the clicked view and opens the COVER-style menu for whatever node is bound now.
     */
    private void openBook(View view) {
        openBookMenu(getBookListTree(), BookListAdapter.DisplayStyle.COVER);
    }

    @Override
    protected void initView() {
        setClickable(true);
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(this.context).inflate(2131492926, this);
        this.coverImage = (ImageView) findViewById(2131297379);
        this.titleText = (TextView) findViewById(2131298038);
        this.coverContainer = (RelativeLayout) findViewById(2131297740);
        this.infoContainer = (RelativeLayout) findViewById(2131297760);
        this.badgeImage = (ImageView) findViewById(2131297385);
        this.subtitleText = (TextView) findViewById(2131298047);
        this.countText = (TextView) findViewById(2131298010);
        // Only this child view reacts to taps, although the cell itself is also made clickable.
        findViewById(2131297726).setOnClickListener(new NormalBookCellClickListener(this));
    }

    @Override
    protected void setValue(BookTreeNode bookTreeNode) {
        super.setValue(bookTreeNode);
        BookshelfItem bookshelfItem = (BookshelfItem) bookTreeNode.getData();
        // An empty item list makes get(0) throw; only the first book supplies the cover.
        BookInfoSource firstBook = (BookInfoSource) bookshelfItem.getItems().get(0);
        // The 64 by 90 dp cover bounds are converted to pixels and passed as the target rect for
        // the scaled image load.
        int coverWidth = LayoutUtils.dpToPx(this.context, 64.0f);
        int coverHeight = LayoutUtils.dpToPx(this.context, 90.0f);
        BookImageCache.loadPermanentScaled(firstBook.getVersion(), firstBook.getThumbnailUrl(), this.coverImage, this.context, null, new Rect(0, 0, coverWidth, coverHeight), true);
        // The array stays {0, 0} in NORMAL mode. Otherwise countBooks fills it, its two entries
        // build the count text, and the first becomes the total passed on to updateCoverState.
        int[] counts = {0, 0};
        if (BaseBookView.ListMode.NORMAL == this.mode) {
            // Singular and plural labels for the volume count
            if (bookTreeNode.getPageIndex() == 1) {
                this.titleText.setText(getResources().getString(2131755108, String.valueOf(bookTreeNode.getPageIndex())));
            } else {
                this.titleText.setText(getResources().getString(2131755109, String.valueOf(bookTreeNode.getPageIndex())));
            }
        } else {
            counts = countBooks(bookshelfItem.getItems(), counts);
            SpannableString spannableString = buildCountText(counts[0], counts[1], bookTreeNode.getPageIndex());
            this.titleText.setText(spannableString);
        }
        updateCoverState(counts[0]);
        if (this.hasAvailableBook(bookshelfItem)) {
            // GONE, so a hidden subtitle takes no layout space.
            this.subtitleText.setVisibility(View.VISIBLE);
        } else {
            this.subtitleText.setVisibility(View.GONE);
        }
    }

    /**
     * An expanded node shows the cover panel on a fixed background and hides the info panel and
     * title. A collapsed node hides the cover, then bindStatus fills the badge, count and title
     * before the info panel is shown.
     */
    public void updateCoverState(int total) {
        if (this.getBookListTree().isExpanded()) {
            this.coverContainer.setVisibility(View.VISIBLE);
            this.setBackgroundColor(this.context.getResources().getColor(2131099936));
            this.infoContainer.setVisibility(View.GONE);
            // INVISIBLE, so the title keeps its space while hidden.
            this.titleText.setVisibility(View.INVISIBLE);
            return;
        }
        this.coverContainer.setVisibility(View.GONE);
        this.bindStatus(this.badgeImage, this.countText, this.titleText, this.getBookListTree(), total);
        this.infoContainer.setVisibility(View.VISIBLE);
    }
}
