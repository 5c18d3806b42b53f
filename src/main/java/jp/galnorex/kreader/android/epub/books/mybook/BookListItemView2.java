/*
 * Renders one grouped shelf row in the book list. initView inflates the group layout into this
 * view, caches its child views and sends header clicks through HeaderClickListener. setValue binds
 * a BookTreeNode whose data is a BookshelfItem. It sets the texts, picks left insets from the
 * wide-layout flag and the list mode, sets the icon, badge and genre, and wires a per-node click
 * listener. It then posts PostLayoutRunnable to size the details view. Listener classes call the
 * static handle/run methods, which forward to private instance methods that use the inherited mode
 * and context.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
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
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import app.bookshelf.ui.BookInfoSource;

public class BookListItemView2 extends BaseBookView {

    private ImageView coverView;
    private ImageView iconView;
    private LinearLayout textContainer;
    private TextView titleText;
    private TextView authorText;
    private TextView summaryText;
    private TextView badgeText;
    private TextView detailsView;

    public BookListItemView2(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        this.setClickable(true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params);

        // attachToRoot is true, so the inflated children are added to this row and the returned
        // view is the row itself; the lookups below search inside it.
        View view = LayoutInflater.from(this.context).inflate(R.layout.book_listing_item_split_group, this, true);

        this.iconView = (ImageView)view.findViewById(R.id.group_icon);
        this.summaryText = (TextView)view.findViewById(R.id.group_info);
        this.authorText = (TextView)view.findViewById(R.id.author_text);
        this.titleText = (TextView)view.findViewById(R.id.title_text);
        this.coverView = (ImageView)view.findViewById(R.id.group_cover);
        this.textContainer = (LinearLayout)view.findViewById(R.id.text_left);
        this.badgeText = (TextView)view.findViewById(R.id.series_info);
        this.detailsView = (TextView)view.findViewById(R.id.details);
        // Header clicks go HeaderClickListener -> handleHeaderClick -> openTitleTree.
        View viewHeader = view.findViewById(R.id.header);
        viewHeader.setOnClickListener(new HeaderClickListener(this));
    }

    @Override
    protected void setValue(BookTreeNode node) {
        super.setValue(node);
        // The node's data must be a BookshelfItem with at least one item: other data fails the
        // cast, and an empty item list throws on get(0).
        BookshelfItem bookshelfItem = (BookshelfItem)node.getData();
        BookInfoSource book = (BookInfoSource)bookshelfItem.getItems().get(0);
        // The title view shows the first item's getFormat() value.
        this.titleText.setText(book.getFormat());

        // counts stays {0, 0} in normal mode, so bindStatus later receives 0; only the
        // selection-mode branches fill it from countBooks.
        int[] counts = new int[2];
        // The context must be a BookListBase. The wide layout doubles two left insets, for the
        // normal-mode text block and the cover, from 12dp to 24dp; every other padding is the same
        // in both layouts.
        boolean isWide = ((BookListBase) this.context).isWideLayout();
        if (!isWide) {
            // Outside normal mode the text block is flush left, and the summary shows
            // buildCountText(counts[0], counts[1], pageIndex) with a 12dp left inset.
            if (ListMode.NORMAL != this.mode) {
                this.textContainer.setPadding(0, 0, 0, 0);
                counts = countBooks(bookshelfItem.getItems(), counts);
                SpannableString count = buildCountText(counts[0], counts[1], node.getPageIndex());
                this.summaryText.setText(count);
                this.summaryText.setPadding(LayoutUtils.dpToPx(this.context, 12.0F), 0, 0, 0);
            } else {
                this.textContainer.setPadding(LayoutUtils.dpToPx(this.context, 12.0F), 0, 0, 0);
                // A page index of exactly 1 selects book_item2_group_total and any other value
                // selects book_item2_group_total_other; both get the index as text, e.g. index 3
                // is formatted as "3".
                if (node.getPageIndex() == 1) {
                    this.summaryText.setText(this.getResources().getString(R.string.book_item2_group_total, String.valueOf(node.getPageIndex())));

                } else {
                    this.summaryText.setText(this.getResources().getString(R.string.book_item2_group_total_other, String.valueOf(node.getPageIndex())));
                }

                this.summaryText.setPadding(LayoutUtils.dpToPx(this.context, 8.0F), 0, 0, 0);
            }

            // Cover inset in the narrow layout: 12dp on the left and 8dp on the right.
            this.coverView.setPadding(LayoutUtils.dpToPx(this.context, 12.0F), 0, LayoutUtils.dpToPx(this.context, 8.0F), 0);
        }  else {
            // This mirrors the narrow branch; only the normal-mode text block and the cover's left
            // inset change to 24dp.
            if (ListMode.NORMAL != this.mode) {
                this.textContainer.setPadding(0, 0, 0, 0);
                counts = countBooks(bookshelfItem.getItems(), counts);
                SpannableString str = buildCountText(counts[0], counts[1], node.getPageIndex());
                this.summaryText.setText(str);
                this.summaryText.setPadding(LayoutUtils.dpToPx(this.context, 12.0F), 0, 0, 0);
            } else {
                this.textContainer.setPadding(LayoutUtils.dpToPx(this.context, 24.0F), 0, 0, 0);
                if(node.getPageIndex() == 1) {
                    this.summaryText.setText(this.getResources().getString(R.string.book_item2_group_total, String.valueOf(node.getPageIndex())));
                } else {
                    this.summaryText.setText(this.getResources().getString(R.string.book_item2_group_total_other, String.valueOf(node.getPageIndex())));
                }

                this.summaryText.setPadding(LayoutUtils.dpToPx(this.context, 8.0F), 0, 0, 0);
            }

            this.coverView.setPadding(LayoutUtils.dpToPx(this.context, 24.0F), 0, LayoutUtils.dpToPx(this.context, 8.0F), 0);
        }
        // The arrow icon and the title colour follow the tree's expanded state, so they are
        // refreshed on every bind.
        this.refreshIcon();
        // Each bind installs a new listener capturing this node, so a reused row reports the node
        // it currently shows.
        View detail = this.findViewById(R.id.text_left);
        detail.setOnClickListener(new ItemClickListener2(this, node));
        // The last argument is counts[0], which is 0 in normal mode.
        this.bindStatus(this.coverView, this.detailsView, this.summaryText, node, counts[0]);

        // TextUtils.isEmpty treats null as empty, so a null genre also hides the author row.
        String genreName = this.getGenreName(book);
        if (!TextUtils.isEmpty(genreName)) {
            // GONE frees the row space when there is no
            // genre.
            this.authorText.setVisibility(View.VISIBLE);
            this.authorText.setText(genreName);
        } else {
            this.authorText.setVisibility(View.GONE);
        }

        // The badge is visible only while hasAvailableBook is true for this group.
        if (this.hasAvailableBook(bookshelfItem)) {
            this.badgeText.setVisibility(View.VISIBLE);
        } else {
            this.badgeText.setVisibility(View.GONE);
        }

        // Posted rather than run now, so adjustDetailsHeight reads the cover's measured height
        // after this bind has returned.
        this.post(new PostLayoutRunnable(this));
    }

    /**
     * When expanded the row shows a down arrow and the sub-title colour; when collapsed it shows a
     * right arrow and the normal row colour.
     */
    public void refreshIcon() {
        if (this.getBookListTree().isExpanded()) {
            this.iconView.setImageResource(R.drawable.ic_keyboard_arrow_down);
            this.titleText.setTextColor(this.context.getResources().getColor(R.color.biblio_win_txt_title_sub));
        } else {
            this.iconView.setImageResource(R.drawable.ic_keyboard_arrow_right);
            this.titleText.setTextColor(this.context.getResources().getColor(R.color.list_row_status_normal_text));
        }
    }

    /**
     * These static entry points let ItemClickListener2, HeaderClickListener and PostLayoutRunnable
     * reach the private instance methods.
     */
    public static void handleItemClick(BookListItemView2 view, BookTreeNode bookTreeNode, View viewClick) {
        view.showBookDetail(bookTreeNode, viewClick);
    }

    public static void handleHeaderClick(BookListItemView2 view, View viewClick) {
        view.openTitleTree(viewClick);
    }

    public static void runAdjust(BookListItemView2 view) {
        view.adjustDetailsHeight();
    }

    /**
     * The clicked view is ignored; the menu opens on this row's tree in TITLE style.
     */
    private void openTitleTree(View view) {
        this.openBookMenu(this.getBookListTree(), BookListAdapter.DisplayStyle.TITLE);
    }

    /**
     * Does nothing while detailsView is hidden. Otherwise its height becomes the cover's measured
     * height plus dpToPx(0.5), e.g. a 200px cover and a converted margin of 1 give 201px.
     */
    private void adjustDetailsHeight() {
        int visible = this.detailsView.getVisibility();
        if (visible != View.VISIBLE) {
            return;
        }

        int imageHeight = this.coverView.getMeasuredHeight();
        int margin = LayoutUtils.dpToPx(this.context, 0.5F);
        this.detailsView.setHeight(imageHeight + margin);
    }

    /**
     * In a selection mode the node is passed to setSelectedRecursive with false, then the content
     * is reloaded and the adapter refreshed, in that order. In normal mode the same TITLE menu as
     * the header opens.
     */
    private void showBookDetail(BookTreeNode bookTreeNode, View view) {
        // outside normal mode a tap toggles the selection
        if (ListMode.NORMAL != this.mode) {
            ((BookListBase)this.context).setSelectedRecursive(bookTreeNode, false);
            ((BookListBase)this.context).loadContent();
            ((BookListBase)this.context).refreshAdapter();
            return;
        }

        this.openBookMenu(this.getBookListTree(), BookListAdapter.DisplayStyle.TITLE);
    }
}
