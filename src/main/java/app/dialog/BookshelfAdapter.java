/*
 * Shows bookshelves in a RecyclerView, one cell per entry of a list of string maps, capped at 24
 * rows. Positions 0 to 22 are cover cells, and position 23 becomes a footer that reports how many
 * entries were left out. Binding a cover cell fills in its name and count. It then either stacks
 * up to two book thumbnails from ShelfPlacement or, for a custom cover, leaves the stack empty.
 * The cover bitmap is built in work handed to DispatcherPool and posted back through a Handler,
 * and a per-bind token stored as the view's tag drops results that arrive after the cell was
 * rebound.
 */
package app.dialog;

import jp.galnorex.kreader.android.epub.R;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.CoverDao;
import app.db.DatabaseHelper;
import app.valvizo.ReflectFile;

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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSkin;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfPlacement;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.CoverImageUtils;
import jp.galnorex.kreader.android.epub.support.DispatcherPool;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.widget.RoundedCornerImageView;

import util001.framework.init.AppStrings;

public class BookshelfAdapter extends RecyclerView.Adapter {

    /**
     * Caps the row count; when there are more books, the last allowed row turns into a footer, so
     * at most 23 covers are shown.
     */
    private static final int MAX_ITEM_COUNT = 24;
    /**
     * View type ids; onCreateViewHolder treats any type other than ITEM_TYPE as the footer.
     */
    private static final int FOOTER_TYPE = 10000003;
    private static final int ITEM_TYPE = 10000001;
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Each element is read as a Map of String values under keys such as id, coverType, displayFlg,
     * newSkinId, coverOriginalId, count and name; any other element type fails with
     * ClassCastException when bound.
     */
    private final List books;
    private final BookDatabase loader;
    private final BookshelfDao2 repository;
    private final ShelfPlacement bookshelfHelper;
    private final CoverDao coverDao;
    /**
     * The no-argument Handler posts to the Looper of the thread that builds the adapter, so the
     * adapter must be constructed on such a thread, normally the main one, for image results to
     * reach the views.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Opens the writable database once so that coverDao can be queried later from pooled binding
     * work; loader and repository are only passed on to ShelfPlacement.
     */
    public BookshelfAdapter(Context context, List data, BookDatabase loader, BookshelfDao2 repository) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.books = data;
        this.loader = loader;
        this.repository = repository;
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        this.coverDao = new CoverDao(db);
        this.bookshelfHelper = new ShelfPlacement();
    }

    /**
     * Only the first two items are used: extra items are ignored and an empty list adds nothing.
     * Cell height is three quarters of size and width is height divided by 1.4, so a size of 336
     * px gives 252 by 180.
     */
    private void addCovers(RelativeLayout container, int size, List items) {
        int itemCount = items.size();
        int cellH = (int) (size * 0.75);
        int cellW = (int) (cellH / 1.4);

        int marginParam = 0;

        if (itemCount > 1) {
            // Rules 20 and 21 are RelativeLayout.ALIGN_PARENT_START and ALIGN_PARENT_END. The
            // end-aligned view is added first, so the start-aligned first item, added later, is
            // drawn over it where they overlap.
            View rightView = buildCoverLayout(cellW, cellH, marginParam, 0, 21, (BookInfoSource) items.get(1));
            View leftView = buildCoverLayout(cellW, cellH, marginParam, 0, 20, (BookInfoSource) items.get(0));

            container.addView(rightView);
            container.addView(leftView);
        } else if (itemCount == 1) {
            View singleView = buildCoverLayout(cellW, cellH, marginParam, 0, 20, (BookInfoSource) items.get(0));
            container.addView(singleView);
        }
    }

    /**
     * Wraps one ImageView in a RelativeLayout sized width by height and aligned by alignRule, then
     * has BookImageCache load the source's thumbnail scaled into that same rectangle; FIT_END pins
     * the image to the bottom end of the cell.
     */
    private View buildCoverLayout(int width, int height, int marginLeft, int marginRight, int alignRule, BookInfoSource source) {
        RelativeLayout layout = new RelativeLayout(context);
        layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        RelativeLayout.LayoutParams params = createParams(width, height, alignRule);
        params.rightMargin = marginRight;
        params.leftMargin = marginLeft;
        layout.setLayoutParams(params);

        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_END);

        if (source instanceof ShelfBook) {
            BookImageCache.deleteExpiredFile(source.getVersion(), source.getThumbnailUrl(), context, false);
        }

        Rect targetRect = new Rect(0, 0, width, height);
        BookImageCache.loadPermanentScaled(source.getVersion(), source.getThumbnailUrl(), imageView, context, null, targetRect, true);

        layout.addView(imageView);
        return layout;
    }

    private RelativeLayout.LayoutParams createParams(int width, int height, int alignRule) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(alignRule);
        return params;
    }

    @Override
    public int getItemCount() {
        return Math.min(books.size(), MAX_ITEM_COUNT);
    }

    /**
     * Sizes the container to the parent's full width (-1 is MATCH_PARENT) and 0.75 of size in
     * height, matching the cell height in addCovers. The cast works because
     * RelativeLayout.LayoutParams extends MarginLayoutParams. With a size of 336, the margins
     * truncate to left 43, top 36, right 36 and bottom 43.
     */
    private void setupLayout(RelativeLayout container, int size) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, (int) (0.75 * size));
        container.setLayoutParams(params);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        margins.setMargins(
                (int) (0.13 * size),
                (int) (0.11 * size),
                (int) (0.11 * size),
                (int) (0.13 * size)
        );
    }

    private void showView(ImageView view) {
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions from 23 on are footers, but getItemCount only reaches 24 once there are at
        // least 24 books, so shorter lists have no footer.
        return position < (MAX_ITEM_COUNT - 1) ? ITEM_TYPE : FOOTER_TYPE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer: shows books.size() minus 23, the entries beyond the covers; 30 books give 7, and
        // exactly 24 give 1, which picks the singular string.
        if (!(holder instanceof CoverViewHolder)) {
            int displayedCount = books.size() - (MAX_ITEM_COUNT - 1);
            ((TitleViewHolder) holder).titleText.setText(String.format(
                    this.context.getResources().getString(displayedCount == 1 ? R.string.text_title_book : R.string.text_title_books), displayedCount));
            return;
        }

        // The holder's current adapter position, not the position argument, indexes books both
        // here and inside the pooled task.
        int idx = holder.getAdapterPosition();
        CoverViewHolder coverHolder = (CoverViewHolder) holder;
        String bookshelfId = (String) ((Map) books.get(idx)).get("id");
        int itemSize = LayoutUtils.dpToPx(this.context, 112.0F);

        String coverType = (String) ((Map) books.get(idx)).get("coverType");
        String displayFlg = (String) ((Map) books.get(idx)).get("displayFlg");
        String thumbUrl = (String) ((Map) books.get(idx)).get("newSkinId");
        String coverRawPath = (String) ((Map) books.get(idx)).get("coverOriginalId");
        String countStr = (String) ((Map) books.get(idx)).get("count");
        String nameStr = (String) ((Map) books.get(idx)).get("name");

        String coverPath = BookshelfSkin.getCoverPath(coverRawPath, this.context);
        ReflectFile coverFile = new ReflectFile(coverPath);

        // A custom cover image replaces the stacked book covers
        boolean hasCustomCover = (String.valueOf(CoverDao.CoverType.BOOK.value).equals(coverType)
                || String.valueOf(CoverDao.CoverType.LOCAL.value).equals(coverType)
                || (String.valueOf(CoverDao.CoverType.V1.value).equals(coverType) && coverFile.exists()))
                && !AppStrings.DISPLAY_FLAG_OFF.equals(displayFlg);

        // Long.parseLong throws NumberFormatException if the id is null or not a number.
        List placingItems = bookshelfHelper.collectPlacingItems(Long.parseLong(bookshelfId), loader, repository, this.context, 2);
        // Recycled holders keep their earlier children, so the stacked covers are cleared on every
        // bind before anything is added.
        coverHolder.coverContainer.removeAllViews();
        if (!hasCustomCover) {
            setupLayout(coverHolder.coverContainer, itemSize);
            showView(coverHolder.coverMark);
            addCovers(coverHolder.coverContainer, itemSize, placingItems);
        }
        coverHolder.countText.setText(countStr);
        coverHolder.nameText.setText(nameStr);

        boolean flag = hasCustomCover;
        // A new token per bind is stored as the cover's tag; each posted result compares the tag
        // with its own token by identity and drops itself if the holder has been bound again
        // since.
        final Object bindToken = new Object();
        coverHolder.cover.setTag(R.id.cover, bindToken);
        DispatcherPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // No custom cover: the cover shows the skin's small shelf image from assets, keyed
                // by newSkinId.
                if (!flag) {
                    loadSkinImage(coverHolder.cover, thumbUrl, bindToken);
                    return;
                }

                // Re-reads coverOriginalId by index; if it is null, the task ends without posting,
                // so the cover keeps whatever bitmap it already had.
                String coverId = (String) ((Map) books.get(idx)).get("coverOriginalId");
                if (coverId == null) {
                    return;
                }
                // BOOK and LOCAL covers use a prebuilt small cover file per bookshelf id; if that
                // file cannot be decoded, the skin image is used instead.
                if (!String.valueOf(CoverDao.CoverType.V1.value).equals(coverType)) {
                    Bitmap cached = BitmapFactory.decodeFile(BookshelfSkin.getSmallCoverPath(bookshelfId, context));
                    if (cached == null) {
                        loadSkinImage(coverHolder.cover, thumbUrl, bindToken);
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (coverHolder.cover.getTag(R.id.cover) == bindToken) {
                                coverHolder.cover.setImageBitmap(cached);
                            }
                        }
                    });
                    return;
                }

                // V1 covers: the full bookshelf image is decoded from app storage and, when a crop
                // record exists for this bookshelf, cut down to the recorded rectangle.
                String rootDir = context.getFilesDir().getAbsolutePath() + AppStrings.SEPARATOR;
                Bitmap baseImage = BitmapFactory.decodeFile(rootDir + BookshelfSkin.getBookshelfImageName(coverId));

                CoverDao.CoverRecord record = coverDao.findByBookShelfId(bookshelfId);
                if (record != null) {
                    float scaleFactor = record.ratio;
                    RectF rawBounds = new RectF(
                            record.xPos,
                            record.yPos,
                            record.xPos + record.width,
                            record.yPos + record.height);

                    if (baseImage == null) {
                        return;
                    }

                    // The ratio is applied after clipping. Example: clipped left 10, top 20, width
                    // 100, height 150 with ratio 2 give 20, 40, 200, 300; on a 200 by 400 bitmap
                    // the width check trims the width to 180, and the height stays 300.
                    RectF clipped = CoverImageUtils.clipRectToBitmap(rawBounds, baseImage);
                    int finalLeft = (int) (clipped.left * scaleFactor);
                    int finalTop = (int) (clipped.top * scaleFactor);
                    int finalWidth = (int) (clipped.width() * scaleFactor);
                    int finalHeight = (int) (clipped.height() * scaleFactor);

                    // Fall back to the rest of the bitmap when the crop size is zero or too large
                    if (finalWidth == 0 || finalLeft + finalWidth > baseImage.getWidth()) {
                        finalWidth = baseImage.getWidth() - finalLeft;
                    }
                    if (finalHeight == 0 || finalTop + finalHeight > baseImage.getHeight()) {
                        finalHeight = baseImage.getHeight() - finalTop;
                    }
                    Bitmap resultBitmap = Bitmap.createBitmap(baseImage, finalLeft, finalTop, finalWidth, finalHeight);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (coverHolder.cover.getTag(R.id.cover) == bindToken) {
                                coverHolder.cover.setImageBitmap(resultBitmap);
                            }
                        }
                    });
                    return;
                }
                // No crop record: the whole base image is posted, and a null decode result clears
                // the cover.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (coverHolder.cover.getTag(R.id.cover) == bindToken) {
                            coverHolder.cover.setImageBitmap(baseImage);
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads skins/v2/<skinKey>/bookshelf_list_small.png from assets. If opening fails, the stream
     * stays null, decodeStream returns null and the posted null bitmap clears the view. The result
     * is applied only while the view's tag still equals token.
     */
    private void loadSkinImage(ImageView view, String skinKey, Object token) {
        InputStream stream = null;
        try {
            stream = context.getAssets().open("skins/v2/" + skinKey + AppStrings.SEPARATOR + "bookshelf_list_small.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap source = BitmapFactory.decodeStream(stream);
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (view.getTag(R.id.cover) == token) {
                    view.setImageBitmap(source);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (ITEM_TYPE == viewType) {
            View view = inflater.inflate(R.layout.item_bookshelf, parent, false);
            return new CoverViewHolder(view);
        }
        View view = inflater.inflate(R.layout.item_bookshelf_list_item, parent, false);
        return new TitleViewHolder(view);
    }

    static class CoverViewHolder extends RecyclerView.ViewHolder {
        private final RoundedCornerImageView cover;
        private final RelativeLayout coverContainer;
        private final ImageView coverMark;
        private final TextView countText;
        private final TextView nameText;

        public CoverViewHolder(View itemView) {
            super(itemView);
            this.cover = (RoundedCornerImageView) itemView.findViewById(R.id.cover);
            this.coverContainer = (RelativeLayout) itemView.findViewById(R.id.cover_container);
            this.coverMark = (ImageView) itemView.findViewById(R.id.cover_mark);
            this.countText = (TextView) itemView.findViewById(R.id.count);
            this.nameText = (TextView) itemView.findViewById(R.id.name);
        }
    }

    static class TitleViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleText;

        public TitleViewHolder(View itemView) {
            super(itemView);
            this.titleText = (TextView) itemView.findViewById(R.id.title);
        }
    }
}
