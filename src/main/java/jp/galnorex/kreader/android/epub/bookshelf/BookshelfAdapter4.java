/*
 * RecyclerView adapter that lays out one shelf's entries from the books list, one row per entry.
 * getItemViewType maps each entry's class to a view type. The BookInfo row gets its own layout,
 * filled from the database with the shelf's name, visible-book count, cover, skin colors and edit
 * controls. Every other entry gets a container into which a freshly built BookshelfItemView is
 * placed and handed to the ItemBinder. The fields displayMode (NORMAL or EDIT) and skinSetting are
 * shared across binds: the first changes how rows look and which controls work, and the second is
 * rewritten by the shelf-row bind and read by later container binds.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.R;

import app.bookshelf.ui.BookInfo;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.bookshelf.ui.BookshelfDisplaySize;
import app.bookshelf.ui.ShelfBook;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.CoverDao;
import app.db.DatabaseHelper;
import app.db.SkinDao;
import app.db.SkinSettingDao;

import java.util.Iterator;
import java.util.List;

import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.CoverImageUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public class BookshelfAdapter4 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes returned by getItemViewType and matched again in onCreateViewHolder; they
     * only need to differ from each other.
     */
    private static final int ITEM_VIEW_TYPE_BOOK = 10000001;
    private static final int ITEM_VIEW_TYPE_NOT_SET = 10000002;
    private static final int ITEM_VIEW_TYPE_SERIES = 10000003;
    private static final int ITEM_VIEW_TYPE_GROUP = 10000004;
    private static final int ITEM_VIEW_TYPE_EMPTY = 10000005;
    private static final int ITEM_VIEW_TYPE_DOWNLOADING = 10000006;

    public static boolean sEnabled;

    /**
     * List set through setItems; in this class only syncSelection reads it, as the source of flags
     * to copy onto books.
     */
    private List items;
    /**
     * The adapter's data, held by reference: position i shows books.get(i), and getBooks returns
     * this same list, so changes made through it appear only after a notify call.
     */
    private List books;
    private Context context;
    private BookDatabase bookDatabase;
    private SkinDao skinDao;
    private CoverDao coverDao;
    private SkinSettingDao skinSettingDao;
    /**
     * Size code compared with BookshelfDisplaySize.toCode values in adjustItemHeight, used as the
     * row width in refreshRange, and passed to every item view built in onBindViewHolder.
     */
    private int gridSize;
    private BookshelfDao2 bookshelfDao;
    private ShelfActionListener actionListener;
    /**
     * Key for every DAO query in the shelf-row bind; it is also handed to the ItemBinder.
     */
    private long shelfId;
    /**
     * Current mode, read on every bind: the shelf row hides or disables controls in EDIT, and each
     * container item view is given this value before it is bound.
     */
    private BookshelfItemView.DisplayMode displayMode;
    private ItemBinder itemBinder;
    /**
     * Overwritten by the shelf-row bind when a non-special skin is found, and passed to the item
     * views built for BookshelfItem, bookshelf.ShelfBook and the fallback entries.
     */
    private SkinSettingDao.SkinSetting skinSetting;
    private GridLayoutManager layoutManager;
    private final WindowManager windowManager;
    /**
     * Icons loaded once in the constructor and reused as compound drawables on every shelf-row
     * bind, chosen by skin theme.
     */
    private Drawable checkedIcon;
    private Drawable deleteIcon;
    private Drawable lockedIcon;
    private Drawable favoriteIcon;
    private Drawable bookmarkIcon;
    private Drawable uncheckedIcon;

    /**
     * Sets the read-only flag on a group child in enterEditMode; the entry must be a BookRecord or
     * the cast fails.
     */
    private void markSelected(BookInfoSource book) {
        ((BookRecord) book).setReadOnly(true);
    }

    /**
     * Stores the arguments, then builds each DAO over one writable SQLiteDatabase taken from
     * DatabaseHelper, so all of them share that object. The icons are loaded here once, not per
     * bind.
     */
    BookshelfAdapter4(Context context, WindowManager windowManager, List books, int gridSize, BookshelfItemView.DisplayMode mode, BookshelfAdapter4.ItemBinder itemBinder, long shelfId, GridLayoutManager layoutManager) {
        this.windowManager = windowManager;
        this.books = books;
        this.context = context;
        this.gridSize = gridSize;
        this.displayMode = mode;
        this.itemBinder = itemBinder;
        this.shelfId = shelfId;
        this.layoutManager = layoutManager;
        SQLiteDatabase writableDatabase = DatabaseHelper.getInstance(context).getWritableDatabase();
        this.skinSettingDao = new SkinSettingDao(writableDatabase);
        this.bookshelfDao = new BookshelfDao2(writableDatabase);
        this.coverDao = new CoverDao(writableDatabase);
        this.skinDao = new SkinDao(writableDatabase);
        this.bookDatabase = new BookDatabase(writableDatabase);
        this.checkedIcon = loadDrawable(context, 2131231037);
        this.uncheckedIcon = loadDrawable(context, 2131231034);
        this.favoriteIcon = loadDrawable(context, 2131231017);
        this.lockedIcon = loadDrawable(context, 2131231038);
        this.bookmarkIcon = loadDrawable(context, 2131231035);
        this.deleteIcon = loadDrawable(context, 2131231018);
    }

    /**
     * mutate gives this drawable its own state, so changes to it do not reach other drawables made
     * from the same resource. The bounds are set because setCompoundDrawables draws a drawable at
     * its current bounds and does not size it.
     */
    private Drawable loadDrawable(Context context, int resId) {
        Drawable drawable = context.getResources().getDrawable(resId).mutate();
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        return drawable;
    }

    /**
     * Crops the bitmap to the rectangle stored in the cover record and shows the crop; a null
     * bitmap leaves the ImageView as it was. The rectangle is first clipped by CoverImageUtils,
     * then clamped so createBitmap gets a region inside the source. For example, on a 600-wide
     * bitmap a clipped width of 0 at left 100 becomes width 600, and x is then pulled back to 0.
     */
    private void showCover(ImageView imageView, CoverDao.CoverRecord coverRecord, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        RectF rectF = new RectF((float) coverRecord.xPos,
                (float) coverRecord.yPos,
                (float) (coverRecord.xPos + coverRecord.width),
                (float) (coverRecord.yPos + coverRecord.height));
        rectF = CoverImageUtils.clipRectToBitmap(rectF, bitmap);
        int x = (int) rectF.left;
        int y = (int) rectF.top;
        int width = (int) rectF.width();
        int height = (int) rectF.height();
        // A zero or oversized size falls back to the full bitmap size on that axis.
        if (width == 0 || width > bitmap.getWidth()) {
            width = bitmap.getWidth();
        }
        if (height == 0 || height > bitmap.getHeight()) {
            height = bitmap.getHeight();
        }
        // Moving the origin back keeps x + width and y + height within the bitmap;
        // Bitmap.createBitmap throws IllegalArgumentException when the region goes past the
        // source.
        if (x + width > bitmap.getWidth()) {
            x = bitmap.getWidth() - width;
        }
        if (y + height > bitmap.getHeight()) {
            y = bitmap.getHeight() - height;
        }
        bitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * colorKind is a color resource id, resolved through the context's resources.
     */
    private void setTextColors(TextView textView, int colorKind) {
        textView.setTextColor(context.getResources().getColor(colorKind));
        textView.setTextColor(context.getResources().getColor(colorKind));
        textView.setTextColor(context.getResources().getColor(colorKind));
        textView.setTextColor(context.getResources().getColor(colorKind));
    }

    /**
     * Puts the drawable at the start of the text, at the bounds set in loadDrawable, and sets the
     * text color from the colorKind resource.
     */
    private void setTextStyle(TextView textView, Drawable drawable, int color, int colorKind) {
        textView.setCompoundDrawables(drawable, null, null, null);
        textView.setTextColor(ContextCompat.getColor(context, colorKind));
    }

    public List getBooks() {
        return this.books;
    }

    BookshelfItemView.DisplayMode getDisplayMode() {
        return this.displayMode;
    }

    /**
     * Rebinds positions 1 through the end and leaves position 0 alone; with 5 entries it notifies
     * positions 1 to 4.
     */
    public void refreshItems() {
        notifyItemRangeChanged(1, getItemCount() - 1);
    }

    /**
     * Copies the flag state from the items snapshot onto the matching entries in books, matched by
     * id. It does nothing when items is null or empty, or outside EDIT mode. Every selected entry
     * must have a non-null id. Each must also be a BookRecord or an external link book (bookshelf.ShelfBook) of the same
     * kind as its match, or a cast fails.
     */
    void syncSelection() {
        if (items == null) {
            return;
        }
        int count = items.size();
        if (count <= 0) {
            return;
        }
        if (BookshelfItemView.DisplayMode.EDIT != displayMode) {
            return;
        }
        // The label lets a match on an external link book or plain book skip the rest of books and
        // go straight to the next selected entry.
        outer:
        for (Object selected : items) {
            BookInfoSource item = (BookInfoSource) selected;
            for (Object element : books) {
                BookInfoSource book = (BookInfoSource) element;
                // The shelf row, empty entries and series entries take no flag here and are passed
                // over.
                if (book instanceof BookInfo || book instanceof EmptyBookInfo || book instanceof ShelfBook) {
                    continue;
                }
                if (book instanceof BookshelfItem) {
                    // A group holds its own books; update the matching one and go on with the next entry
                    for (Object child : ((BookshelfItem) book).getItems()) {
                        BookInfoSource item2 = (BookInfoSource) child;
                        if (item.getId() == item2.getId()) {
                            ((BookRecord) item2).setReadOnly(((BookRecord) item).isReadOnly());
                            break;
                        }
                    }
                } else if (book instanceof jp.galnorex.kreader.android.epub.bookshelf.ShelfBook) {
                    // The first external link book or plain book that matches ends the search for
                    // this selected entry. Group children do not end it, so the same id is updated
                    // in every group that holds it.
                    if (item.getId() == book.getId()) {
                        ((jp.galnorex.kreader.android.epub.bookshelf.ShelfBook) book).setSelected(((jp.galnorex.kreader.android.epub.bookshelf.ShelfBook) item).isSelected());
                        continue outer;
                    }
                } else if (item.getId() == book.getId()) {
                    ((BookRecord) book).setReadOnly(((BookRecord) item).isReadOnly());
                    continue outer;
                }
            }
        }
        // Reached only when none of the early returns fired; it rebinds every row, so new item
        // views are built from the updated flags.
        notifyDataSetChanged();
    }

    public void setSkinSetting(SkinSettingDao.SkinSetting skinSetting) {
        this.skinSetting = skinSetting;
    }

    /**
     * Notifies each position from startPosition up to, but not including, rowStart + gridSize,
     * stopping at the item count. The excluded position is not rebound, so its current item view
     * stays; it is refreshed in place only when its holder is a SeriesViewHolder. For example,
     * with gridSize 4, rowStart 8, startPosition 8, excluding 10 and 20 entries, positions 8, 9
     * and 11 are notified.
     */
    void refreshRange(int startPosition, int rowStart, int excludingPosition, RecyclerView.ViewHolder holder) {
        for (int position = startPosition; position < gridSize + rowStart && position < getItemCount(); position++) {
            if (position != excludingPosition) {
                this.notifyItemChanged(position);
            } else {
                if (holder instanceof SeriesViewHolder) {
                    ((BookshelfItemView) ((ContainerViewHolder) holder).container.getTag()).refreshDisplay();
                }
            }
        }
    }

    /**
     * Sets the view's height as a fixed share of the width for each size code. A width of 1080
     * gives 54 for LARGE, and 48 for MEDIUM (48.6 truncated by the int cast). An unmatched code
     * leaves the height as it was.
     */
    void adjustItemHeight(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (gridSize == BookshelfDisplaySize.toCode(BookshelfDisplaySize.LARGEST)) {
            params.height = (int) ((double) width * 0.06);
        } else if (gridSize == BookshelfDisplaySize.toCode(BookshelfDisplaySize.LARGE)) {
            params.height = (int) ((double) width * 0.05);
        } else if (gridSize == BookshelfDisplaySize.toCode(BookshelfDisplaySize.MEDIUM)) {
            params.height = (int) ((double) width * 0.045);
        } else if (gridSize == BookshelfDisplaySize.toCode(BookshelfDisplaySize.SMALL)) {
            params.height = (int) ((double) width * 0.03);
        } else if (gridSize == BookshelfDisplaySize.toCode(BookshelfDisplaySize.SMALLEST)) {
            params.height = (int) ((double) width * 0.02);
        }
        view.setLayoutParams(params);
    }

    /**
     * Only stores the code; existing rows keep their old size until they are rebound.
     */
    public void setGridSize(int v) {
        this.gridSize = v;
    }

    /**
     * Switches to EDIT and rebinds every row except the pressed one. The pressed row keeps its
     * existing item view and is updated directly through the container tag. The holder must be a
     * ContainerViewHolder, and the entry at position must match the holder type. That means a
     * BookshelfItem for a group, a ShelfBook for a series and an external link book (bookshelf.ShelfBook) for
     * ShelfItemViewHolder. Any other holder needs a BookRecord, or a cast fails.
     */
    void enterEditMode(int position, RecyclerView.ViewHolder holder) {
        this.displayMode = BookshelfItemView.DisplayMode.EDIT;
        // Every other row is notified, so its bind builds a new item view that reads the EDIT mode
        // set just above.
        for (int i = 0; i < getItemCount(); i++) {
            if (i != position) {
                notifyItemChanged(i);
            } else {
                // The pressed row is changed in place through the item view stored as the
                // container's tag, so its view is not replaced.
                BookshelfItemView bookshelfItemView = (BookshelfItemView) ((ContainerViewHolder) holder).container.getTag();
                bookshelfItemView.displayMode = BookshelfItemView.DisplayMode.EDIT;
                bookshelfItemView.selected = true;
                BookInfoSource item = (BookInfoSource) books.get(position);
                if (holder instanceof GroupViewHolder) {
                    // For a group, every child is flagged through markSelected before the view
                    // reports the toggle, with no single entry given.
                    Iterator iterator = ((BookshelfItem) books.get(position)).getItems().iterator();
                    while (iterator.hasNext()) {
                        markSelected((BookInfoSource) iterator.next());
                    }
                    bookshelfItemView.onToggleSelected(null, Boolean.TRUE);
                } else if (holder instanceof SeriesViewHolder) {
                    ShelfBook series = (ShelfBook) item;
                    bookshelfItemView.refreshDisplay();
                    bookshelfItemView.onToggleSelected(series, Boolean.TRUE);
                } else if (holder instanceof ShelfItemViewHolder) {
                    jp.galnorex.kreader.android.epub.bookshelf.ShelfBook downloadingBook = (jp.galnorex.kreader.android.epub.bookshelf.ShelfBook) item;
                    bookshelfItemView.refreshDisplay();
                    bookshelfItemView.onToggleSelected(downloadingBook, Boolean.TRUE);
                } else {
                    // The record's flag is set first; then the view is refreshed and told of the
                    // toggle with that record.
                    BookRecord record = (BookRecord) item;
                    record.setReadOnly(true);
                    bookshelfItemView.refreshDisplay();
                    bookshelfItemView.onToggleSelected(record, Boolean.TRUE);
                }
            }
        }
    }

    /**
     * Only stores the mode, with no notify; the edit-area click handler follows it with
     * notifyDataSetChanged.
     */
    void setDisplayMode(BookshelfItemView.DisplayMode mode) {
        this.displayMode = mode;
    }

    /**
     * May stay null; every click handler in the shelf row checks it and does nothing while it is
     * null.
     */
    void setActionListener(ShelfActionListener listener) {
        this.actionListener = listener;
    }

    void setItems(List items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    /**
     * The first matching instanceof wins, so the order matters. The imported
     * app.bookshelf.ui.ShelfBook maps to SERIES, and this package's ShelfBook maps to DOWNLOADING.
     * Any other class, such as a plain BookRecord, gets NOT_SET and a plain ContainerViewHolder.
     * Every entry must implement BookInfoSource, or the cast fails.
     */
    @Override
    public int getItemViewType(int position) {
        BookInfoSource book = (BookInfoSource) books.get(position);
        if (book instanceof BookInfo) {
            return ITEM_VIEW_TYPE_BOOK;
        } else if (book instanceof ShelfBook) {
            return ITEM_VIEW_TYPE_SERIES;
        } else if (book instanceof BookshelfItem) {
            return ITEM_VIEW_TYPE_GROUP;
        } else if (book instanceof EmptyBookInfo) {
            return ITEM_VIEW_TYPE_EMPTY;
        } else if (book instanceof jp.galnorex.kreader.android.epub.bookshelf.ShelfBook) {
            return ITEM_VIEW_TYPE_DOWNLOADING;
        } else {
            return ITEM_VIEW_TYPE_NOT_SET;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only BOOK-type rows get a BookViewHolder; every other holder is a ContainerViewHolder
        // and takes the second branch.
        if (holder instanceof BookViewHolder) {
            // The cover area is half the usable width; a width of 1080 gives a height of 540.
            int width = LayoutUtils.getUsableWidth(this.windowManager);
            BookViewHolder bookViewHolder = (BookViewHolder) holder;
            // Holders are reused. A click listener is attached to the cover only for V1 covers, so
            // the old one is cleared first or it would stay on a row with another cover type.
            bookViewHolder.cover.setOnClickListener(null);
            ViewGroup.LayoutParams params = bookViewHolder.coverContainer.getLayoutParams();
            params.height = width / 2;
            bookViewHolder.coverContainer.setLayoutParams(params);

            // The visible-book count is queried on every bind. Below 1 it shows the empty layout,
            // and further down it disables the edit controls and picks the count text.
            int count = bookshelfDao.countVisibleBooks(context, bookDatabase, shelfId);
            CoverDao.CoverRecord skinCover = coverDao.findByBookShelfId(String.valueOf(shelfId));
            if (count < 1) {
                bookViewHolder.emptyLayout.setVisibility(View.VISIBLE);
            } else {
                bookViewHolder.emptyLayout.setVisibility(View.GONE);
            }

            // With no cover record, only the no-cover layout is shown; the visibility, tablet and
            // cover-type steps below are skipped.
            if (skinCover == null) {
                KReaderLog.error("cover is not exist");
                bookViewHolder.noCoverLayout.setVisibility(View.VISIBLE);
            } else {
                // The HIDE flag hides the cover area, title and author together.
                int invisible = CoverDao.DisplayFlag.HIDE.value;
                bookViewHolder.coverContainer.setVisibility(skinCover.displayFlag == invisible ? View.GONE : View.VISIBLE);
                bookViewHolder.titleView.setVisibility(skinCover.displayFlag == invisible ? View.GONE : View.VISIBLE);
                bookViewHolder.authorView.setVisibility(skinCover.displayFlag == invisible ? View.GONE : View.VISIBLE);

                // On tablets only, the footer bars and the bookmark bar and shades trade
                // visibility. The cover flag also toggles a view in the hosting activity, so
                // context must be an Activity here.
                if (KreaderBaseActivity.sIsTablet) {
                    if (invisible != skinCover.displayFlag) {
                        bookViewHolder.footerLayout.setVisibility(View.VISIBLE);
                        bookViewHolder.bottomLeftBar.setVisibility(View.VISIBLE);
                        bookViewHolder.bottomRightBar.setVisibility(View.VISIBLE);

                        bookViewHolder.bookmarkBar.setVisibility(View.GONE);
                        bookViewHolder.shadeLeft.setVisibility(View.GONE);
                        bookViewHolder.shadeRight.setVisibility(View.GONE);
                        ((Activity) context).findViewById(R.id.bookshelf_bottom_margin).setVisibility(View.GONE);
                    } else {
                        bookViewHolder.footerLayout.setVisibility(View.GONE);
                        bookViewHolder.bottomLeftBar.setVisibility(View.GONE);
                        bookViewHolder.bottomRightBar.setVisibility(View.GONE);

                        bookViewHolder.bookmarkBar.setVisibility(View.VISIBLE);
                        bookViewHolder.shadeLeft.setVisibility(View.VISIBLE);
                        bookViewHolder.shadeRight.setVisibility(View.VISIBLE);
                        ((Activity) context).findViewById(R.id.bookshelf_bottom_margin).setVisibility(View.VISIBLE);
                    }
                }

                // NOT_SET shows the no-cover layout. BOOK and LOCAL read the shelf's small cover
                // file. V1 reads the file named by originalId and crops it with the record's
                // rectangle.
                if (CoverDao.CoverType.NOT_SET.value == skinCover.coverType) {
                    bookViewHolder.noCoverLayout.setVisibility(View.VISIBLE);
                    bookViewHolder.cover.setVisibility(View.GONE);
                } else if (CoverDao.CoverType.BOOK.value == skinCover.coverType
                        || CoverDao.CoverType.LOCAL.value == skinCover.coverType) {
                    String coverValue = skinCover.originalId;
                    // When originalId is null, this branch changes neither the cover nor the
                    // no-cover layout.
                    if (coverValue != null) {
                        // decodeFile returns null when the file is missing or cannot be decoded,
                        // and that falls back to the no-cover layout.
                        Bitmap coverBitmap = BitmapFactory.decodeFile(BookshelfSkin.getSmallCoverPath(String.valueOf(shelfId), context));
                        if (coverBitmap == null) {
                            bookViewHolder.noCoverLayout.setVisibility(View.VISIBLE);
                            bookViewHolder.cover.setVisibility(View.GONE);
                        } else {
                            bookViewHolder.cover.setImageBitmap(coverBitmap);
                            bookViewHolder.noCoverLayout.setVisibility(View.GONE);
                            bookViewHolder.cover.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (CoverDao.CoverType.V1.value == skinCover.coverType) {
                    String coverPath = BookshelfSkin.getCoverPath(skinCover.originalId, context);
                    Bitmap coverBitmap = BitmapFactory.decodeFile(coverPath);
                    if (coverBitmap == null) {
                        bookViewHolder.noCoverLayout.setVisibility(View.VISIBLE);
                        bookViewHolder.cover.setVisibility(View.GONE);
                    } else {
                        showCover(bookViewHolder.cover, skinCover, coverBitmap);
                        bookViewHolder.noCoverLayout.setVisibility(View.GONE);
                        bookViewHolder.cover.setVisibility(View.VISIBLE);
                        // A V1 cover is the only case that becomes clickable; a tap passes the
                        // cover file path to the listener's onBookOpen.
                        bookViewHolder.cover.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (actionListener == null) ;
                                else
                                    actionListener.onBookOpen(coverPath);
                            }
                        });
                    }
                }
            }
            // With no skin id, the skin step is skipped and the skinSetting field keeps its
            // earlier value.
            String skinId = bookshelfDao.getNewSkinId(shelfId);
            if (skinId == null) ;
            else {
                SkinDao.SkinInfo info = skinDao.findById(skinId);
                // A SPECIAL skin hides the cover and the no-cover layout and makes the placeholder
                // INVISIBLE, so it still takes up space; the skin setting is not loaded.
                if (SkinDao.SkinType.SPECIAL.getValue() == info.type) {
                    bookViewHolder.noCoverLayout.setVisibility(View.GONE);
                    bookViewHolder.coverPlaceholder.setVisibility(View.INVISIBLE);
                    bookViewHolder.cover.setVisibility(View.GONE);
                } else {
                    skinSetting = skinSettingDao.findSetting(skinId);
                    bookViewHolder.coverPlaceholder.setVisibility(View.VISIBLE);
                    bookViewHolder.cover.setVisibility(View.VISIBLE);
                    // Binding this row overwrites the skinSetting field with the skin
                    // setting it finds. Container rows bound afterwards pass that field to their
                    // item views, so what they receive depends on whether this row has been bound
                    // yet.
                    int themeKind = skinSetting.theme;
                    // A theme value of 1 picks the first set of color resources and the checked,
                    // unchecked and favorite icons; any other value picks the second set with the
                    // locked, bookmark and delete icons.
                    if (themeKind == 1) {
                        setTextColors(bookViewHolder.titleView, 2131099723);
                        setTextColors(bookViewHolder.authorView, 2131099723);
                        setTextColors(bookViewHolder.statusTitle, 2131099723);
                        setTextColors(bookViewHolder.statusSubtitle, 2131099723);
                        setTextStyle(bookViewHolder.selectAllLabel, this.checkedIcon, 2131099878, 2131099722);
                        setTextStyle(bookViewHolder.deselectAllLabel, this.uncheckedIcon, 2131099878, 2131099722);
                        setTextStyle(bookViewHolder.editLabel, this.favoriteIcon, 2131099878, 2131099722);
                        bookViewHolder.bottomLeftBar.setBackgroundColor(context.getResources().getColor(2131099721));
                        bookViewHolder.bottomRightBar.setBackgroundColor(context.getResources().getColor(2131099721));
                        // findViewById returns null when the layout has no view with that id, so
                        // each shade view is checked before use.
                        if (bookViewHolder.shadeLeft == null) ;
                        else
                            bookViewHolder.shadeLeft.setAlpha(0.0f);
                        if (bookViewHolder.shadeRight == null) ;
                        else
                            bookViewHolder.shadeRight.setAlpha(0.0f);
                        if (bookViewHolder.bottomShadeLeft == null) ;
                        else
                            bookViewHolder.bottomShadeLeft.setBackgroundColor(context.getResources().getColor(2131099721));
                        if (bookViewHolder.bottomShadeRight == null) ;
                        else
                            bookViewHolder.bottomShadeRight.setBackgroundColor(context.getResources().getColor(2131099721));
                    } else {
                        setTextColors(bookViewHolder.titleView, 2131099828);
                        setTextColors(bookViewHolder.authorView, 2131099828);
                        setTextColors(bookViewHolder.statusTitle, 2131099828);
                        setTextColors(bookViewHolder.statusSubtitle, 2131099828);
                        setTextStyle(bookViewHolder.selectAllLabel, this.lockedIcon, 2131099828, 2131099828);
                        setTextStyle(bookViewHolder.deselectAllLabel, this.bookmarkIcon, 2131099828, 2131099828);
                        setTextStyle(bookViewHolder.editLabel, this.deleteIcon, 2131099828, 2131099828);
                        bookViewHolder.bottomLeftBar.setBackgroundColor(context.getResources().getColor(2131099714));
                        bookViewHolder.bottomRightBar.setBackgroundColor(context.getResources().getColor(2131099714));
                        if (bookViewHolder.shadeLeft == null) ;
                        else
                            bookViewHolder.shadeLeft.setAlpha(0.0f);
                        if (bookViewHolder.shadeRight == null) ;
                        else
                            bookViewHolder.shadeRight.setAlpha(0.0f);
                        if (bookViewHolder.bottomShadeLeft == null) ;
                        else
                            bookViewHolder.bottomShadeLeft.setBackgroundColor(context.getResources().getColor(2131099714));
                        if (bookViewHolder.bottomShadeRight == null) ;
                        else
                            bookViewHolder.bottomShadeRight.setBackgroundColor(context.getResources().getColor(2131099714));
                    }
                }
            }
            // Only a placeholder that is still VISIBLE is switched: EDIT makes it INVISIBLE. One
            // already hidden by a SPECIAL skin stays as it is.
            if (View.VISIBLE != bookViewHolder.coverPlaceholder.getVisibility()) ;
            else
                bookViewHolder.coverPlaceholder.setVisibility(this.displayMode == BookshelfItemView.DisplayMode.EDIT ? View.INVISIBLE : View.VISIBLE);
            bookViewHolder.editIcon.setVisibility(this.displayMode == BookshelfItemView.DisplayMode.EDIT ? View.GONE : View.VISIBLE);
            bookViewHolder.editTitle.setVisibility(this.displayMode == BookshelfItemView.DisplayMode.EDIT ? View.GONE : View.VISIBLE);
            bookViewHolder.editSubtitle.setVisibility(this.displayMode == BookshelfItemView.DisplayMode.EDIT ? View.GONE : View.VISIBLE);

            bookViewHolder.titleView.setText(this.bookshelfDao.getName(shelfId));

            // A count of exactly 1 picks the first string resource; any other count, 0 included,
            // picks the second. Both are formatted with the count.
            if (count == 1) {
                bookViewHolder.authorView.setText(context.getString(2131755217, count));
            } else {
                bookViewHolder.authorView.setText(context.getString(2131755218, count));
            }
            // Toggles between NORMAL and EDIT and enables or disables the controls. The mode is
            // set before notifyDataSetChanged so every rebound row reads the new mode, and the
            // listener hears of it after that. With no listener, a tap does nothing and the mode
            // stays as it was.
            bookViewHolder.editArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionListener == null) ;
                    else {
                        if (BookshelfItemView.DisplayMode.EDIT != BookshelfAdapter4.this.getDisplayMode()) {
                            BookshelfAdapter4.this.setDisplayMode(BookshelfItemView.DisplayMode.EDIT);
                            BookshelfAdapter4.this.setItemEnabled(bookViewHolder, false);
                        } else {
                            BookshelfAdapter4.this.setDisplayMode(BookshelfItemView.DisplayMode.NORMAL);
                            BookshelfAdapter4.this.setItemEnabled(bookViewHolder, true);
                        }
                        BookshelfAdapter4.this.notifyDataSetChanged();
                        BookshelfAdapter4.this.actionListener.onModeChanged(BookshelfAdapter4.this.getDisplayMode());
                    }
                }
            });
            bookViewHolder.selectAllArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionListener == null) ;
                    else
                        actionListener.onSelectAll();
                }
            });
            bookViewHolder.deselectAllArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionListener == null) ;
                    else
                        actionListener.onDeselectAll();
                }
            });
            // Taps on the placeholder and on the three no-cover views all report a selection
            // change.
            bookViewHolder.coverPlaceholder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionListener == null) ;
                    else
                        actionListener.onSelectionChanged();
                }
            });
            bookViewHolder.noCoverIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionListener == null) ;
                    else
                        actionListener.onSelectionChanged();
                }
            });
            bookViewHolder.noCoverTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionListener == null) ;
                    else
                        actionListener.onSelectionChanged();
                }
            });
            bookViewHolder.noCoverSubtitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionListener == null) ;
                    else
                        actionListener.onSelectionChanged();
                }
            });
            // Controls are disabled when the shelf is empty or in EDIT, and enabled otherwise.
            if (count < 1 || BookshelfItemView.DisplayMode.EDIT == this.getDisplayMode()) {
                setItemEnabled(bookViewHolder, false);
            } else {
                setItemEnabled(bookViewHolder, true);
            }
            // Runs after setItemEnabled, so while downloads are active or queued it disables the
            // edit and select areas even when they were just enabled.
            updateControls(bookViewHolder);
            // The height is set from the same usable width used for the cover area above.
            adjustItemHeight(bookViewHolder.heightTarget, width);
        } else {
            ((ContainerViewHolder) holder).container.removeAllViews();
            // The holder is reused, so the old item view was removed above and a new one is built
            // for this entry on every bind.
            BookInfoSource item = (BookInfoSource) books.get(position);
            BookshelfItemView entity = null;
            // The view class follows the entry's class; this test order differs from
            // getItemViewType, but each class still reaches one branch. Entries that match no
            // earlier test get a BookshelfBookView.
            if (item instanceof ShelfBook) {
                entity = new PageSizeMarker(context, windowManager, gridSize, item);
            } else if (item instanceof BookshelfItem) {
                entity = new BookshelfPageView(context, windowManager, gridSize, item);
                ((BookshelfPageView) entity).setSkinSetting(skinSetting);
            } else if (item instanceof EmptyBookInfo) {
                entity = new GroupDetailShelfView(context, windowManager, gridSize, item, displayMode);
            } else if (item instanceof jp.galnorex.kreader.android.epub.bookshelf.ShelfBook) {
                entity = new BookshelfPageView2(context, windowManager, gridSize, item, skinSetting);
                ((BookshelfPageView2) entity).setSettings(skinSetting);
            } else {
                entity = new BookshelfBookView(context, windowManager, gridSize, item, skinSetting);
                ((BookshelfBookView) entity).bindView();
            }
            // The mode is set before the binder runs. After binding, the view is added and stored
            // as the container's tag, which refreshRange and enterEditMode read to reach it.
            entity.setDisplayMode(displayMode);
            itemBinder.bindItem(entity, books, shelfId, layoutManager, this);
            ((ContainerViewHolder) holder).container.addView(entity);
            ((ContainerViewHolder) holder).container.setTag(entity);
        }
    }

    /**
     * Only BOOK rows use their own layout. Every other type inflates the same container layout but
     * gets its own holder class, which enterEditMode and refreshRange tell apart with instanceof.
     * Inflating with attachToRoot false leaves attaching to RecyclerView.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (ITEM_VIEW_TYPE_BOOK == viewType) {
            return new BookViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bookshelf_book_item, parent, false));
        }
        if (ITEM_VIEW_TYPE_SERIES == viewType) {
            return new SeriesViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bookshelf_container_item, parent, false));
        } else if (ITEM_VIEW_TYPE_GROUP == viewType) {
            return new GroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bookshelf_container_item, parent, false));
        } else if (ITEM_VIEW_TYPE_EMPTY == viewType) {
            return new EmptyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bookshelf_container_item, parent, false));
        } else if (ITEM_VIEW_TYPE_DOWNLOADING == viewType) {
            return new ShelfItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bookshelf_container_item, parent, false));
        } else {
            return new ContainerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bookshelf_container_item, parent, false));
        }
    }

    /**
     * While any download is active or queued, it hides the placeholder, disables the no-cover
     * views and the edit and select areas, and dims their labels to half. Otherwise it re-enables
     * only the three no-cover views; the areas keep whatever setItemEnabled set.
     */
    private void updateControls(BookViewHolder holder) {
        if (!BookDownloadManager.getActiveAndQueued().isEmpty()) {
            holder.coverPlaceholder.setVisibility(View.GONE);
            holder.noCoverIcon.setEnabled(false);
            holder.noCoverTitle.setEnabled(false);
            holder.noCoverSubtitle.setEnabled(false);
            holder.editArea.setEnabled(false);
            holder.selectAllArea.setEnabled(false);
            holder.deselectAllArea.setEnabled(false);
            holder.editLabel.setAlpha(0.5f);
            holder.selectAllLabel.setAlpha(0.5f);
            holder.deselectAllLabel.setAlpha(0.5f);
        } else {
            holder.noCoverIcon.setEnabled(true);
            holder.noCoverTitle.setEnabled(true);
            holder.noCoverSubtitle.setEnabled(true);
        }
    }

    /**
     * Enables or disables the three labels and their areas together, with alpha 1.0 when enabled
     * and 0.5 when not. The holder must be a BookViewHolder or the cast fails.
     */
    private void setItemEnabled(RecyclerView.ViewHolder holder, boolean enabled) {
        BookViewHolder bookViewHolder = (BookViewHolder) holder;
        bookViewHolder.editLabel.setEnabled(enabled);
        bookViewHolder.editArea.setEnabled(enabled);
        bookViewHolder.selectAllLabel.setEnabled(enabled);
        bookViewHolder.selectAllArea.setEnabled(enabled);
        bookViewHolder.deselectAllLabel.setEnabled(enabled);
        bookViewHolder.deselectAllArea.setEnabled(enabled);
        if (!enabled) {
            bookViewHolder.editLabel.setAlpha(0.5F);
            bookViewHolder.selectAllLabel.setAlpha(0.5F);
            bookViewHolder.deselectAllLabel.setAlpha(0.5F);
        } else {
            bookViewHolder.editLabel.setAlpha(1.0F);
            bookViewHolder.selectAllLabel.setAlpha(1.0F);
            bookViewHolder.deselectAllLabel.setAlpha(1.0F);
        }
    }

    /**
     * Callbacks fired from the shelf row's controls. onModeChanged comes after the adapter has
     * been notified, and onBookOpen receives the V1 cover file path.
     */
    public interface ShelfActionListener {
        void onSelectAll();

        void onDeselectAll();

        void onBookOpen(String coverPath);

        void onModeChanged(BookshelfItemView.DisplayMode mode);

        void onSelectionChanged();
    }

    /**
     * Called once per container bind, after the item view is built and given the mode but before
     * it is added to the container.
     */
    public interface ItemBinder {
        void bindItem(BookshelfItemView view, List books, long shelfId, GridLayoutManager layoutManager, BookshelfAdapter4 adapter);
    }

    /**
     * Holds the layout into which each bind places a new item view; the container's tag points to
     * the current item view.
     */
    public static class ContainerViewHolder extends RecyclerView.ViewHolder {
        final RelativeLayout container;

        ContainerViewHolder(@NonNull View itemView) {
            super(itemView);
            this.container = itemView.findViewById(R.id.bookshelf_container_item);
        }
    }

    /**
     * Adds no fields; the subclass exists so that code can test the row's kind with instanceof.
     */
    public static class SeriesViewHolder extends ContainerViewHolder {

        SeriesViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Marker subclass for group rows; enterEditMode flags the group's children when it sees this
     * type.
     */
    public static class GroupViewHolder extends ContainerViewHolder {
        GroupViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Marker subclass for rows whose entry is an EmptyBookInfo.
     */
    public static class EmptyViewHolder extends ContainerViewHolder {
        EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Marker subclass for DOWNLOADING rows; enterEditMode casts their entry to this package's
     * ShelfBook.
     */
    public static class ShelfItemViewHolder extends ContainerViewHolder {
        ShelfItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up every control of the shelf row once, when the holder is created. The noCover views
     * are searched only inside noCoverLayout. editIcon, editTitle and editSubtitle use the same
     * ids but are searched from the whole row, which returns the first match in tree order.
     */
    public static class BookViewHolder extends RecyclerView.ViewHolder {
        private final ImageView cover;
        private final TextView authorView;
        private final TextView titleView;
        private final RelativeLayout editArea;
        public final RelativeLayout coverContainer;
        private final RelativeLayout selectAllArea;
        private final RelativeLayout deselectAllArea;
        public final RelativeLayout emptyLayout;
        public final RelativeLayout noCoverLayout;
        private final RelativeLayout footerLayout;
        private final ImageView coverPlaceholder;
        public final ImageView editIcon;
        private final ImageView noCoverIcon;
        private final TextView editLabel;
        public final TextView editTitle;
        public final TextView editSubtitle;
        private final TextView selectAllLabel;
        private final TextView deselectAllLabel;

        private final TextView noCoverTitle;
        private final TextView noCoverSubtitle;
        public final TextView statusTitle;
        public final TextView statusSubtitle;
        private final View bookmarkBar;
        private final View shadeLeft;
        private final View shadeRight;
        private final View bottomLeftBar;
        private final View bottomRightBar;
        private final View bottomShadeLeft;
        private final View bottomShadeRight;
        private final View heightTarget;

        BookViewHolder(@NonNull View itemView) {
            super(itemView);
            this.cover = itemView.findViewById(R.id.cover);
            this.titleView = itemView.findViewById(R.id.title);
            this.authorView = itemView.findViewById(R.id.author);
            this.editArea = itemView.findViewById(R.id.edit_area);
            this.selectAllArea = itemView.findViewById(R.id.select_all_area);
            this.deselectAllArea = itemView.findViewById(R.id.deselect_all_area);

            this.editLabel = itemView.findViewById(R.id.edit_label);
            this.selectAllLabel = itemView.findViewById(R.id.selectall_label);
            this.deselectAllLabel = itemView.findViewById(R.id.deselectall_label);

            this.coverPlaceholder = itemView.findViewById(R.id.cover_empty);
            this.noCoverLayout = itemView.findViewById(R.id.cover_header_layout);
            this.noCoverIcon = noCoverLayout.findViewById(R.id.edit_icon);
            this.noCoverTitle = noCoverLayout.findViewById(R.id.edit_title);
            this.noCoverSubtitle = noCoverLayout.findViewById(R.id.edit_subtitle);

            this.emptyLayout = itemView.findViewById(R.id.bookview_empty_layout);
            this.editIcon = itemView.findViewById(R.id.edit_icon);
            this.editTitle = itemView.findViewById(R.id.edit_title);
            this.editSubtitle = itemView.findViewById(R.id.edit_subtitle);

            this.coverContainer = itemView.findViewById(R.id.bookview_cover_layout);

            this.statusTitle = itemView.findViewById(R.id.bookview_status_title);
            this.statusSubtitle = itemView.findViewById(R.id.bookview_status_subtitle);

            this.heightTarget = itemView.findViewById(R.id.book_height_target);
            this.footerLayout = itemView.findViewById(R.id.bookshelf_footer_layout);
            this.bookmarkBar = itemView.findViewById(R.id.bottom_bookmar_icon);
            this.shadeLeft = itemView.findViewById(R.id.book_shade_left);
            this.shadeRight = itemView.findViewById(R.id.book_shade_right);
            this.bottomLeftBar = itemView.findViewById(R.id.bottom_left_bar);
            this.bottomRightBar = itemView.findViewById(R.id.bottom_right_bar);
            this.bottomShadeLeft = itemView.findViewById(R.id.bottom_shade_left);
            this.bottomShadeRight = itemView.findViewById(R.id.bottom_shade_right);

            setDefaultCover(itemView);
        }

        /**
         * Sets the placeholder image once, when the holder is created; binds change only its
         * visibility.
         */
        private void setDefaultCover(View view) {
            Context context = view.getContext();
            coverPlaceholder.setImageDrawable(context.getResources().getDrawable(R.drawable.no_cover));
        }
    }
}
