package jp.galnorex.kreader.android.epub.books.mybook;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem;
import jp.galnorex.kreader.android.epub.bookshelf.EmptyBookInfo;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import app.dialog.CenteredDrawableTextView;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BookListBase extends KreaderBaseActivity {
    protected BookListAdapter adapter;
    /**
     * A copy-on-write list lets iterators work on a snapshot, so adding nodes while another loop
     * walks the list does not throw.
     */
    protected final List items = new CopyOnWriteArrayList();
    protected BookTreeNode rootNode;
    protected boolean isTablet;

    protected RelativeLayout searchLayout;
    protected LinearLayout contentLayout;
    protected RelativeLayout headerLayout;
    protected LinearLayout filterLayout;
    protected LinearLayout filterGroupLayout;
    protected SuspendedSearchFilterCell searchFilterCell;
    protected SuspendedSearchFilterCell searchFilterCell2;
    protected View dividerView;
    /**
     * Every view and dp conversion here uses this as its context, so it must be set before these
     * methods run.
     */
    protected BookListBase activity;

    protected BookModels.BookEntry createLabelItem(String title) {
        BookModels.BookEntry entry = new BookModels.BookEntry();
        entry.setTitle2(title);
        return entry;
    }

    // Marks the parent enabled if any unexpired entry fails the filter, and hides it
    // as soon as such an entry is not contained.
    public void updateChildStates(BookTreeNode parent, boolean defaultSort) {
        // Both flags are reset first so a parent judged by an earlier call starts from visible and
        // disabled; with no unexpired entry failing the filter it keeps that state.
        parent.setVisible(true);
        parent.setEnabled(false);

        if (defaultSort) {
            Iterator<?> iterator = parent.getChildren().iterator();
            while (iterator.hasNext()) {
                BookTreeNode node = (BookTreeNode)iterator.next();

                if (node.getData() instanceof BookshelfItem) {
                    Iterator<?> j = ((BookshelfItem)node.getData()).getItems().iterator();
                    while (j.hasNext()) {
                        BookModels.BookEntry2 entry = (BookModels.BookEntry2)j.next();
                        // Expired entries are skipped entirely, so they can neither enable nor
                        // hide the parent.
                        if (entry.isExpired()) continue;

                        boolean status = this.matchesFilter(entry.getVersion());

                        if (status) continue;

                        parent.setEnabled(true);

                        if (this.containsItem(entry.getVersion())) continue;

                        parent.setVisible(false);
                        // This break leaves only the current child's list. Later children are
                        // still scanned, but nothing here sets visible back to true, so the parent
                        // stays hidden.
                        break;
                    }
                } else if (node.getData() instanceof EmptyBookInfo) {
                    Iterator<?> j = ((EmptyBookInfo)node.getData()).getBookList().iterator();
                    while (j.hasNext()) {
                        BookModels.BookEntry2 entry = (BookModels.BookEntry2)j.next();
                        if (entry.isExpired()) continue;

                        boolean status = this.matchesFilter(entry.getVersion());

                        if (status) continue;

                        parent.setEnabled(true);
                        if (this.containsItem(entry.getVersion())) continue;

                        parent.setVisible(false);
                        break;
                    }
                } else {
                    // Any child whose data is neither a BookshelfItem nor an EmptyBookInfo must
                    // hold a BookEntry2, or this cast throws.
                    BookModels.BookEntry2 entry = (BookModels.BookEntry2)node.getData();
                    if (entry.isExpired()) continue;

                    boolean status = this.matchesFilter(entry.getVersion());

                    if (status) continue;

                    parent.setEnabled(true);
                    if (this.containsItem(entry.getVersion())) continue;

                    parent.setVisible(false);
                    // A plain entry that hides the parent ends the whole scan, unlike the break in
                    // the two list branches.
                    return;
                }
            }
        } else {
            // With non-default sort the entries come from the next node, whose data must be an
            // EmptyBookInfo; any other type throws ClassCastException, and a null next node throws
            // NullPointerException.
            Iterator<?> iterator = ((EmptyBookInfo)parent.getNext().getData()).getBookList().iterator();
            while (iterator.hasNext()) {
                BookModels.BookEntry2 entry = (BookModels.BookEntry2)iterator.next();
                if (entry.isExpired()) continue;

                boolean status = this.matchesFilter(entry.getVersion());

                if (status) continue;

                parent.setEnabled(true);
                if (this.containsItem(entry.getVersion())) continue;

                parent.setVisible(false);
                break;
            }
        }
    }

    public void addFilterButtons(RadioGroup group) {
        // Width 0 with weight 1 and MATCH_PARENT height makes every button share the group's width
        // equally.
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(0, -1, 1.0F);
        int padding = LayoutUtils.dpToPx(activity, 14.0F);

        RadioButton allButton = new RadioButton(activity);
        allButton.setId(2131297670);
        allButton.setBackground(getDrawable(2131231327));
        // Removing the radio mark leaves only the background and text to show.
        allButton.setButtonDrawable(null);
        allButton.setLayoutParams(params);
        // 17 is Gravity.CENTER, and text size unit 2 is sp.
        allButton.setGravity(17);
        allButton.setPadding(0, padding, 0, padding);
        allButton.setText(getString(2131756099));
        allButton.setTextSize(2, 12.0F);
        group.addView(allButton);

        View divider1 = this.createDividerView();
        group.addView(divider1);

        // Phones get one button here; tablets get two icon buttons with a divider between them, so
        // the group holds one more button and one more divider on tablets.
        if (!this.isTablet) {
            allButton = new RadioButton(activity);
            allButton.setId(2131297671);
            allButton.setBackground(getDrawable(2131231329));
            allButton.setButtonDrawable(null);
            allButton.setLayoutParams(params);
            allButton.setGravity(17);
            allButton.setPadding(0, padding, 0, padding);
            allButton.setText(getString(2131756100));
            allButton.setTextSize(2, 12.0F);
            group.addView(allButton);
        } else {
            CenteredDrawableTextView tabletButton = new CenteredDrawableTextView(activity);
            tabletButton.setId(2131297672);
            tabletButton.setBackground(getDrawable(2131231329));
            tabletButton.setButtonDrawable(null);
            Drawable icon = getDrawable(2131231541);
            if (icon != null) {
                // setCompoundDrawables uses the drawable's own bounds, so they are set to the
                // intrinsic size here. A null icon is passed through and shows no icon.
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            }

            int drawablePadding = LayoutUtils.dpToPx(activity, 4.0F);
            tabletButton.setCompoundDrawables(icon, null, null, null);
            tabletButton.setCompoundDrawablePadding(drawablePadding);
            tabletButton.setLayoutParams(params);
            tabletButton.setPadding(0, padding, 0, padding);
            tabletButton.setText(getString(2131756100));
            tabletButton.setTextSize(2, 10.0F);
            group.addView(tabletButton);

            divider1 = this.createDividerView();
            group.addView(divider1);

            // The second tablet button reuses the id of the phone's second button, and it starts
            // checked and bold.
            tabletButton = new CenteredDrawableTextView(activity);
            tabletButton.setId(2131297671);
            tabletButton.setBackground(getDrawable(2131231329));
            tabletButton.setButtonDrawable(null);
            tabletButton.setTypeface(Typeface.DEFAULT_BOLD);
            tabletButton.setChecked(true);
            icon = getDrawable(2131231538);
            if (icon != null) {
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            }

            tabletButton.setCompoundDrawables(icon, null, null, null);
            tabletButton.setCompoundDrawablePadding(drawablePadding);
            tabletButton.setLayoutParams(params);
            tabletButton.setPadding(0, padding, 0, padding);
            tabletButton.setText(getString(2131756100));
            tabletButton.setTextSize(2, 10.0F);
            group.addView(tabletButton);
        }

        divider1 = this.createDividerView();
        group.addView(divider1);

        allButton = new RadioButton(activity);
        allButton.setId(2131297669);
        allButton.setBackground(getDrawable(2131231329));
        allButton.setButtonDrawable(null);
        allButton.setLayoutParams(params);
        allButton.setGravity(17);
        allButton.setPadding(0, padding, 0, padding);
        allButton.setText(getString(2131756098));
        allButton.setTextSize(2, 12.0F);
        group.addView(allButton);

        // Only the closing divider depends on the theme; the dividers between buttons are always
        // added.
        if (ThemeUtils.needsTrailingDivider(activity)) {
            divider1 = this.createDividerView();
            group.addView(divider1);
        }
    }

    public void setCurrentItem(BookTreeNode node) {
        rootNode = node;
    }

    protected void updatePanelPadding() {
        // 0 is View.VISIBLE. Top padding is always 8dp; bottom is 0 while search is visible, 4dp
        // while only the filter group is, and 8dp otherwise, so search takes precedence.
        if (searchLayout.getVisibility() == 0) {
            dividerView.setPadding(0, LayoutUtils.dpToPx(activity, 8.0F), 0, 0);
        } else if (filterGroupLayout.getVisibility() == 0) {
            dividerView.setPadding(0, LayoutUtils.dpToPx(activity, 8.0F), 0, LayoutUtils.dpToPx(activity, 4.0F));
        } else {
            dividerView.setPadding(0, LayoutUtils.dpToPx(activity, 8.0F), 0, LayoutUtils.dpToPx(activity, 8.0F));
        }

    }

    protected void setSearchVisibility(int visibility) {
        searchLayout.setVisibility(visibility);
        // The refresh is queued on the cell rather than run now. When search is hidden, the
        // minimum height is dropped so the content can shrink.
        if (visibility == 0) {
            searchFilterCell.post(new MyBookRefreshRunnable(this));
        } else {
            contentLayout.setMinimumHeight(0);
        }
    }

    protected BookTreeNode addItem(Object data, int type, int depth, boolean addToList) {
        BookTreeNode node = new BookTreeNode();
        // The type argument is stored as the node's page index.
        node.setPageIndex(type);
        node.setData(data);
        node.setDepth(depth);
        // Without addToList the node is returned unattached and the caller must place it.
        if (addToList) {
            items.add(node);
        }

        return node;
    }

    protected void applyCellPadding() {
        // Tablets pad the outer edges by 24dp instead of 12dp; the 8dp and 16dp inner paddings are
        // the same on both, and both filter cells are padded alike.
        if (isTablet) {
            headerLayout.setPadding(LayoutUtils.dpToPx(activity, 24.0F), 0, LayoutUtils.dpToPx(activity, 24.0F), 0);
            searchFilterCell.contentLayout.setPadding(LayoutUtils.dpToPx(activity, 24.0F), LayoutUtils.dpToPx(activity, 12.0F), LayoutUtils.dpToPx(activity, 8.0F), LayoutUtils.dpToPx(activity, 12.0F));
            searchFilterCell.fifthLabel.setPadding(LayoutUtils.dpToPx(activity, 16.0F), LayoutUtils.dpToPx(activity, 12.0F), LayoutUtils.dpToPx(activity, 24.0F), LayoutUtils.dpToPx(activity, 12.0F));
            searchFilterCell.secondRowLayout.setPadding(0, 0, LayoutUtils.dpToPx(activity, 24.0F), 0);
            searchFilterCell2.contentLayout.setPadding(LayoutUtils.dpToPx(activity, 24.0F), LayoutUtils.dpToPx(activity, 12.0F), LayoutUtils.dpToPx(activity, 8.0F), LayoutUtils.dpToPx(activity, 12.0F));
            searchFilterCell2.fifthLabel.setPadding(LayoutUtils.dpToPx(activity, 16.0F), LayoutUtils.dpToPx(activity, 12.0F), LayoutUtils.dpToPx(activity, 24.0F), LayoutUtils.dpToPx(activity, 12.0F));
            searchFilterCell2.secondRowLayout.setPadding(0, 0, LayoutUtils.dpToPx(activity, 24.0F), 0);
        } else {
            headerLayout.setPadding(LayoutUtils.dpToPx(activity, 12.0F), 0, LayoutUtils.dpToPx(activity, 12.0F), 0);
            searchFilterCell.contentLayout.setPadding(LayoutUtils.dpToPx(activity, 12.0F), LayoutUtils.dpToPx(activity, 12.0F), LayoutUtils.dpToPx(activity, 8.0F), LayoutUtils.dpToPx(activity, 12.0F));
            searchFilterCell.fifthLabel.setPadding(LayoutUtils.dpToPx(activity, 16.0F), LayoutUtils.dpToPx(activity, 12.0F), LayoutUtils.dpToPx(activity, 12.0F), LayoutUtils.dpToPx(activity, 12.0F));
            searchFilterCell.secondRowLayout.setPadding(0, 0, LayoutUtils.dpToPx(activity, 12.0F), 0);
            searchFilterCell2.contentLayout.setPadding(LayoutUtils.dpToPx(activity, 12.0F), LayoutUtils.dpToPx(activity, 12.0F), LayoutUtils.dpToPx(activity, 8.0F), LayoutUtils.dpToPx(activity, 12.0F));
            searchFilterCell2.fifthLabel.setPadding(LayoutUtils.dpToPx(activity, 16.0F), LayoutUtils.dpToPx(activity, 12.0F), LayoutUtils.dpToPx(activity, 12.0F), LayoutUtils.dpToPx(activity, 12.0F));
            searchFilterCell2.secondRowLayout.setPadding(0, 0, LayoutUtils.dpToPx(activity, 12.0F), 0);
        }
    }

    public BookListAdapter getSettingsHolder() {
        return adapter;
    }
}
