/*
 * Binds a bookshelf selection list to a RecyclerView. Position 0 is a header that shows the
 * checked books and a switch, and each later position shows one shelf from items, a list of Maps
 * read by key. For each shelf row the code either shows one cover image or stacks up to two book
 * covers. It decodes the image on a DispatcherPool worker and posts it back through handler,
 * guarded by a tag token set on each bind. Tapping a row checks a count limit and either reports
 * the shelf through ItemCallback and reloads items from fetchBooks, or shows a dialog; the header
 * switch and the choice of callback share the allChecked flag, which is kept in AppPreferences.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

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

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import app.db.BookDatabase;
import app.db.BookshelfDao;
import app.db.BookshelfDao2;
import app.db.CoverDao;
import app.db.DatabaseHelper;
import app.valvizo.ReflectFile;
import app.bookshelf.ui.BookInfoSource;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSkin;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfPlacement;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.CoverImageUtils;
import jp.galnorex.kreader.android.epub.support.DispatcherPool;

import util001.framework.init.AppStrings;

public class BookshelfDetailAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private Context context;
    /**
     * One Map per shelf row, read by the keys id, name, count, coverType, displayFlg, newSkinId
     * and coverOriginalId; row position p maps to index p - 1 because the header takes position 0.
     * Replaced by the listener's fetchBooks result after an accepted row tap.
     */
    private List items;
    /**
     * Shown in the header's image list; its size plus a shelf's book count is compared against the
     * limit when a row is tapped.
     */
    private List checkedBooks;
    private BookDatabase dataSource;
    private BookshelfDao stats;
    private BookshelfDao2 resolver;
    private ItemCallback listener;
    /**
     * Mirrors the header switch, seeded from AppPreferences and written back when the switch
     * changes; when false an accepted row tap calls onBookSelected, when true onBookReselected,
     * and either tap sets it to true.
     */
    private boolean allChecked;
    /**
     * Created with the adapter, so it is bound to the thread that builds the adapter; worker
     * threads set image views only by posting through it.
     */
    private Handler handler = new Handler();
    /**
     * Cover crop records, looked up by shelf id for V1 covers on the worker thread.
     */
    private CoverDao store;
    private ShelfPlacement shelfHelper;


    public BookshelfDetailAdapter(Context context, List items, BookDatabase shelfData, List checkedBooks, BookshelfDao statsSource, BookshelfDao2 settings) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
        this.checkedBooks = checkedBooks;
        this.dataSource = shelfData;
        this.stats = statsSource;
        this.resolver = settings;
        allChecked = AppPreferences.isCopyDialogType(context);

        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        store = new CoverDao(db);
        shelfHelper = new ShelfPlacement();
    }

    /**
     * Stacks the covers of the first one or two books in newList inside containView. Each cover
     * box is 0.75 of height tall and that value divided by 1.4 wide, so height 200 gives a box 107
     * wide and 150 tall.
     */
    private void addCovers(RelativeLayout containView, int height, List newList) {
        // The first book is added last so that it is drawn in front of the second one.
        int newListSize = newList.size();
        int width = (int) ((double) height * 0.75);
        int coverWidth = (int) ((double) width / 1.4);
        // Sizes other than one reach this branch: an empty list adds nothing, and two or more use
        // only entries 0 and 1, each with its own alignment rule.
        if (newListSize != 1) {
            if (newListSize < 2) {
                return;
            }
            View frontCover = createCoverView(coverWidth, width, 0, 0, 21, (BookInfoSource) newList.get(1));
            View backCover = createCoverView(coverWidth, width, 0, 0, 20, (BookInfoSource) newList.get(0));
            containView.addView(frontCover);
            containView.addView(backCover);
            return;
        }
        View firstCover = createCoverView(coverWidth, width, 0, 0, 20, (BookInfoSource) newList.get(0));
        containView.addView(firstCover);
    }

    /**
     * Wraps one book thumbnail in a bottom-centred RelativeLayout sized coverWidth by width, with
     * the given alignment rule and side margins. The image goes into a FIT_END ImageView and is
     * loaded through BookImageCache rather than decoded here.
     */
    private View createCoverView(int coverWidth, int width, int left, int right, int side, BookInfoSource book) {
        RelativeLayout container = new RelativeLayout(context);
        container.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams layoutParams = createLayoutParams(coverWidth, width, side);
        layoutParams.rightMargin = right;
        layoutParams.leftMargin = left;
        container.setLayoutParams(layoutParams);

        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_END);
        if (book instanceof ShelfBook) {
            // Only ShelfBook entries have expired cached thumbnail files removed before the load
            // below.
            BookImageCache.deleteExpiredFile(book.getVersion(), book.getThumbnailUrl(), context, false);
        }

        // The cover box, passed to the loader along with the view.
        Rect outRect = new Rect(0, 0, coverWidth, width);
        BookImageCache.loadPermanentScaled(book.getVersion(), book.getThumbnailUrl(), view, context, null, outRect, true);
        container.addView(view);
        return container;
    }

    private RelativeLayout.LayoutParams createLayoutParams(int coverWidth, int coverHeight, int alignment) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(coverWidth, coverHeight);
        layoutParams.addRule(alignment);
        return layoutParams;
    }

    /**
     * Sets the cover stack to 0.75 of height tall, then sets margins from the same height;
     * setMargins takes left, top, right, bottom, so left and bottom get 0.13 of height and top and
     * right get 0.11. Height 200 gives a 150 tall stack with margins 26, 22, 22 and 26.
     */
    private void applyMargins(RelativeLayout containView, int height) {
        containView.setLayoutParams(new RelativeLayout.LayoutParams(-1, (int) ((double) height * 0.75)));

        // The cast holds because the params just set are RelativeLayout.LayoutParams, a subclass
        // of MarginLayoutParams.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) containView.getLayoutParams();
        int top = (int) ((double) height * 0.13);
        int left = (int) ((double) height * 0.11);
        layoutParams.setMargins(top, left, left, top);
    }

    /**
     * Writes the given size into the layout's existing params and assigns them back;
     * onBindViewHolder passes the frame's own current width and height.
     */
    private void setLayoutSize(RelativeLayout relativeLayout, int width, int height) {
        ViewGroup.LayoutParams layoutParams = relativeLayout.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        relativeLayout.setLayoutParams(layoutParams);
    }

    private void showView(ImageView imageView) {
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Taps made while no listener is set return at once without any effect.
     */
    void setListener(ItemCallback listener1) {
        this.listener = listener1;
    }

    @Override
    public int getItemCount() {
        // One extra position for the header, so an empty items list still shows the header.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder branches on these two values: position 0 gets the header type, and
        // every other position gets the item row type.
        return (position != 0) ? 10000002 : 10000001;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (10000001 == viewType) {
            view = inflater.inflate(2131492997, parent, false);
            return new HeaderHolder(view);
        } else {
            view = inflater.inflate(2131492996, parent, false);
            return new ItemHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof HeaderHolder)) {
            // Shift by one because the header occupies position 0.
            int i = position - 1;
            ItemHolder itemHolder = (ItemHolder) holder;
            String seriesId = (String) ((Map) items.get(i)).get("id");
            itemHolder.titleText.setText((CharSequence) ((Map) items.get(i)).get("name"));
            itemHolder.countText.setText((CharSequence) ((Map) items.get(i)).get("count"));
            int width = itemHolder.coverFrame.getLayoutParams().width;
            int height = itemHolder.coverFrame.getLayoutParams().height;
            final String coverType = (String) ((Map) items.get(i)).get("coverType");
            String displayFlg = (String) ((Map) items.get(i)).get("displayFlg");
            final String newSkinId = (String) ((Map) items.get(i)).get("newSkinId");
            // Path of the shelf's own cover file; its existence is checked only for V1 covers.
            String coverPath = BookshelfSkin.getCoverPath((String) ((Map) items.get(i)).get("coverOriginalId"), context);
            ReflectFile imageFile = new ReflectFile(coverPath);

            // The shelf's own cover is used for book and local covers and for V1 covers whose file exists,
            // unless displayFlg matches COVER_DISPLAY_FLAG; otherwise the books' covers are stacked.
            boolean coverExists = true;
            if (!(String.valueOf(CoverDao.CoverType.BOOK.value).equals(coverType)
                    || String.valueOf(CoverDao.CoverType.LOCAL.value).equals(coverType)
                    || (String.valueOf(CoverDao.CoverType.V1.value).equals(coverType) && imageFile.exists()))
                    || AppStrings.COVER_DISPLAY_FLAG.equals(displayFlg)) {
                coverExists = false;
            }

            // Built with the argument 2; the same list feeds the stacked covers and the arguments
            // of the tap callbacks.
            List placingItems = shelfHelper.collectPlacingItems(Long.parseLong(seriesId), dataSource, resolver, context, 2);
            // Book count of this shelf, added to the header list's size for the limit check on
            // tap.
            int bookCount = stats.countBooks(Long.valueOf(seriesId));
            setLayoutSize(itemHolder.coverFrame, width, height);
            // Clears covers left from an earlier bind of this recycled holder before any new ones
            // are added.
            itemHolder.coverStack.removeAllViews();
            // Only the stacked mode sets margins, shows the badge and adds book covers; in
            // shelf-cover mode the stack stays empty.
            if (!coverExists) {
                applyMargins(itemHolder.coverStack, height);
                showView(itemHolder.badge);
                addCovers(itemHolder.coverStack, height, placingItems);
            }

            final boolean cover = coverExists;
            final int index = i;
            // A new token for each bind, stored as the image view's tag. Every posted result
            // checks that the tag is still this token, so a holder rebound to another row while a
            // decode is running ignores the old bitmap.
            final Object bindToken = new Object();
            itemHolder.coverImage.setTag(bindToken);
            // Decoding and cropping run on a pool thread; only the setImageBitmap calls go through
            // handler.
            DispatcherPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // Stacked mode loads the skin image named by newSkinId.
                    if (!cover) {
                        loadSkinCover(itemHolder.coverImage, newSkinId, bindToken);
                    } else {
                        // Reads items at the captured index when the task runs; a null
                        // coverOriginalId posts nothing.
                        String originalId = (String) ((Map) items.get(index)).get("coverOriginalId");
                        if (originalId != null) {
                            // V1 covers are decoded from the files directory by original id and
                            // cropped with the shelf's stored record; other cover types are
                            // decoded from the cover path of the shelf id.
                            if (String.valueOf(CoverDao.CoverType.V1.value).equals(coverType)) {
                                Bitmap bitmap = BitmapFactory.decodeFile(context.getFilesDir().getAbsolutePath() + AppStrings.PATH_SEPARATOR + BookshelfSkin.getBookshelfImageName(originalId));
                                CoverDao.CoverRecord coverRecord = store.findByBookShelfId(seriesId);
                                if (coverRecord != null) {
                                    // The record's rectangle is clipped to the bitmap and every
                                    // edge is then multiplied by ratio; for example, a clipped
                                    // rect at 10,20 that is 100 by 50, with ratio 2, gives left
                                    // 20, top 40, width 200 and height 100.
                                    float scale = coverRecord.ratio;
                                    RectF srcRect = new RectF(coverRecord.xPos, coverRecord.yPos, coverRecord.xPos + coverRecord.width, coverRecord.yPos + coverRecord.height);
                                    // When a record exists but the file gives no bitmap, the task
                                    // ends without posting anything.
                                    if (bitmap == null) {
                                        return;
                                    }
                                    RectF mRect = CoverImageUtils.clipRectToBitmap(srcRect, bitmap);
                                    int left = (int) (mRect.left * scale);
                                    int top = (int) (mRect.top * scale);
                                    int width = (int) (mRect.width() * scale);
                                    int height = (int) (mRect.height() * scale);

                                    // A zero or oversized crop size falls back to the rest of the
                                    // bitmap. For example, width 0 at left 0 on a bitmap 300 pixels
                                    // wide becomes 300.
                                    if (width == 0 || left + width > bitmap.getWidth()) {
                                        width = bitmap.getWidth() - left;
                                    }
                                    if (height == 0 || top + height > bitmap.getHeight()) {
                                        height = bitmap.getHeight() - top;
                                    }

                                    final Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, left, top, width, height);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (itemHolder.coverImage.getTag() == bindToken) {
                                                itemHolder.coverImage.setImageBitmap(croppedBitmap);
                                            }
                                        }
                                    });
                                } else {
                                    // With no crop record the decoded bitmap is posted whole,
                                    // without cropping.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (itemHolder.coverImage.getTag() == bindToken) {
                                                itemHolder.coverImage.setImageBitmap(bitmap);
                                            }
                                        }
                                    });
                                }
                            } else {
                                // If the cover file at the shelf id's path is missing or cannot be
                                // decoded, the skin image is loaded instead.
                                final Bitmap bitmap = BitmapFactory.decodeFile(BookshelfSkin.getCoverPath(seriesId, context));
                                if (bitmap != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (itemHolder.coverImage.getTag() == bindToken) {
                                                itemHolder.coverImage.setImageBitmap(bitmap);
                                            }
                                        }
                                    });
                                } else {
                                    loadSkinCover(itemHolder.coverImage, newSkinId, bindToken);
                                }
                            }
                        }
                    }
                }
            });

            itemHolder.detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null) {
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // The limit is a number stored as a string resource, and a tap is accepted
                    // while the header's books plus this shelf's books do not go over it. For
                    // example, limit 100 with 30 header books and 80 books in the shelf gives 110,
                    // so the dialog is shown.
                    int limit = Integer.parseInt(context.getResources().getString(2131755209));
                    int showing = checkedBooks.size() + bookCount;
                    if (limit >= showing) {
                        // While allChecked is false an accepted tap goes to onBookSelected; once
                        // it is true, taps go to onBookReselected. Either way allChecked becomes
                        // true and items is replaced by fetchBooks.
                        if (!allChecked) {
                            listener.onBookSelected(Long.parseLong(seriesId), (Map) items.get(index), placingItems);
                            allChecked = true;
                            items = listener.fetchBooks();
                            return;
                        }
                        listener.onBookReselected(Long.parseLong(seriesId), (Map) items.get(index), placingItems);
                        allChecked = true;
                        items = listener.fetchBooks();
                        return;
                    }

                    // Over the limit: a dialog that cannot be cancelled reports the combined count
                    // and has one positive button with no action.
                    builder.setMessage(context.getResources().getString(2131755037, Integer.valueOf(showing)));
                    builder.setPositiveButton(2131756185, null);
                    builder.setCancelable(false);
                    AlertDialog show = builder.show();
                    ((TextView) show.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                }
            });
            return;
        }
        // Header row: shows the checked books and syncs the switch with allChecked.
        HeaderHolder header = (HeaderHolder) holder;
        header.imageList.setBookImageUrl(checkedBooks);

        // Runs before the new listener is attached, so this call reaches only a listener left from
        // an earlier bind of the same holder.
        if (allChecked) {
            header.toggle.setChecked(true);
        } else {
            header.toggle.setChecked(false);
        }
        header.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Each change updates allChecked and stores it in AppPreferences, so a new adapter
                // starts from the last setting.
                if (isChecked) {
                    header.toggle.setChecked(true);
                    allChecked = true;
                    AppPreferences.setCopyDialogType(context, true);
                } else {
                    header.toggle.setChecked(false);
                    allChecked = false;
                    AppPreferences.setCopyDialogType(context, false);
                }
            }
        });

        // With no items the header shows its count text and hides the container; otherwise it does
        // the reverse.
        int size = items.size();
        if (size == 0) {
            header.countText.setVisibility(View.VISIBLE);
            header.container.setVisibility(View.GONE);
            return;
        }
        header.container.setVisibility(View.VISIBLE);
        header.countText.setVisibility(View.GONE);
    }

    /**
     * Runs on the worker thread: opens the bookshelf_list_small.png asset in the skins/v2 folder
     * for newSkinId, decodes it, closes the stream and posts the bitmap, which is applied only if
     * imageView still carries token. A failed open is logged and leaves the stream null, so there
     * is nothing to close.
     */
    private void loadSkinCover(ImageView imageView, String newSkinId, Object token) {
        InputStream is;
        try {
            is = context.getAssets().open("skins/v2/" + newSkinId + AppStrings.PATH_SEPARATOR + "bookshelf_list_small.png");
        } catch (IOException e) {
            e.printStackTrace();
            is = null;
        }

        final Bitmap bmp = BitmapFactory.decodeStream(is);
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (imageView.getTag() == token) {
                    imageView.setImageBitmap(bmp);
                }
            }
        });
    }

    /**
     * fetchBooks supplies the new items list after a tap; the other two methods receive the shelf
     * id, its row Map and the list from collectPlacingItems.
     */
    public interface ItemCallback {
        List fetchBooks();
        void onBookSelected(long id, Map selectedBook, List books);
        void onBookReselected(long id, Map selectedBook, List books);
    }

    /**
     * Views of the header at position 0, looked up once for each inflated header.
     */
    static class HeaderHolder extends RecyclerView.ViewHolder {
        private BookImageListScrollView imageList;
        private LinearLayout container;
        private TextView countText;
        private Switch toggle;

        public HeaderHolder(View itemView) {
            super(itemView);

            this.imageList = (BookImageListScrollView) itemView.findViewById(2131297052);
            this.container = (LinearLayout) itemView.findViewById(2131297051);
            this.countText = (TextView) itemView.findViewById(2131297053);
            this.toggle = (Switch) itemView.findViewById(2131297054);
        }
    }

    /**
     * Views of one shelf row, looked up once for each holder so that rebinding does not search the
     * view tree.
     */
    static class ItemHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private TextView countText;
        private ImageView badge;
        private RoundedCornerImageView coverImage;
        private RelativeLayout coverStack;
        private RelativeLayout coverFrame;
        private LinearLayout detailsButton;

        public ItemHolder(View itemView) {
            super(itemView);

            detailsButton = (LinearLayout) itemView.findViewById(2131297830);
            titleText = (TextView) itemView.findViewById(2131297057);
            countText = (TextView) itemView.findViewById(2131297056);
            coverFrame = (RelativeLayout) itemView.findViewById(2131296860);
            coverImage = (RoundedCornerImageView) itemView.findViewById(2131297066);
            coverStack = (RelativeLayout) itemView.findViewById(2131297060);
            badge = (ImageView) itemView.findViewById(2131297065);
        }

    }


}
