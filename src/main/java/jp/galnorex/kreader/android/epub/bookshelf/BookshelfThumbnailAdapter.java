/*
 * Feeds a RecyclerView bookshelf grid with two kinds of rows: image cells for items that have a
 * thumbnail URL, and text title rows for items that don't. The constructor and recomputeLayout
 * derive a square cell size from the screen width and column count, store it in the static
 * ThumbSize that the static bitmap helpers also read, and turn it into one LayoutParams and one
 * bounds Rect shared by every bound cell. Binding an image cell shows a placeholder, tags the view
 * with the item id, then loads the image on a DispatcherPool worker and posts it back to the view
 * while the tag still matches, so a recycled view doesn't show another item's image. Local images
 * are read from assets under "skins/" with names from BookshelfSkin.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import app.book.storage.BookInfo;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.DispatcherPool;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;

public class BookshelfThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static and overwritten by every constructor; the static helpers loadBitmap and
     * openSkinStream read it, so an adapter must be constructed before they are called.
     */
    private static Context appContext;
    /**
     * Index of the first item after index 0 whose version is non-empty, or 0 if there is none;
     * only setItems recomputes it, and being static it is shared by all instances.
     */
    public static int startIndex = 0;
    protected static ThumbSize thumbSize = new ThumbSize();
    private OnItemClickListener clickListener;
    /**
     * Raw list; every access casts its elements to BookInfo, so it must hold only BookInfo
     * objects.
     */
    private List items;
    /**
     * Passed to BookImageCache as the target size of each thumbnail.
     */
    private Rect itemBounds;
    private RelativeLayout.LayoutParams itemLayoutParams;
    private int columnCount;

    interface OnItemClickListener {
        void onItemClick(BookInfo info);
    }

    public static class ThumbnailViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbView;
        private LinearLayout container;

        public ThumbnailViewHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.image);
            container = (LinearLayout) itemView.findViewById(R.id.imageNailLinearLayout);
        }
    }

    public static class TitleViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        public TitleViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.iv_typemenu);
        }
    }

    /**
     * Both sides are always written with the same value, so cells are square.
     */
    private static class ThumbSize {
        int width;
        int height;
    }

    public BookshelfThumbnailAdapter(Context context, int columnCount, List items) {

        appContext = context;
        this.columnCount = columnCount;

        this.items = items;

        // Must run after appContext and columnCount are set, since computeThumbSize reads both.
        computeThumbSize();
        this.itemLayoutParams = new RelativeLayout.LayoutParams(thumbSize.width, thumbSize.height);

        this.itemBounds = new Rect(0, 0, thumbSize.width, thumbSize.height);
    }

    // Square cells: screen width minus 2dp gaps, split over the column count.
    private void computeThumbSize() {
        WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int h = LayoutUtils.dpToPx(appContext, 2.0f);
        int i = this.columnCount;
        // Example: a 1080px-wide screen, 3 columns and a 2dp gap that converts to 6px give j =
        // 1080 - 6 * 2 = 1068 and a side of 1068 / 3 = 356px. A column count of 0 would divide by
        // zero.
        int j = width - (h * (i - 1));

        this.thumbSize.width = j / i;
        this.thumbSize.height = j / i;
    }

    /**
     * Reads only the image bounds and returns 1 when the image fits the cell; otherwise it divides
     * each side by the larger cell side, rounds, and takes the larger result. Example: a 1200x900
     * image in a 356px cell gives round(3.37) = 3 and round(2.53) = 3, so the sample size is 3.
     * The bounds pass consumes the stream, and the options stay in bounds-only mode.
     */
    private static int calculateSampleSize(InputStream inputStream, BitmapFactory.Options options) {

        int sampleSize = 1;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        int height = options.outHeight;
        int width = options.outWidth;
        int thumbHeight = thumbSize.height;
        if (height > thumbHeight) {
            float thumbSide = Math.max(thumbHeight, thumbSize.width);
            return Math.max(Math.round(height / thumbSide), Math.round(width / thumbSide));
        } else if (width > thumbSize.width) {
            float thumbSide = Math.max(thumbHeight, thumbSize.width);
            sampleSize = Math.max(Math.round(height / thumbSide), Math.round(width / thumbSide));
        }
        return sampleSize;
    }

    private void updateStartIndex() {
        this.startIndex = 0;
        // Starts at 1, so item 0 is never chosen even when it has a version.
        for (int i = 1; i < this.items.size(); i++) {
            if (!EpubTextUtils.isNullOrEmpty(((BookInfo) this.items.get(i)).getVersion())) {
                this.startIndex = i;
                return;
            }
        }
    }

    /**
     * With z true it decodes the bookshelf image at full size in one pass; with z false it decodes
     * the thumbnail file in two passes, scaled down to the cell. It returns null when the asset
     * can't be opened or decoded.
     */
    public static Bitmap loadBitmap(BookInfo info, boolean z) {

        InputStream inputStream = openSkinStream(info.getBookId(), z);
        if (!z) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The bounds pass uses up this stream, so it is closed here and the asset is opened
            // again before the real decode.
            opts.inSampleSize = calculateSampleSize(inputStream, opts);
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Must be reset, or the second decode would again return only bounds and no bitmap.
            opts.inJustDecodeBounds = false;
            opts.inPurgeable = true;
            InputStream openSkinStream = openSkinStream(info.getBookId(), false);
            Bitmap decodeStream = BitmapFactory.decodeStream(openSkinStream, null, opts);
            if (decodeStream != null) {
                ByteArrayOutputStream byteArrayOutputStream = null;
                try {
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    decodeStream.compress(Bitmap.CompressFormat.PNG, 10, byteArrayOutputStream);
                    byteArrayOutputStream.flush();
                } catch (Exception e) {

                    e.printStackTrace();

                } finally {

                    try {
                        if (byteArrayOutputStream != null) {
                            byteArrayOutputStream.close();
                        }
                        if (openSkinStream != null) {
                            openSkinStream.close();
                        }
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
                return decodeStream;
            }

            // Decode failed: close the second stream and report null.
            if (openSkinStream != null) {
                try {
                    openSkinStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        // Full-size decode with no sampling, used for the bookshelf image.
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Chooses the thumbnail file name when bl is false and the bookshelf image name when it is
     * true, both under the assets "skins/" folder. Any failure prints the stack trace and returns
     * null, so callers must handle null.
     */
    public static InputStream openSkinStream(String bookId, boolean bl) {
        if (!bl) {
            try {
                return appContext.getAssets().open(new StringBuilder().append("skins/").append(BookshelfSkin.getThumbnailFileName(bookId)).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            try {
                return appContext.getAssets().open(new StringBuilder().append("skins/").append(BookshelfSkin.getBookshelfImageName(bookId)).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Call this after setColumnCount or a change in screen width; it builds new LayoutParams and
     * bounds objects and rebinds every row so they pick up the new size.
     */
    public void recomputeLayout() {
        computeThumbSize();
        this.itemLayoutParams = new RelativeLayout.LayoutParams(thumbSize.width, thumbSize.height);

        this.itemBounds = new Rect(0, 0, thumbSize.width, thumbSize.height);
        notifyDataSetChanged();
    }

    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
        // Recomputes startIndex for the new list.
        updateStartIndex();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setColumnCount(int columnCount) {
        // Only stores the value; cell size stays the same until recomputeLayout runs.
        this.columnCount = columnCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Any view type other than the two known ones falls back to the title layout.
        switch (viewType) {
            case 1007:
                return new ThumbnailViewHolder(
                        LayoutInflater.from(appContext).inflate(R.layout.bookshelf_image_thumbnail, viewGroup, false));
            case 1006:
                return new TitleViewHolder(
                        LayoutInflater.from(appContext).inflate(R.layout.bookshelf_image_title, viewGroup, false));
        }

        return new TitleViewHolder(
                LayoutInflater.from(appContext).inflate(R.layout.bookshelf_image_title, viewGroup, false));

    }

    // 1007: thumbnail cell, 1006: title row.
    @Override
    public int getItemViewType(int position) {

        // A null or empty thumbnail URL makes the item a title row.
        if (EpubTextUtils.isNullOrEmpty(((BookInfo) this.items.get(position)).getThumbnailUrl())) {
            return 1006;
        } else {
            return 1007;
        }

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ThumbnailViewHolder) {
            final ThumbnailViewHolder thumbHolder = (ThumbnailViewHolder) holder;

            // The same LayoutParams instance is set on every cell container.
            thumbHolder.container.setLayoutParams(this.itemLayoutParams);

            // The tag is the item id; background work compares against it to drop results for a
            // view that has since been rebound to another item.
            thumbHolder.thumbView.setTag(((BookInfo) this.items.get(position)).getId());
            // Clears any image left over from the item this recycled holder showed before.
            thumbHolder.thumbView.setImageResource(R.drawable.ic_item_default_s);
            thumbHolder.thumbView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (BookshelfThumbnailAdapter.this.clickListener != null) {
                        // Reports the item at the position captured when the cell was bound.
                        BookshelfThumbnailAdapter.this.clickListener
                                .onItemClick((BookInfo) BookshelfThumbnailAdapter.this.items.get(position));
                    }
                }
            });

            // Captured on the UI thread before the work moves to a worker.
            final BookInfo boundInfo = (BookInfo) this.items.get(position);
            DispatcherPool.getInstance().execute(new Runnable() {

                @Override
                public void run() {
                    final BookInfo info = boundInfo;
                    // The thumbnail URL selects the source: VERSION_2 loads through
                    // BookImageCache; VERSION_1 with an empty title decodes the local skin asset;
                    // VERSION_1 with a title also goes to BookImageCache. Any other value loads
                    // nothing and leaves the placeholder.
                    if (BookInfo.Versions.VERSION_2.equals(info.getThumbnailUrl())) {
                        // Here the tag is checked on the worker before posting, not again when the
                        // posted task runs.
                        if (thumbHolder.thumbView.getTag().equals(info.getId())) {
                            thumbHolder.thumbView.post(new Runnable() {

                                @Override
                                public void run() {
                                    BookImageCache.loadPermanentWithRect(info.getBookId(), info.getTitle(),
                                            thumbHolder.thumbView, appContext, null, BookshelfThumbnailAdapter.this.itemBounds, false);
                                }
                            });
                        }
                    } else if (BookInfo.Versions.VERSION_1.equals(info.getThumbnailUrl())) {

                        if (EpubTextUtils.isNullOrEmpty(info.getTitle())) {
                            // Asset I/O and decoding run here on the worker thread, off the UI
                            // thread.
                            final Bitmap bitmap = loadBitmap(info,
                                    false);
                            if (thumbHolder.thumbView.getTag().equals(info.getId())) {
                                thumbHolder.thumbView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        thumbHolder.thumbView.setImageBitmap(bitmap);
                                    }
                                });
                            }
                        } else {
                            thumbHolder.thumbView.post(new Runnable() {

                                @Override
                                public void run() {
                                    // This branch checks the tag inside the posted task, at the
                                    // moment it runs on the UI thread.
                                    if (thumbHolder.thumbView.getTag().equals(info.getId())) {
                                        BookImageCache.loadPermanentWithRect(info.getBookId(), info.getTitle(),
                                                thumbHolder.thumbView, appContext, null, BookshelfThumbnailAdapter.this.itemBounds, false);
                                    }
                                }
                            });
                        }
                    }
                }
            });

        } else if (holder instanceof TitleViewHolder) {

            TitleViewHolder titleHolder = (TitleViewHolder) holder;

            if (EpubTextUtils.isNullOrEmpty(((BookInfo) this.items.get(position)).getVersion())) {
                // Rows without a version take no space.
                titleHolder.titleView.setVisibility(View.GONE);
            } else {
                // Must be set explicitly, because a recycled holder may still be GONE from an
                // earlier row.
                titleHolder.titleView.setVisibility(View.VISIBLE);
                titleHolder.titleView.setText((((BookInfo) this.items.get(position)).getVersion()));
            }
        }

    }

    @Override
    public int getItemCount() {
        // Counts title rows and image cells alike, one row for each list item.
        return this.items.size();
    }
}
