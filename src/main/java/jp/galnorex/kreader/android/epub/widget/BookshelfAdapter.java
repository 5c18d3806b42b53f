/*
 * Drives a RecyclerView whose first row is a header, whose middle rows each show one book map, and
 * whose last row is an add row, so the item count is always the map count plus two. The header
 * shows the cover URL list and a switch whose state is kept both in the selectAll field and in
 * AppPreferences. Each book row lays out up to two thumbnails on the UI thread, then loads its
 * main cover on a DispatcherPool worker and posts the bitmap back through a Handler. A fresh token
 * object stored in the image view's tag lets a late result be dropped once the holder has been
 * rebound. Row clicks and the add-row check compare a count against a limit read from a string
 * resource, and do nothing until setListener has been called.
 */
package jp.galnorex.kreader.android.epub.widget;

import app.bookshelf.ui.BookInfoSource;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.BookshelfDao;
import app.db.CoverDao;
import app.db.DatabaseHelper;
import app.valvizo.ReflectFile;
import app.dialog.ReaderClickListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSkin;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfPlacement;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.CoverImageUtils;
import jp.galnorex.kreader.android.epub.support.DispatcherPool;

import util001.framework.init.AppStrings;

public class BookshelfAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int ITEM_VIEW_TYPE_HEADER = 10000001;
    private static final int ITEM_VIEW_TYPE_SHELF = 10000002;
    private static final int ITEM_VIEW_TYPE_ADDBOOK = 10000003;
    private LayoutInflater inflater;
    /**
     * Raw list of Map entries read by the keys "id", "name", "count", "coverType", "displayFlg",
     * "newSkinId" and "coverOriginalId"; it is replaced by listener.loadBooks() after a remove.
     */
    private List bookMaps;
    private BookshelfListener listener;
    /**
     * Mirrors the header switch and decides whether a row click adds or removes the shelf.
     */
    private boolean selectAll;
    private CoverDao bookDao;
    private BookDatabase bookFilter;
    private BookshelfDao bookCounter;
    private BookshelfDao2 bookSource;
    private ShelfPlacement coverLoader;
    /**
     * A Handler built without a Looper binds to the constructing thread's looper, so worker
     * results posted through it touch views on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Passed to the header's scroll view, and its size counts toward the limit in both click
     * checks.
     */
    private List coverUrls;
    private Context context;

    /**
     * Reads the stored switch state once, and opens a writable database to back the CoverDao that
     * the worker uses for V1 crop records.
     */
    public BookshelfAdapter(Context context, List books, BookDatabase filter, List coverUrls, BookshelfDao counter, BookshelfDao2 source) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.bookMaps = books;
        this.coverUrls = coverUrls;
        this.bookFilter = filter;
        this.bookCounter = counter;
        this.bookSource = source;
        this.selectAll = AppPreferences.isBookListAddDialogType(context);
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        this.bookDao = new CoverDao(db);
        this.coverLoader = new ShelfPlacement();
    }

    /**
     * Static entry that forwards to the private showCountDialog so code outside the class can run
     * the add-row limit check.
     */
    public static void handleAddBookClick(BookshelfAdapter adapter, View view) {
        adapter.showCountDialog(view);
    }

    @Override
    public int getItemCount() {
        // Three book maps give five items: header at 0, books at 1 to 3, add row at 4.
        return this.bookMaps.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return ITEM_VIEW_TYPE_HEADER;
        }
        // The add row sits at size() + 1; with no books that is position 1, directly under the
        // header.
        if (position == this.bookMaps.size() + 1) {
            return ITEM_VIEW_TYPE_ADDBOOK;
        }

        return ITEM_VIEW_TYPE_SHELF;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        // onBindViewHolder later dispatches on the holder's class rather than on the view type, so
        // each type must keep its own holder class.
        if (ITEM_VIEW_TYPE_HEADER == viewType) {
            view = this.inflater.inflate(2131492899, parent, false);
            return new SwitchHolder(view);
        } else if (ITEM_VIEW_TYPE_ADDBOOK == viewType) {
            view = this.inflater.inflate(2131492900, parent, false);
            return new AddBookHolder(view);
        } else {
            view = this.inflater.inflate(2131492996, parent, false);
            return new BookHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof SwitchHolder) {
            SwitchHolder h = (SwitchHolder) holder;
            h.imageScroll.setBookImageUrl(this.coverUrls);
            if (this.selectAll) {
                h.selectSwitch.setChecked(true);
            } else {
                h.selectSwitch.setChecked(false);
            }
            // Each toggle stores the new state in both selectAll and the preference, so an adapter
            // built later reads it back in its constructor.
            h.selectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        h.selectSwitch.setChecked(true);
                        BookshelfAdapter.this.selectAll = true;
                        AppPreferences.setBookListAddDialogType(BookshelfAdapter.this.context, true);
                    } else {
                        h.selectSwitch.setChecked(false);
                        BookshelfAdapter.this.selectAll = false;
                        AppPreferences.setBookListAddDialogType(BookshelfAdapter.this.context, false);
                    }
                }
            });
            // With no books the header shows the empty text in place of its list area.
            if (BookshelfAdapter.this.bookMaps.size() == 0) {
                h.emptyText.setVisibility(View.VISIBLE);
                h.bookListView.setVisibility(View.GONE);
            } else {
                h.bookListView.setVisibility(View.VISIBLE);
                h.emptyText.setVisibility(View.GONE);
            }
        } else if (holder instanceof AddBookHolder) {
            AddBookHolder h = (AddBookHolder) holder;
            // The add label's click goes through ReaderClickListener, which receives this adapter.
            h.addLabel.setOnClickListener(new ReaderClickListener(this));
        } else {
            // Position 0 is the header, so a book row reads the map one index lower; position 3
            // reads map 2.
            int index = position - 1;
            final BookHolder h = (BookHolder) holder;
            String id = (String) ((Map) this.bookMaps.get(index)).get("id");
            h.titleText.setText((CharSequence) ((Map) this.bookMaps.get(index)).get("name"));

            h.countText.setText((CharSequence) ((Map) this.bookMaps.get(index)).get("count"));
            int coverFrameWidth = h.coverFrame.getLayoutParams().width;
            int coverFrameHeight = h.coverFrame.getLayoutParams().height;
            String coverType = (String) ((Map) this.bookMaps.get(index)).get("coverType");
            String displayFlg = (String) ((Map) this.bookMaps.get(index)).get("displayFlg");
            final String newSkinId = (String) ((Map) this.bookMaps.get(index)).get("newSkinId");
            String coverOriginalId = (String) ((Map) this.bookMaps.get(index)).get("coverOriginalId");
            // The original cover file's existence only matters for the V1 cover type in the test
            // below.
            final String originalPath = BookshelfSkin.getCoverPath(coverOriginalId, this.context);
            final ReflectFile originalFile = new ReflectFile(originalPath);
            // A custom cover is shown for book, local or existing V1 covers unless the display flag selects the skin
            boolean customCover = false;
            if ((String.valueOf(CoverDao.CoverType.BOOK.value).equals(coverType) || String.valueOf(CoverDao.CoverType.LOCAL.value).equals(coverType) || (String.valueOf(CoverDao.CoverType.V1.value).equals(coverType) && originalFile.exists())) &&
                    !AppStrings.DISPLAY_FLG_SKIN.equals(displayFlg)) {
                customCover = true;
            }
            // Long.parseLong throws NumberFormatException if the "id" value is not numeric. The
            // items fetched here feed both the thumbnails and the listener call on click, and the
            // count feeds the click limit check.
            final List books = this.coverLoader.collectPlacingItems(Long.parseLong(id), this.bookFilter, this.bookSource, this.context, 2);
            final int count = this.bookCounter.countBooks(Long.valueOf(Long.parseLong(id)));
            setLayoutSize(h.coverFrame, coverFrameWidth, coverFrameHeight);
            // A recycled holder may still carry thumbnails from an earlier row, so they are
            // cleared before any new ones are added.
            h.coverRow.removeAllViews();
            // Without a custom cover the badge is shown and thumbnails are laid into the cover
            // row; with a custom cover the badge is hidden and the row stays empty.
            if (!customCover) {
                applyCoverMargins(h.coverRow, coverFrameHeight);
                showImageView(h.badgeImage);
                addCoverViews(h.coverRow, coverFrameHeight, books);
            } else {
                h.badgeImage.setVisibility(View.GONE);
            }
            final boolean finalCustomCover = customCover;
            final String boundOriginalId = coverOriginalId;
            // A new token per bind replaces the tag, so any post from an earlier bind of this
            // holder fails the identity check and is dropped.
            final Object bindToken = new Object();
            h.coverImage.setTag(bindToken);
            // On the worker, a non-custom cover loads the skin asset; a custom BOOK or LOCAL cover
            // loads the small cover file and falls back to the skin when it does not decode; a
            // custom V1 cover loads the full image, cropped when a CoverRecord exists.
            DispatcherPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (finalCustomCover) {

                        final String coverOriginalId = boundOriginalId;
                        // With no original id the worker stops without loading any image.
                        if (coverOriginalId == null) {
                            return;
                        }
                        // BOOK and LOCAL covers read a small cover file keyed by the shelf id, not
                        // by coverOriginalId.
                        if (!String.valueOf(CoverDao.CoverType.V1.value).equals(coverType)) {
                            final Bitmap bitmap = BitmapFactory.decodeFile(BookshelfSkin.getSmallCoverPath(id, BookshelfAdapter.this.context));
                            if (bitmap != null) {
                                BookshelfAdapter.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (h.coverImage.getTag() == bindToken) {
                                            h.coverImage.setImageBitmap(bitmap);
                                        }
                                    }
                                });
                                return;
                            }
                            BookshelfAdapter.this.loadSkinImage(h.coverImage, newSkinId, bindToken);
                            return;
                        }
                        // V1 covers are read from the app's files directory under a name derived
                        // from coverOriginalId.
                        String originalImagePath = BookshelfAdapter.this.context.getFilesDir().getAbsolutePath() + AppStrings.PATH_SEPARATOR;
                        String originalImageFileName = BookshelfSkin.getBookshelfImageName(coverOriginalId);
                        final Bitmap bitmap = BitmapFactory.decodeFile(originalImagePath + originalImageFileName);
                        // The record's position, size and ratio define the crop; the lookup runs
                        // on the worker thread.
                        CoverDao.CoverRecord coverFit = BookshelfAdapter.this.bookDao.findByBookShelfId(id);
                        if (coverFit != null) {
                            RectF originalRect = new RectF((float) coverFit.xPos, (float) coverFit.yPos, (float) (coverFit.xPos + coverFit.width), (float) (coverFit.yPos + coverFit.height));
                            if (bitmap == null) {
                                return;
                            }
                            // The stored rectangle is first clipped to the bitmap, then scaled by
                            // the ratio: a clipped rectangle at 10,20 sized 100 by 150 with ratio
                            // 1.5 gives x 15, y 30, width 150, height 225.
                            RectF clipRect = CoverImageUtils.clipRectToBitmap(originalRect, bitmap);
                            float scale = coverFit.ratio;
                            int x = (int) (clipRect.left * scale);
                            int y = (int) (clipRect.top * scale);
                            int width = (int) (clipRect.width() * scale);
                            int height = (int) (clipRect.height() * scale);
                            // A zero or oversized width or height falls back to the rest of the
                            // bitmap; at x 0 a 180-pixel-wide bitmap turns a width of 200 into 180.
                            x = Math.min(x, bitmap.getWidth() - 1);
                            // Clamping keeps the crop's start inside the bitmap: y 300 on a
                            // 240-high bitmap becomes 239, and the height check below then makes
                            // the height 1.
                            y = Math.min(y, bitmap.getHeight() - 1);
                            if (width == 0 || x + width > bitmap.getWidth()) {
                                width = bitmap.getWidth() - x;
                            }
                            if (height == 0 || y + height > bitmap.getHeight()) {
                                height = bitmap.getHeight() - y;
                            }
                            // The crop runs on the worker, so only setImageBitmap is posted to the
                            // UI thread.
                            final Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
                            BookshelfAdapter.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (h.coverImage.getTag() == bindToken) {
                                        h.coverImage.setImageBitmap(croppedBitmap);
                                    }
                                }
                            });
                            return;
                        }
                        // Without a crop record the whole decoded V1 image is shown.
                        BookshelfAdapter.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (h.coverImage.getTag() == bindToken) {
                                    h.coverImage.setImageBitmap(bitmap);
                                }
                            }
                        });
                        return;
                    }
                    BookshelfAdapter.this.loadSkinImage(h.coverImage, newSkinId, bindToken);
                }
            });
            // The click handler uses the index, id, items and count captured at this bind, not
            // values read at click time.
            h.rowContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (BookshelfAdapter.this.listener != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(BookshelfAdapter.this.context);
                        // Integer.parseInt throws if the resource string is not an integer. Total
                        // is the cover URL count plus this shelf's count: with a limit of 50 and
                        // 40 URLs, a count of 8 gives 48 and proceeds, while a count of 12 gives
                        // 52 and shows the dialog.
                        int limit = Integer.parseInt(BookshelfAdapter.this.context.getResources().getString(2131755209));
                        int total = BookshelfAdapter.this.coverUrls.size() + count;
                        if (limit >= total) {
                            // In remove mode the maps are reloaded from the listener and the whole
                            // list is refreshed; in add mode the list is left as it is.
                            if (!BookshelfAdapter.this.selectAll) {
                                BookshelfAdapter.this.listener.removeBook(Long.parseLong(id), (Map) BookshelfAdapter.this.bookMaps.get(index), books);
                                BookshelfAdapter.this.bookMaps = BookshelfAdapter.this.listener.loadBooks();
                                BookshelfAdapter.this.notifyDataSetChanged();
                                BookshelfAdapter.this.selectAll = false;
                            } else {
                                BookshelfAdapter.this.listener.addBook(Long.parseLong(id), (Map) BookshelfAdapter.this.bookMaps.get(index), books);
                                BookshelfAdapter.this.selectAll = true;
                            }
                            return;
                        }
                        // The message is formatted with the total. The positive button has a null
                        // listener, so it only dismisses, and setCancelable(false) keeps back
                        // presses and outside taps from closing it.
                        builder.setMessage(BookshelfAdapter.this.context.getResources().getString(2131755037, new Object[]{Integer.valueOf(total)}));
                        builder.setPositiveButton(2131756185, null);
                        builder.setCancelable(false);
                        ((TextView) builder.show().findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                    }
                }
            });

        }
    }

    /**
     * Until this is called, row clicks and showCountDialog do nothing.
     */
    void setListener(BookshelfListener listener) {
        this.listener = listener;
    }

    /**
     * Thumbnails are 75% of the frame height at a 1.4 height-to-width ratio: a 200 height gives
     * 150 high by 107 wide. Zero items add nothing. With two or more, only the first two are used,
     * and the second is added first so the first is drawn above it. Rules 20 and 21 are
     * RelativeLayout's ALIGN_PARENT_START and ALIGN_PARENT_END.
     */
    private void addCoverViews(RelativeLayout coverRow, int h, List books) {
        int ratio = (int) (h * 0.75d);
        int w = (int) (((double) ratio) / 1.4d);
        int cnt = books.size();
        if (cnt == 1) {
            coverRow.addView(createCoverView(w, ratio, 0, 0, 20, (BookInfoSource) books.get(0)));
        } else if (cnt >= 2) {
            View cover2 = createCoverView(w, ratio, 0, 0, 21, (BookInfoSource) books.get(1));
            View cover1 = createCoverView(w, ratio, 0, 0, 20, (BookInfoSource) books.get(0));
            coverRow.addView(cover2);
            coverRow.addView(cover1);

       }
    }

    /**
     * Wraps one thumbnail in its own RelativeLayout aligned by the given rule. For ShelfBook
     * items, expired cached files are deleted first, then the image is loaded scaled into a w by h
     * rectangle.
     */
    private View createCoverView(int w, int h, int left, int right, int alignRule, BookInfoSource cover) {
        RelativeLayout parent = new RelativeLayout(this.context);
        parent.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams prm =createCoverParams(w, h, alignRule);
        prm.rightMargin = right;
        prm.leftMargin = left;
        parent.setLayoutParams(prm);
        ImageView imageView = new ImageView(this.context);
        imageView.setScaleType(ImageView.ScaleType.FIT_END);
        if (cover instanceof ShelfBook) {
            BookImageCache.deleteExpiredFile(cover.getVersion(), cover.getThumbnailUrl(), this.context, false);
        }
        Rect rect = new Rect(0, 0, w, h);
        BookImageCache.loadPermanentScaled(cover.getVersion(), cover.getThumbnailUrl(), imageView, this.context, null, rect, true);
        parent.addView(imageView);
        return parent;
    }

    private RelativeLayout.LayoutParams createCoverParams(int w, int h, int alignRule) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.addRule(alignRule);
        return params;
    }

    /**
     * Unlike a row click, this checks the cover URL count alone against the limit. Over the limit
     * it shows the same alert; otherwise it hands the whole coverUrls list to onCoversSelected.
     */
    private void showCountDialog(View view) {
        if (this.listener != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            int limit = Integer.parseInt(this.context.getResources().getString(2131755209));
            int cnt = this.coverUrls.size();
            if (limit < cnt) {
                builder.setMessage(this.context.getResources().getString(2131755037, new Object[]{Integer.valueOf(cnt)}));
                builder.setPositiveButton(2131756185, null);
                builder.setCancelable(false);
                ((TextView) builder.show().findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                return;
            }
            this.listener.onCoversSelected(this.coverUrls);
        }
    }

    /**
     * The cover row fills the width at 75% of the frame height, with margins of 13% on the left
     * and bottom and 11% on the top and right: a 200 frame gives a height of 150 and margins of
     * 26, 22, 22 and 26.
     */
    private void applyCoverMargins(RelativeLayout coverRow, int coverFrameHeight) {
        coverRow.setLayoutParams(new RelativeLayout.LayoutParams(-1, (int) (((double) coverFrameHeight) * 0.75d)));
        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) coverRow.getLayoutParams();
        int margin1 = (int) (((double) coverFrameHeight) * 0.13d);
        int margin2 = (int) (((double) coverFrameHeight) * 0.11d);
        mp.setMargins(margin1, margin2, margin2, margin1);
    }

    /**
     * The existing params are mutated and then set again so the view takes the new size.
     */
    private void setLayoutSize(RelativeLayout view, int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = width;
        lp.height = height;
        view.setLayoutParams(lp);
    }

    private void showImageView(final ImageView image_view) {
        image_view.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on whichever worker thread calls it and reads the skin asset from skins/v2/ under the
     * skin id. An IOException is printed and leaves the stream null. The decoded result is posted
     * only if the view still holds the same token.
     */
    private void loadSkinImage(final ImageView imgView, String newSkinId, final Object token) {
        InputStream is = null;
        try {
            is = this.context.getAssets().open("skins/v2/" + newSkinId + AppStrings.PATH_SEPARATOR + "bookshelf_list_small.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        final Bitmap bitmap = BitmapFactory.decodeStream(is);
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (imgView.getTag() == token) {
                    imgView.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * removeBook and addBook receive the shelf id, its map and the items fetched at bind time;
     * loadBooks returns the list that replaces bookMaps after a remove; onCoversSelected receives
     * coverUrls.
     */
    public interface BookshelfListener {

        List loadBooks();

        void removeBook(long j, Map map, List list);

        void onCoversSelected(List list);

        void addBook(long j, Map map, List list);
    }

    /**
     * Child views are looked up once when a row is inflated and reused across binds.
     */
    static class BookHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private LinearLayout rowContainer;
        private TextView countText;
        private RelativeLayout coverFrame;
        private RelativeLayout coverRow;
        private RoundedCornerImageView coverImage;
        private ImageView badgeImage;

        public BookHolder(View itemView) {
            super(itemView);
            this.rowContainer = (LinearLayout) itemView.findViewById(2131297830);
            this.titleText = (TextView) itemView.findViewById(2131297057);
            this.countText = (TextView) itemView.findViewById(2131297056);
            this.coverFrame = (RelativeLayout) itemView.findViewById(2131296860);
            this.coverImage = (RoundedCornerImageView) itemView.findViewById(2131297066);
            this.coverRow = (RelativeLayout) itemView.findViewById(2131297060);
            this.badgeImage = (ImageView) itemView.findViewById(2131297065);
        }
    }

    static class AddBookHolder extends RecyclerView.ViewHolder {

        private LinearLayout addContainer;
        private TextView addLabel;

        public AddBookHolder(View itemView) {
            super(itemView);
            this.addContainer = (LinearLayout) itemView.findViewById(2131297940);
            this.addLabel = (TextView) itemView.findViewById(2131297510);
        }
    }

    /**
     * Holds the header's switch, cover scroll view, list area and empty text.
     */
    static class SwitchHolder extends RecyclerView.ViewHolder {
        private Switch selectSwitch;
        private BookImageListScrollView imageScroll;
        private LinearLayout bookListView;
        private TextView emptyText;

        public SwitchHolder(View itemView) {

            super(itemView);
            this.imageScroll = (BookImageListScrollView) itemView.findViewById(2131296674);
            this.bookListView = (LinearLayout) itemView.findViewById(2131296673);
            this.emptyText = (TextView) itemView.findViewById(2131296675);
            this.selectSwitch = (Switch) itemView.findViewById(2131296676);
        }
    }

    /**
     * Second static entry to the same limit check as handleAddBookClick.
     */
    public static void onDialogRequest(BookshelfAdapter adapter, View view) {
        adapter.showCountDialog(view);
    }
}
