/*
 * Feeds a RecyclerView grid of bookshelves. Position 0 is an action row with three buttons, and
 * every later position p shows items.get(p - 1), a Map of shelf fields such as "id", "name",
 * "coverType" and "newSkinId". onBindViewHolder sets text, selection marks and click handlers on
 * the main thread, then hands cover and background decoding to a DispatcherPool task. That task
 * stamps the views with a fresh tag object held in the thread-local taskTag, and setImage and
 * loadBackground apply a bitmap only while the view still carries that tag, so a recycled view
 * does not show another row's image. setDataSources must be called before book rows bind, because
 * cropCover and the placement lookup read the stored DAOs.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.CoverDao;
import app.valvizo.ReflectFile;
import app.license.RateLimiter;
import app.bookshelf.ui.TextSizeLevel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.CoverImageUtils;
import jp.galnorex.kreader.android.epub.support.DispatcherPool;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.RoundedCornerImageView;

import androidx.collection.LruCache;
import util001.framework.init.AppStrings;

/**
 * 本棚のアダプタクラス.
 */
public class BookshelfAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private ShelfActionListener actionListener;
    /**
     * Each element is cast to Map when bound and read by index, shifted by one for the action row.
     */
    private List items;
    private Context context;
    private ShelfMode mode;
    private BookDatabase bookSource;
    private CoverDao coverDao;
    private BookshelfDao2 bookshelfDao;
    private int columnCount;
    /**
     * Created lazily by getBitmapCache. Large-mode covers are stored under TextSizeLevel.LARGE +
     * bookId and other covers under bookId alone, so the two sizes of one shelf never collide.
     */
    private LruCache<String, Bitmap> bitmapCache;
    /**
     * Handler() binds to the looper of the constructing thread, so setImage posts run there rather
     * than on a pool thread.
     */
    private Handler handler = new Handler();
    /**
     * Each pool task sets this to its bind's tag object, and setImage reads it on the worker
     * thread to learn which bind it serves. On any thread that never set it the value is null,
     * which turns the stale-view check off.
     */
    private final ThreadLocal<Object> taskTag = new ThreadLocal<Object>();
    private ItemTouchHelper itemTouchHelper;
    private ShelfPlacement shelfPlacement;
    /**
     * Derived from columnCount through initLayout; its size class decides whether covers are
     * cropped only, fitted to 2:1, or replaced by skin artwork.
     */
    private ShelfPageLayout coverLayout;

    /**
     * columnCount drives both the span layout and, through initLayout, the cover size class.
     */
    public BookshelfAdapter(Context context, WindowManager wm,
                            List items, ItemTouchHelper itemTouchHelper, int columnCount) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
        this.itemTouchHelper = itemTouchHelper;
        this.columnCount = columnCount;
        this.coverLayout = new ShelfPageLayout(context, wm);
        this.shelfPlacement = new ShelfPlacement();
        initLayout();
    }

    /**
     * Maps the column count to a TextSizeLevel and recomputes page dimensions. It must run before
     * rows bind, because loadCover, loadSkinImage and setColorBackground read the resulting size
     * class and page width.
     */
    private void initLayout() {
        TextSizeLevel sizeLevel = TextSizeLevel.fromLegacyValue(columnCount);
        coverLayout.setSizeClass(sizeLevel);
        coverLayout.updateDimensions();
    }

    /**
     * Draws cover centred on a new transparent ARGB canvas of the given size. A larger canvas
     * leaves transparent margins, and a smaller one cuts the edges. For example, a 300x100 cover
     * on a 200x100 canvas is drawn at x = -50, trimming 50 pixels on each side. The result is null
     * when allocation runs out of memory, and callers then stop.
     */
    private Bitmap createCenteredBitmap(int width, int height, Bitmap cover) {
        Bitmap bitmap = null;
        try {
            int defaultHeight = cover.getHeight();
            int defaultWidth = cover.getWidth();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(cover, (width - defaultWidth) / 2f,
                    (height - defaultHeight) / 2f, null);
        } catch (OutOfMemoryError err) {
            KReaderLog.error(err.getMessage());
        }
        return bitmap;
    }

    /**
     * Cuts this shelf's stored crop rectangle out of cover, and returns the cover unchanged when
     * no CoverRecord exists. The rectangle is clipped to the bitmap first, then scaled by the
     * record's ratio, then clamped so that createBitmap never reaches past the bitmap.
     */
    private Bitmap cropCover(Bitmap cover, String bookId) {
        CoverDao.CoverRecord ad = coverDao.findByBookShelfId(String.valueOf(bookId));

        if (ad == null) {
            return cover;
        }

        RectF partialRect = new RectF(ad.xPos, ad.yPos, ad.xPos + ad.width,
                ad.yPos + ad.height);

        float ratio = ad.ratio;

        RectF visibleRect = CoverImageUtils.clipRectToBitmap(partialRect, cover);

        int left = (int) (visibleRect.left * ratio);
        int top = (int) (visibleRect.top * ratio);

        int width = (int) (visibleRect.width() * ratio);
        int height = (int) (visibleRect.height() * ratio);

        // A zero width would make createBitmap throw, and a width beyond the bitmap cannot be cut,
        // so both fall back to the full width.
        if (width == 0 || width > cover.getWidth()) {
            width = cover.getWidth();
        }

        if (height == 0 || height > cover.getHeight()) {
            height = cover.getHeight();
        }

        // The origin is pulled back so the region still fits. For example, on a 400-pixel-wide
        // cover with left 300 and width 200, the sum 500 exceeds 400, so left becomes 200.
        if ((left + width) <= cover.getWidth()) {
            // all ok
        } else {
            left = cover.getWidth() - width;
        }

        // Same clamp for the vertical axis: top is moved up until top + height equals the cover
        // height.
        if ((top + height) <= cover.getHeight()) {
            // all ok
        } else {
            top = cover.getHeight() - height;
        }

        return Bitmap.createBitmap(cover, left, top, width, height);
    }

    /**
     * Decodes a cover file, crops it, fits it to the size class, then shows and caches it. IO and
     * out-of-memory failures are logged and leave the view untouched. RGB_565 stores two bytes per
     * pixel instead of four, so each cached cover costs half the memory.
     */
    private void loadCover(ImageView imageView, String imagePath, String bookId) {
        Bitmap cover = null;
        try (FileInputStream is = new FileInputStream(imagePath)) {

            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inPreferredConfig = Bitmap.Config.RGB_565;
            op.inPurgeable = true;
            op.inInputShareable = true;
            op.inDither = true;

            cover = BitmapFactory.decodeStream(is, null, op);
        } catch (OutOfMemoryError er) {
            KReaderLog.error(er.getMessage());
        } catch (IOException e) {
            KReaderLog.error(e.getMessage());
        }

        // A missing file or undecodable data leaves cover null, and then nothing is shown or
        // cached.
        if (cover == null) {
            return;
        }

        // Large mode targets a 2:1 image whose width equals the page width.
        boolean isHighMode = coverLayout.getSizeClass() == TextSizeLevel.LARGE;
        if (isHighMode) {
            // Resize cover using aspect ratio 2:1 (width:height)
            cover = cropCover(cover, bookId);

            int newWidth = coverLayout.getPageWidth();
            int newHeight = (int) (newWidth * 0.5);

            // validate size
            int widthDiff = Math.abs(newWidth - cover.getWidth());
            // Within 5 pixels of the target in both dimensions, the cropped cover is shown as it
            // is. This path returns before the cache put below, so such covers are not cached.
            if (widthDiff < 5) {
                int heightDiff = Math.abs(newHeight - cover.getHeight());
                if (heightDiff < 5) {
                    setImage(imageView, cover);
                    return;
                }
            }

            // Otherwise the cover is padded to exactly 2:1. A 300x200 cover has ratio 1.5 and goes
            // on a 400x200 canvas with 50 transparent pixels on each side. A 500x200 cover has
            // ratio 2.5 and goes on a 500x250 canvas with 25 pixels above and below.
            float coverRatio = (cover.getWidth() * 1.0f) / cover.getHeight();
            boolean needBorder = coverRatio < 2;
            if (needBorder) {
                cover = createCenteredBitmap(2 * cover.getHeight(), cover.getHeight(), cover);
                if (cover == null) {
                    return;
                }
            } else {
                cover = createCenteredBitmap(cover.getWidth(), (cover.getWidth() / 2), cover);
                if (cover == null) {
                    return;
                }
            }


            setImage(imageView, cover);
            // The LARGE prefix keeps this padded version apart from the plain crop cached by the
            // other branch.
            getBitmapCache().put(TextSizeLevel.LARGE + bookId, cover);

        } else {
            // Smaller size classes only crop and do not pad.
            cover = cropCover(cover, bookId);
            setImage(imageView, cover);
            getBitmapCache().put(bookId, cover);
        }

    }

    /**
     * Fills a strip as wide as the page and 0.14 of that width tall with a single colour. A
     * 500-pixel page gives a 500x70 strip.
     */
    private void setColorBackground(ImageView background, int backgroundColor) {
        Bitmap bitmapBackground = Bitmap.createBitmap(coverLayout.getPageWidth(),
                (int) (0.14 * coverLayout.getPageWidth()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapBackground);
        canvas.drawColor(backgroundColor);
        setImage(background, bitmapBackground);
    }

    /**
     * Decodes the skin's background.jpg on the calling thread, then uses View.post to wait for
     * layout before cutting the image to the view's height. The tag is captured here, before
     * posting, because the runnable runs on the UI thread, where taskTag is never set.
     */
    private void loadBackground(ImageView background, String skinId) {
        InputStream is = null;
        try {
            is = context.getAssets().open("skins/v2/" + skinId + "/background.jpg");
        } catch (IOException e) {
            e.printStackTrace();
        }

        Bitmap mBackground = BitmapFactory.decodeStream(is);
        closeStream(is);
        final Object expected = taskTag.get();

        background.post(new Runnable() {
            @Override
            public void run() {
                int viewHeight = background.getHeight();
                // A view that has not been laid out has height 0. The background is then skipped
                // and not retried.
                if (viewHeight <= 0) {
                    return;
                }
                // A different tag means the holder was rebound while this post was pending.
                if (expected != null && expected != background.getTag()) {
                    return;
                }
                // Keeps the full width and the top rows, as many as the view is tall.
                // Bitmap.createBitmap throws if the view is taller than the decoded image.
                Bitmap mBackgroundResized = Bitmap.createBitmap(mBackground, 0, 0, mBackground.getWidth(),
                        background.getHeight());

                setImage(background, mBackgroundResized);
            }
        });

    }

    /**
     * Captures the bind tag on the current thread and posts the assignment to the handler. If a
     * newer bind has re-tagged the view by then, the bitmap is dropped. Called outside a pool
     * task, the captured tag is null and the bitmap is always applied.
     */
    private void setImage(final ImageView imageView, final Bitmap bitmap) {
        final Object expected = taskTag.get();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (expected != null && expected != imageView.getTag()) {
                    return;
                }
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * Tolerates null because the asset open above may have failed and left the stream unset.
     */
    private static void closeStream(InputStream is) {
        if (is == null) {
            return;
        }
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the shelf artwork file by size class: large, medium, or small for any other class. It
     * then decodes the file from the skin folder and hands it to setImage.
     */
    private void loadSkinImage(ImageView background, String skinId) {
        boolean isHighMode = coverLayout.getSizeClass() == TextSizeLevel.LARGE;
        String imagePath;
        if (isHighMode) {
            imagePath = "bookshelf_list_large.png";
        } else {
            boolean isMediumMode = coverLayout.getSizeClass() == TextSizeLevel.MEDIUM;
            if (isMediumMode) {
                imagePath = "bookshelf_list_medium.png";
            } else {
                imagePath = "bookshelf_list_small.png";
            }
        }
        InputStream is = null;
        try {
            is = context.getAssets().open("skins/v2/" + skinId + AppStrings.PATH_SEPARATOR
                    + imagePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Bitmap backgroundBitmap = BitmapFactory.decodeStream(is);
        closeStream(is);
        setImage(background, backgroundBitmap);
    }

    /**
     * Lists the asset directory and checks for an exact name match. An IOException while listing
     * gives false.
     */
    public boolean assetExists(String dirPath, String fileName) {
        AssetManager assetManager = context.getAssets();

        List fileNames = null;
        try {
            fileNames = Arrays.asList(Objects.requireNonNull(assetManager.list(dirPath)));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (fileNames == null) {
            return false;
        }
        boolean contains = fileNames.contains(fileName);
        return contains;
    }

    public ShelfMode getMode() {
        return mode;
    }

    /**
     * Builds the cache on first use under the adapter's lock, since pool threads reach it from
     * loadCover. The budget is one eighth of the maximum heap in kilobytes, and each entry weighs
     * its byte count in kilobytes. A 256 MB heap gives 32768 KB, room for about 64 bitmaps of 512
     * KB each.
     */
    protected LruCache<String, Bitmap> getBitmapCache() {
        synchronized (this) {
            if (bitmapCache == null) {
                final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
                bitmapCache = new LruCache<String, Bitmap>(maxMemory / 8) {

                    @Override
                    protected int sizeOf(String key, Bitmap value) {
                        return value.getByteCount() / 1024;
                    }

                };
            }
            return bitmapCache;
        }
    }

    /**
     * Rebinds every row, including the action row, and empties the cache only if it was ever
     * created.
     */
    void clearCache() {
        notifyDataSetChanged();
        if (bitmapCache != null) {
            bitmapCache.evictAll();
        }
    }

    void notifyItemsChangedWithPayload() {
        // The arguments start at 1 and span getItemCount() - 1 = items.size(), which covers only the book
        // rows and leaves out the action row.
        notifyItemRangeChanged(1, getItemCount() - 1, this);
    }

    /**
     * Same range as the payload variant, but without a payload, so the book rows get a full
     * rebind.
     */
    void notifyItemsChanged() {
        notifyItemRangeChanged(1, getItemCount() - 1);
    }


    /**
     * Holds the views of one shelf cell. ShelfPageLayout.bindViews sizes them, and coverImage and
     * backgroundImage carry the bind tag that filters stale images.
     */
    static class BookViewHolder extends RecyclerView.ViewHolder {
        TextView labelText;
        TextView countText;
        RelativeLayout bookBase;
        RoundedCornerImageView coverImage;
        RelativeLayout bookShadow;
        ImageView avatarImage;
        ImageView newImage;
        ImageView backgroundImage;
        ImageView selectedImage;

        public BookViewHolder(View itemView) {
            super(itemView);
            labelText = itemView.findViewById(R.id.book_list_item_label);
            countText = itemView.findViewById(R.id.book_list_item_count);
            bookBase = itemView.findViewById(R.id.book_list_item_book_base);
            coverImage = itemView.findViewById(R.id.book_list_item_book);
            bookShadow = itemView.findViewById(R.id.book_list_item_book_shadow);
            avatarImage = itemView.findViewById(R.id.book_list_item_avatar);
            newImage = itemView.findViewById(R.id.book_list_item_new);
            backgroundImage = itemView.findViewById(R.id.book_list_item_book_bg);
            selectedImage = itemView.findViewById(R.id.book_list_selected_item);
        }
    }

    /**
     * Holds the action row's three buttons and their labels. Each label is dimmed separately from
     * its button's enabled state.
     */
    static class ActionViewHolder extends RecyclerView.ViewHolder {
        LinearLayout secondAction;
        TextView secondActionText;
        LinearLayout thirdAction;
        TextView thirdActionText;
        LinearLayout firstAction;
        TextView firstActionText;

        public ActionViewHolder(View itemView) {
            super(itemView);
            secondAction = (LinearLayout) itemView.findViewById(R.id.book_list_action_item_second);
            secondActionText = (TextView) itemView.findViewById(R.id.book_list_action_item_text_second);
            thirdAction = (LinearLayout) itemView.findViewById(R.id.book_list_action_item_third);
            thirdActionText = (TextView) itemView.findViewById(R.id.book_list_action_item_text_third);
            firstAction = (LinearLayout) itemView.findViewById(R.id.book_list_action_item_first);
            firstActionText = (TextView) itemView.findViewById(R.id.book_list_action_item_text_first);
        }
    }

    /**
     * Sets the DAOs read while binding: coverDao by cropCover, and bookSource and bookshelfDao by
     * shelf placement.
     */
    public void setDataSources(BookDatabase bookSource, CoverDao coverDao,
                               BookshelfDao2 bookshelfDao) {
        this.bookSource = bookSource;
        this.coverDao = coverDao;
        this.bookshelfDao = bookshelfDao;
    }

    /**
     * Only a real change causes work. The whole range, including the action row at 0, is rebound
     * so that buttons and check marks follow the new mode.
     */
    void setMode(ShelfMode mode) {
        if (this.mode != mode) {
            this.mode = mode;
            notifyItemRangeChanged(0, getItemCount(), this);
        }
    }

    void setActionListener(ShelfActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * With three columns, the action row returns 50 and book rows return 17, 16 and 17 for
     * positions 1, 2 and 3 (positions mod 3 of 1, 2 and 0), which sums to 50 per row of books. Any
     * other column count gives the action row the full columnCount and each book one span.
     */
    public void setSpanSizeLookup(GridLayoutManager layoutManager) {
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (columnCount == 3) {
                    if (position == 0) {
                        return 50;
                    }
                    int mod = position % 3;
                    if (mod == 2) {
                        // Integer division makes this 16.
                        return 50 / 3;
                    } else {
                        return 17;
                    }
                }
                if (position == 0) {
                    return columnCount;
                }
                return 1;
            }
        });
    }


    @Override
    public int getItemCount() {
        // The extra item is the action row at position 0.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            // 10000001 marks the action row and 10000002 every book row. onCreateViewHolder inflates a book row
            // for any type other than 10000001.
            return 10000001;
        } else {
            return 10000002;
        }
    }

    /**
     * Recomputes the size class before notifying, so rebinding rows read the new dimensions. Only
     * the book rows are refreshed.
     */
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
        initLayout();
        notifyItemsChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position1) {
        if (holder instanceof ActionViewHolder) {
            ActionViewHolder actionHolder = (ActionViewHolder) holder;
            actionHolder.secondAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onSecondAction();
                }
            });

            actionHolder.thirdAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onThirdAction();
                }
            });

            actionHolder.firstAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onFirstAction();
                }
            });

            // In EDIT mode all three buttons are disabled and their labels drop to half opacity.
            if (mode != ShelfMode.EDIT) {
                actionHolder.thirdAction.setEnabled(true);
                actionHolder.thirdActionText.setAlpha(1f);
                actionHolder.secondAction.setEnabled(true);
                actionHolder.secondActionText.setAlpha(1f);
                actionHolder.firstAction.setEnabled(true);
                actionHolder.firstActionText.setAlpha(1f);
            } else {
                actionHolder.thirdAction.setEnabled(false);
                actionHolder.thirdActionText.setAlpha(0.5f);
                actionHolder.secondAction.setEnabled(false);
                actionHolder.secondActionText.setAlpha(0.5f);
                actionHolder.firstAction.setEnabled(false);
                actionHolder.firstActionText.setAlpha(0.5f);
            }

        } else {
            // Shifts past the action row, so adapter position 1 reads items.get(0).
            final int position = position1 - 1;
            BookViewHolder bookHolder = (BookViewHolder) holder;
            // The context must be a BookshelfListActivity that is also a KreaderBaseActivity; any
            // other context fails these casts.
            KreaderBaseActivity activity = (KreaderBaseActivity) context;
            // Captured at bind time. After a toggle, the payload rebind refreshes it for the next
            // click.
            final boolean selected = ((BookshelfListActivity) context)
                    .isSelected((Map) items.get(position));

            bookHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press on any book row starts an ItemTouchHelper drag.
                    itemTouchHelper.startDrag(bookHolder);
                    return true;
                }
            });

            bookHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position from the holder at click time, because the row may have
                    // moved since binding.
                    if (mode == ShelfMode.EDIT) {
                        ((BookshelfListActivity) context).updateSelection(!selected,
                                (Map) items.get(bookHolder.getAdapterPosition() - 1));
                        ((BookshelfListActivity) context).updateSelectionCount();
                        notifyItemsChangedWithPayload();
                    } else {
                        // Clicks rejected by RateLimiter within the 2000 ms window are ignored.
                        if (!RateLimiter.checkRateLimit(activity.mPeriodicTask, 2000L)) {
                            return;
                        }

                        Intent intent = new Intent(context, BookshelfViewPagerActivity.class);
                        final int position = bookHolder.getAdapterPosition() - 1;
                        // getAdapterPosition returns -1 for a detached or pending holder, which
                        // gives -2 here.
                        if (position < 0) {
                            return;
                        }

                        final int adapterPosition = bookHolder.getAdapterPosition();

                        // Past this check, the shelf's "id" is parsed as a long and stored on the
                        // application. The pager activity is then started for result with request
                        // code 10 and a push-left transition.
                        if (adapterPosition > items.size()) {
                            return;
                        }

                        ((ApplicationStatus) ((BookshelfListActivity) context)
                                .getApplication()).setTimestamp(
                                Long.valueOf(
                                        String.valueOf(((Map) items.get(bookHolder.getAdapterPosition() - 1)).get("id"))));

                        ((Activity) context).startActivityForResult(intent, 10);
                        ((Activity) context).overridePendingTransition(R.anim.anim_push_left_in,
                                R.anim.anim_push_left_out);
                        AppPreferences.clearUncaughtExceptionClass(context, true);
                    }
                }
            });

            // All values are read as Strings, so a Map holding other types for these keys fails
            // the cast.
            String coverType = (String) ((Map) items.get(position)).get("coverType");
            String hiddenFlag = (String) ((Map) items.get(position)).get("displayFlg");
            String bookId = (String) ((Map) items.get(position)).get("id");
            String coverOriginalId = (String) ((Map) items.get(position)).get("coverOriginalId");

            String imagePath = BookshelfSkin.getSmallCoverPath(bookId, context);
            ReflectFile coverFile = new ReflectFile(imagePath);

            String imageOriginalPath = BookshelfSkin.getCoverPath(coverOriginalId, context);
            ReflectFile coverOriginalFile = new ReflectFile(imageOriginalPath);

            // ready means a real cover can be shown: BOOK covers always, LOCAL covers when the
            // small cover file exists, and V1 covers when the original file exists. A hidden shelf
            // is forced back to skin artwork.
            boolean ready = false;

            if (String.valueOf(CoverDao.CoverType.BOOK.value).equals(coverType)) {
                ready = true;
            } else if (String.valueOf(CoverDao.CoverType.LOCAL.value).equals(coverType)
                    && coverFile.exists()) {
                ready = true;
            } else if (String.valueOf(CoverDao.CoverType.V1.value).equals(coverType)
                    && coverOriginalFile.exists()) {
                ready = true;
            }

            if (AppStrings.DISPLAY_FLAG_HIDDEN.equals(hiddenFlag)) {
                ready = false;
            }

            // The layout receives ready here, while the pool task below uses its negation as
            // compact.
            coverLayout.setCompactMode(ready);
            coverLayout.bindViews(bookHolder);

            // Placement items for this shelf id are gathered from the DAOs on the UI thread and
            // laid out by column count. A null id skips placement, and a non-numeric id throws
            // NumberFormatException.
            if (bookId != null) {
                long bookIdLong = Long.parseLong(bookId);
                int columns = coverLayout.getColumnCount();
                List layoutItems = shelfPlacement.collectPlacingItems(bookIdLong,
                        bookSource, bookshelfDao, context, columns);
                coverLayout.layoutItems(layoutItems);
            }
            bookHolder.labelText.setText((CharSequence) ((Map) items.get(position)).get("name"));
            bookHolder.countText.setText((CharSequence) ((Map) items.get(position)).get("count"));

            // Check marks appear only in EDIT mode, checked or unchecked by the captured selection
            // state.
            if (mode == ShelfMode.EDIT) {
                bookHolder.selectedImage.setVisibility(View.VISIBLE);
                if (selected) {
                    bookHolder.selectedImage.setImageResource(R.drawable.check_btn_s);
                } else {
                    bookHolder.selectedImage.setImageResource(R.drawable.check_btn_n);
                }
            } else {
                bookHolder.selectedImage.setVisibility(View.GONE);
            }

            // Snapshot taken so the pool task reads the same row even if items changes before the
            // task runs. position stays fixed at its bind-time value.
            final List<Map> itemsCopy = new ArrayList<Map>(items);
            final boolean compact = !ready;
            // A new object for every bind, so any older task still running for this holder carries
            // a different tag and its posts are dropped.
            final Object bindTag = new Object();
            bookHolder.coverImage.setTag(bindTag);
            bookHolder.backgroundImage.setTag(bindTag);
            DispatcherPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // Must be set before any setImage call in this task, because setImage captures
                    // it to tag its posts.
                    taskTag.set(bindTag);
                    String skinId = (String) itemsCopy.get(position).get("newSkinId");

                    // Compact rows show skin artwork in place of a cover.
                    if (compact) {
                        loadSkinImage(bookHolder.coverImage, skinId);

                    } else {

                        // Without an original id, no cover is loaded, and in large mode no
                        // background either.
                        if (coverOriginalId == null) {
                            return;
                        }

                        boolean isV1 = String.valueOf(CoverDao.CoverType.V1.value)
                                .equals(coverType);
                        // V1 covers go through cropping, fitting and caching. Other types decode
                        // the small cover file as it is, without scaling or caching.
                        if (isV1) {
                            loadCover(bookHolder.coverImage, imageOriginalPath, bookId);
                        } else {
                            Bitmap cover = BitmapFactory.decodeFile(imagePath);
                            setImage(bookHolder.coverImage, cover);
                        }

                        // Backgrounds are drawn only in the large size class.
                        boolean isHighMode = coverLayout.getSizeClass() == TextSizeLevel.LARGE;
                        if (!isHighMode) {
                            return;
                        }

                        // An asset background image takes priority. Otherwise the colour string
                        // under "background" is parsed with Color.parseColor.
                        boolean backgroundExist = assetExists(BookshelfSkin.getSkinPath(skinId),
                                BookshelfSkin.getBackgroundFileName());
                        if (backgroundExist) {
                            loadBackground(bookHolder.backgroundImage, skinId);
                            return;
                        }

                        String backgroundColor = (String) itemsCopy.get(position).get("background");
                        if (backgroundColor == null) {
                            return;
                        }
                        setColorBackground(bookHolder.backgroundImage, Color.parseColor(backgroundColor));


                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        if (10000001 != viewType) {
            view = inflater.inflate(R.layout.item_book, parent, false);
            holder = new BookViewHolder(view);
        } else {
            view = inflater.inflate(R.layout.item_action, parent, false);
            holder = new ActionViewHolder(view);
        }
        return holder;
    }

    /**
     * EDIT dims the action row, shows check marks, and makes a click toggle selection instead of
     * opening the shelf.
     */
    enum ShelfMode {
        NORMAL, EDIT
    }

    /**
     * Receives clicks from the action row's buttons. It must be set before the row is clicked,
     * because the click handlers call it without a null check.
     */
    public interface ShelfActionListener {
        void onFirstAction();

        void onSecondAction();

        void onThirdAction();
    }
}
