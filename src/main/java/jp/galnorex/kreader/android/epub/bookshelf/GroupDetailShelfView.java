/*
 * Shows the contents of one bookshelf group as a full-width view: a header with title, item count,
 * back button and select-all box, above a RecyclerView grid of the group's books. The constructor
 * opens DAOs on the writable database, then initViews builds the header, picks a skin from the
 * application timestamp, and wires a grid layout manager, a decoration and a BookshelfAdapter3 to
 * the group. Selection state lives in the group item. Per-book changes arrive through onChanged,
 * since this view is passed to the adapter as its listener, while the select-all box rewrites the
 * whole selection; both then call applySelection. Shelf-level events go to the hosting context
 * when it implements ShelfActionListener.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.bookshelf.ui.BookInfoSource;

import jp.galnorex.kreader.android.epub.R;

import app.bookshelf.ui.BookRecord;
import app.bookshelf.ui.GestureRecyclerListener;
import app.db.BookshelfDao2;
import app.db.DatabaseHelper;
import app.db.SkinSettingDao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.List;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

class GroupDetailShelfView extends BookshelfItemView implements BookshelfBookView.OnChangeListener {

    /**
     * Kept so initViews can hand the same window manager to the adapter.
     */
    private final WindowManager windowManager2;

    private BookshelfDao2 bookshelfDao;
    private SkinSettingDao skinSettingDao;
    /**
     * The group whose books are shown; it holds both the full item list and the selected subset
     * that this view edits.
     */
    private BookshelfItem group;
    private CheckBox selectAllBox;
    /**
     * NORMAL hides the select-all box; any other mode shows it.
     */
    private DisplayMode displayMode2;
    /**
     * Stays null if the board setup in initViews throws IOException, which is why the other
     * methods check it before use.
     */
    private BookshelfAdapter3 adapter;

    /**
     * Null unless the constructing context implements ShelfActionListener.
     */
    private ShelfActionListener actionListener;

    public GroupDetailShelfView(Context context, WindowManager windowManager, int bookSize, BookInfoSource book, DisplayMode displayMode) {
        super(context, windowManager, bookSize, book);

        // These fields must be set before initViews runs, because it reads the group, the display
        // mode and the DAOs.
        this.windowManager2 = windowManager;
        this.group = ((EmptyBookInfo)book).getBookSource();
        this.displayMode2 = displayMode;

        SQLiteDatabase dbWriter = DatabaseHelper.getInstance(context).getWritableDatabase();
        bookshelfDao = new BookshelfDao2(dbWriter);
        skinSettingDao = new SkinSettingDao(dbWriter);

        initViews();

        if(context instanceof ShelfActionListener){
            actionListener = (ShelfActionListener)context;
        }
    }

    @Override
    public void onChanged(BookRecord book, boolean selected) {

        group.getSelected().remove(book);

        if(selected){
            group.getSelected().add(book);
        }

        group.applySelection();

        boolean allSelected = group.allSelected();
        if(allSelected){
            selectAllBox.setChecked(true);
        }else{
            selectAllBox.setChecked(false);
        }
    }

    @Override
    public void calculateLayout(int bookSize) {
        final LayoutMetrics m = this.metrics;
        m.totalHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        m.itemWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public void buildLayout() {
        RelativeLayout.LayoutParams bottomParams = createRuledLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomLayout = new RelativeLayout(context);
        bottomLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        addView(bottomLayout, bottomParams);
    }

    @Override
    protected void onToggleSelected(BookInfoSource book, Boolean selected) {
        //NOP
    }

    @Override
    protected void refreshDisplay() {
        //NOP
    }

    /**
     * Expects bottomLayout to exist already, because the inflated header is added straight into
     * it.
     */
    protected void initViews() {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View topView = inflater.inflate(R.layout.view_shelf_header, null);

        RelativeLayout.LayoutParams headerParams = createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerParams.addRule(RelativeLayout.ALIGN_TOP);

        bottomLayout.addView(topView, headerParams);

        TextView titleView = findViewById(R.id.tv_header_title);
        TextView numView = findViewById(R.id.tv_header_num);
        ImageView leftIcon = findViewById(R.id.iv_icon_left);
        ImageView rightIcon = findViewById(R.id.iv_icon_right);
        selectAllBox = findViewById(R.id.cb_select_all);

        if(displayMode2 == DisplayMode.NORMAL){
            selectAllBox.setVisibility(View.INVISIBLE);
        }else{
            selectAllBox.setVisibility(View.VISIBLE);
        }
        boolean allSelected = group.allSelected();
        if(allSelected){
            selectAllBox.setChecked(true);
        }else{
            selectAllBox.setChecked(false);
        }

        // The title comes from the first item's format, so the group must hold at least one item
        // or get(0) throws.
        titleView.setText(group.getItems().get(0).getFormat());

        // An UNSPECIFIED spec with size 0 lets each view report its natural size without
        // constraint.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        titleView.measure(widthSpec, widthSpec);
        int titleViewWidth = titleView.getMeasuredWidth();

        selectAllBox.measure(widthSpec, widthSpec);
        int selectAllWidth = selectAllBox.getMeasuredWidth();

        int screenWidth = LayoutUtils.getScreenWidth(context);
        RelativeLayout.LayoutParams checkParams = (RelativeLayout.LayoutParams)selectAllBox.getLayoutParams();
        RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams)titleView.getLayoutParams();

        // Room left for the title after the select-all box and the margins. For example, screen
        // 1080, box 100, title start margin 20 and box margins 16+16 give 928.
        int titleViewWidthCandidate1 = screenWidth - selectAllWidth - titleParams.getMarginStart() - checkParams.getMarginStart() - checkParams.getMarginEnd();

        ViewGroup.LayoutParams tmpParams = titleView.getLayoutParams();
        // The title takes the smaller of its natural width and the room left. With 928 of room, a
        // 400-wide title stays 400, and a 1200-wide title is cut to 928.
        if(titleViewWidthCandidate1 > titleViewWidth){
            tmpParams.width = titleViewWidth;
        }else{
            tmpParams.width = titleViewWidthCandidate1;
        }
        titleView.setLayoutParams(tmpParams);

        String numSuffix = context.getResources().getString(R.string.shelf_header_group_book_num_suffix);
        numView.setText(group.getItems().size() + numSuffix);

        View backButton = findViewById(R.id.iv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button does nothing when no host listener was found.
                if(actionListener == null){
                    return;
                }
                actionListener.onShelfAction();
            }
        });

        // Sets the box's starting state again: it stays checked only if every item is read-only,
        // and it is unchecked as soon as one writable item is found. An empty list leaves it
        // checked.
        this.selectAllBox.setChecked(true);
        List items = group.getItems();
        for(int i = 0, j = items.size(); i < j; ++i){
            boolean readOnly = ((BookRecord) items.get(i)).isReadOnly();
            if(!readOnly){
                selectAllBox.setChecked(false);
                break;
            }
        }

        RecyclerView boardView = (RecyclerView) findViewById(R.id.rv_bookshelf);
        ApplicationStatus status = (ApplicationStatus) context.getApplicationContext();
        // The skin is looked up by the timestamp held in the application object; the same skin id
        // later drives the shelf drawable and the skin settings.
        Long now = status.getTimestamp();
        String skinId = bookshelfDao.getNewSkinId(now);
        try {
            Drawable drawable = LayoutUtils.createShelfDrawable(context, skinId, bookSize, KreaderBaseActivity.sIsTablet);

            final RecyclerView.ItemDecoration itemDecoration;
            // Phones use BookshelfSpacingDecoration and tablets use GridItemDecoration, and both
            // draw the same shelf drawable as their divider.
            if (!KreaderBaseActivity.sIsTablet) {
                BookshelfSpacingDecoration spacingDecoration = new BookshelfSpacingDecoration(context, bookSize);
                itemDecoration = spacingDecoration;
                spacingDecoration.setDivider(drawable);
            } else {
                GridItemDecoration gridDecoration = new GridItemDecoration(context, bookSize);
                itemDecoration = gridDecoration;
                gridDecoration.setDivider(drawable);
            }

            int gridColumnNum;
            // On phones the span count equals bookSize. On tablets, the listed sizes map to fixed
            // span counts, and any other size falls back to bookSize.
            if (!KreaderBaseActivity.sIsTablet) {
                gridColumnNum = bookSize;
            } else {
                switch (bookSize) {
                    case 6:
                        gridColumnNum = 500;
                        break;
                    case 8:
                        gridColumnNum = 8000;
                        break;
                    case 10:
                        gridColumnNum = 10000;
                        break;
                    case 12:
                        gridColumnNum = 2000;
                        break;
                    case 14:
                        gridColumnNum = 996;
                        break;
                    default:
                        gridColumnNum = bookSize;
                        break;
                }
            }

            GridLayoutManager layoutManager = new GridLayoutManager(context, gridColumnNum);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // first and last column of a row get their own span widths
                    int column = position % bookSize;

                    switch (bookSize) {
                        case 6:
                            if(column == bookSize-1){
                                return 92;
                            }else if(column == 0){
                                return 79;
                            }
                            return 92;
                        case 8:
                            if(column == bookSize-1){
                                return 1117;
                            }else if(column == 0){
                                return 961;
                            }
                            return 1117;
                        case 10:
                            if(column == bookSize-1){
                                return 1164;
                            }else if(column == 0){
                                return 959;
                            }
                            return 1164;
                        case 12:
                            if(column == bookSize-1){
                                return 195;
                            }else if(column == 0){
                                return 161;
                            }
                            return 195;
                        case 14:
                            if(column == bookSize-1){
                                return 84;
                            }else if(column == 0){
                                return 69;
                            }
                            return 84;
                    }
                    // Any bookSize not listed gives every item a span of 1.
                    return 1;
                }
            });

            // Span indexes are cached by GridLayoutManager, so they are not recomputed on every
            // layout pass.
            layoutManager.getSpanSizeLookup().setSpanIndexCacheEnabled(true);

            SkinSettingDao.SkinSetting skinSetting = skinSettingDao.findSetting(skinId);

            adapter = new BookshelfAdapter3(context, windowManager2, group, bookSize, displayMode2, this, skinSetting);
            boardView.setHasFixedSize(true);
            boardView.addItemDecoration(itemDecoration);
            boardView.setLayoutManager(layoutManager);
            boardView.setAdapter(adapter);

            // Theme 1 uses the normal header colors and icons; every other theme value uses the
            // dark variants.
            if(skinSetting.theme != 1){
                titleView.setTextColor(context.getResources().getColor(R.color.shelf_header_title_tint_dark));
                numView.setTextColor(context.getResources().getColor(R.color.shelf_header_title_tint_dark));
                leftIcon.setBackgroundResource(R.drawable.shelf_change_descend_icon_selector_dark);
                rightIcon.setBackgroundResource(R.drawable.shelf_change_ascend_icon_selector_dark);

            }else{
                titleView.setTextColor(context.getResources().getColor(R.color.shelf_header_title_tint));
                numView.setTextColor(context.getResources().getColor(R.color.shelf_header_title_tint));
                leftIcon.setBackgroundResource(R.drawable.shelf_change_descend_icon_selector);
                rightIcon.setBackgroundResource(R.drawable.shelf_change_ascend_icon_selector);
            }

            // Color.parseColor throws IllegalArgumentException on a malformed string, and the
            // catch below handles only IOException.
            int iconTint = Color.parseColor(skinSetting.addButtonIcon);
            ImageView addButtonIcon = (ImageView) findViewById(R.id.btn_add_icon);
            addButtonIcon.setColorFilter(iconTint);

            ImageView boardOverlayView = (ImageView) findViewById(R.id.scroll_overray_pic);
            // The shelf drawable is also shown as a bitmap overlay.
            Bitmap overlayBitmap = LayoutUtils.drawableToBitmap(drawable);
            boardOverlayView.setImageBitmap(overlayBitmap);
            boardOverlayView.measure(widthSpec, widthSpec);

            RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.header_layout);
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)headerLayout.getLayoutParams();
            // The header is pushed down by the overlay's measured height. For example, a top
            // margin of 10 and an overlay 120 high give 130.
            rlp.topMargin = rlp.topMargin + boardOverlayView.getMeasuredHeight();
            headerLayout.setLayoutParams(rlp);
            boardOverlayView.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            // On failure, the rest of the board setup is skipped: no adapter, layout manager or
            // overlay is set, and the error is only logged when logging is enabled.
            if (KReaderLog.enabled) {
                KReaderLog.error("failed to set groupDetail shelf board");
            }
        }

        selectAllBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // By the time onClick runs, CheckBox has already toggled itself, so this value is
                // the new state.
                boolean checked = selectAllBox.isChecked();

                if(!checked){
                    // Unchecking empties the selection, and checking replaces it with every item
                    // in the group. Clearing first avoids duplicates in the selection.
                    group.getSelected().clear();
                }else{
                    group.getSelected().clear();
                    group.getSelected().addAll(group.getItems());
                }

                group.applySelection();
                if(adapter != null){
                    // The adapter is redrawn in full so every book's checkbox reflects the new
                    // selection.
                    adapter.notifyDataSetChanged();
                }
                actionListener.onSelectionChanged();
            }
        });

        boardView.addOnItemTouchListener(new GestureRecyclerListener(boardView) {

            @Override
            public void onItemClick(RecyclerView.ViewHolder vh) {
                //NOP
            }

            @Override
            public void onItemLongClick(RecyclerView.ViewHolder vh) {
                // Long presses are ignored while any download is active or queued.
                boolean empty = BookDownloadManager.getActiveAndQueued().isEmpty();
                if(!empty){
                    return;
                }
                // Toggles the finished state of the pressed book, then tells the host the items
                // changed.
                adapter.toggleBookFinished(vh);
                actionListener.onItemsChanged();
            }
        });
    }

    @Override
    public void setOnBookClickListener(BookshelfItemView.BookClickListener clickListener) {
        // Has no effect when the board setup failed and no adapter exists.
        if(adapter != null){
            adapter.setClickListener(clickListener);
        }
    }

    /**
     * Implemented by the hosting context. The back button calls onShelfAction, the select-all box
     * calls onSelectionChanged, and a long press that toggles a book calls onItemsChanged.
     */
    public static interface ShelfActionListener {
        public void onShelfAction();
        public void onSelectionChanged();
        public void onItemsChanged();
    }
}
