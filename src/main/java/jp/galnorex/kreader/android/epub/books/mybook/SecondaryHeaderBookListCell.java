/*
 * Binds a collapsible group-header row in the book list: a count label, an open/close arrow, a
 * shelf-label thumbnail and a title, with paddings and margins fitted to the host list's wide or
 * narrow layout and to the list mode. initView inflates the row and caches its children once.
 * setValue then rebinds them for each node, so most properties are assigned on both sides of each
 * branch and nothing stale survives from a recycled row. The hosting context must be a
 * BookListBase, because binding, selection and expansion all cast to it. The static on... methods
 * let the tap and click listener classes reach the private actions.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.bookshelf.ui.BookInfo;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;

public class SecondaryHeaderBookListCell extends BaseBookView {

    private ConstraintLayout rootLayout;
    private ImageView thumbnailView;
    private ImageView arrowIcon;
    private TextView countText;
    private View actionView;
    private TextView titleText;

    public SecondaryHeaderBookListCell(Context context) {
        super(context);
    }

    public SecondaryHeaderBookListCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {
        setClickable(true);
        LayoutInflater.from(context).inflate(R.layout.cell_secondary_header, this);
        rootLayout = findViewById(R.id.layout);
        thumbnailView = findViewById(R.id.thumb);
        arrowIcon = findViewById(R.id.arrow);
        countText = findViewById(R.id.label2);
        actionView = findViewById(R.id.button_menu);
        titleText = findViewById(R.id.cell_text1);
        setOnClickListener(new SecondaryHeaderTapListener(this));
    }

    @Override
    protected void setValue(final BookTreeNode note) {
        super.setValue(note);

        // Alpha 250 of 255 leaves the root background almost opaque. It applies to whatever
        // drawable the inflated layout gave the root.
        rootLayout.getBackground().setAlpha(250);

        // 件数が1件かどうかで文言を切り替える
        int pageIndex = note.getPageIndex();
        // pageIndex serves as the count passed into the format string: 1 selects
        // value_value_books, and any other value, 0 included, selects value_value_books_2.
        if (1 == pageIndex) {
            countText.setText(getResources().getString(R.string.value_value_books, String.valueOf(note.getPageIndex())));
        } else {
            countText.setText(getResources().getString(R.string.value_value_books_2, String.valueOf(note.getPageIndex())));
        }


        // Cleared first so a recycled row never keeps the listener of its previous node. A new one
        // is attached below only when the node is enabled.
        actionView.setOnClickListener(null);

        // Throws ClassCastException unless the cell was created with a BookListBase as its
        // context.
        BookListBase list = (BookListBase) context;
        final boolean wideLayout = list.isWideLayout();
        // New params are built on each bind. They centre the thumbnail vertically on label2 and
        // pin it to the root's end edge, so only the end margin varies with the layout width.
        ConstraintLayout.LayoutParams childParams = new ConstraintLayout.LayoutParams( ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        childParams.topToTop = R.id.label2;
        childParams.bottomToBottom = R.id.label2;
        childParams.endToEnd = R.id.layout;
        // The narrow layout uses 12 dp for the arrow's start padding and the thumbnail's end
        // margin, and the wide layout uses 24 dp. The arrow's 7 dp end padding is the same in
        // both.
        if (!wideLayout) {
            arrowIcon.setPadding(LayoutUtils.dpToPx(context, 12), 0, LayoutUtils.dpToPx(context, 7), 0);
            childParams.setMargins(0, 0, LayoutUtils.dpToPx(context, 12), 0);
        } else {
            arrowIcon.setPadding(LayoutUtils.dpToPx(context, 24), 0, LayoutUtils.dpToPx(context, 7), 0);
            childParams.setMargins(0, 0, LayoutUtils.dpToPx(context, 24), 0);
        }
        // レイアウト
        thumbnailView.setLayoutParams(childParams);

        // Outside NORMAL mode the arrow and menu button are shown and the root has no start
        // padding. In NORMAL mode both are hidden and the root gets the same 12 or 24 dp start
        // inset.
        if (BaseBookView.ListMode.NORMAL != mode) {
            arrowIcon.setVisibility(View.VISIBLE);
            rootLayout.setPadding(0,  0, 0, 0);
            actionView.setVisibility(View.VISIBLE);
        } else {
            arrowIcon.setVisibility(View.GONE);
            actionView.setVisibility(View.GONE);
            if (!wideLayout) {
                rootLayout.setPadding(LayoutUtils.dpToPx(context, 12),  0, 0, 0);
            } else {
                rootLayout.setPadding(LayoutUtils.dpToPx(context, 24),  0, 0, 0);
            }
        }

        ((BookListBase)context).updateChildStates(note, true);

        // Arrow choice, traced: a disabled node gives the open icon. An enabled, visible node with
        // pageIndex 3 gives the close icon. An enabled node that is invisible, or has pageIndex 0,
        // falls back to the open icon.
        if (!note.isEnabled()) {
            arrowIcon.setImageResource(R.drawable.icon_cell_open);
        } else {
            if (note.isVisible() && note.getPageIndex() != 0) {
                arrowIcon.setImageResource(R.drawable.icon_cell_close);
            } else {
                arrowIcon.setImageResource(R.drawable.icon_cell_open);
            }
            actionView.setOnClickListener(new SecondaryHeaderClickListener(this, note));
        }
        updateCoverImage();


        // Nodes whose data is not a BookInfo return here and leave the title text untouched.
        if (!(note.getData() instanceof BookInfo)) return;
        final BookInfo info2 = (BookInfo) note.getData();

        BookListBase.SortOrder sortType = ((BookListBase)context).getBookListType();
        // Any order other than by bookshelf lets the title wrap over as many lines as it needs.
        // The bookshelf order keeps it to one line that ends in an ellipsis.
        if (sortType != BookListBase.SortOrder.ORDER_BY_BOOKSHELF) {
            // 全文表示
            titleText.setMaxLines(Integer.MAX_VALUE);
            titleText.setEllipsize(null);
            titleText.setText(info2.getTitle());
        } else {
            titleText.setMaxLines(1);
            titleText.setEllipsize(TextUtils.TruncateAt.END);
            titleText.setText(info2.getTitle());
        }
    }

    /** ==================== リスナー ==================== **/

    public static void onSelectBook(SecondaryHeaderBookListCell self, BookTreeNode note, View v) {
        // Static bridges for the listener classes. Each forwards to the private method on the
        // given cell; the View argument is passed through but never read.
        self.selectBook(note, v);
    }
    public static void onOpenBookList(SecondaryHeaderBookListCell self, View v) {
        self.openBookList(v);
    }

    private void openBookList(View v) {
        ((BookListBase)context).getSettingsHolder().expandItem(getBookListTree());
    }
    /**
     * refreshAdapter runs after both the recursive selection and the content reload, so the
     * refresh sees both changes.
     */
    private void selectBook(final BookTreeNode note, View v) {
        BookListBase books = (BookListBase)context;
        books.setSelectedRecursive(note, true);
        books.loadContent();
        books.refreshAdapter();
    }

    /** ==================== 内部関数 ==================== **/

    public void updateCoverImage() {
        // Reads the tree's expansion state at the moment of the call, so it must be called again
        // after expanding or collapsing to keep the thumbnail in step.
        if (getBookListTree().isExpanded()) {
            thumbnailView.setImageResource(R.drawable.ic_shelf_label_on);
        } else {
            thumbnailView.setImageResource(R.drawable.ic_shelf_label_off);
        }
    }


}
