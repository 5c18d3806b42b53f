/*
 * Shows book covers in a square grid: bindCover puts a placeholder in each cell, tags its image
 * with the item's key and hands a CoverLoadTask to a shared pool thread. That task takes the
 * bitmap from a memory cache, or else decodes, crops and rotates it from the file at that key,
 * then posts it back to the UI thread. The posted step shows the bitmap only if the image's tag
 * still equals its key, so a recycled cell keeps the cover of its newest item. Cell size is one
 * static value shared by every adapter and read by the static decode helpers.
 */
package app.bookshelf.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.book.storage.BookInfo;
import jp.galnorex.kreader.android.R;
import jp.galnorex.kreader.android.epub.support.DispatcherPool;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.welvimex.chromium.base.ThreadUtils;
import androidx.collection.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class CoverGridAdapter extends RecyclerView.Adapter<CoverGridAdapter.CoverViewHolder> {

    private Context context;
    private int columns;
    /**
     * Keyed by the same string that is set as the image tag; built lazily by getMemoryCache with
     * its capacity counted in kilobytes.
     */
    private LruCache memoryCache;
    private OnBookClickListener clickListener;
    private List items;
    private RelativeLayout.LayoutParams layoutParams;

    /**
     * Static, so every adapter instance shares it and the last one to call updateCellSize sets it
     * for all; calculateInSampleSize and decodeThumbnail read it without an adapter.
     */
    protected static CoverSize cellSize = new CoverSize();

    /**
     * セルのサイズを保持する
     */
    private static class CoverSize {
        int width;  // セルの幅。px
        int height; // セルの高さ。px
    }

    /**
     * 表示するもの類
     */
    public static class CoverViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        ImageView image;

        public CoverViewHolder(View layout) {
            super(layout);
            image = (ImageView) layout.findViewById(R.id.image_cover);
            container = (LinearLayout) layout.findViewById(R.id.container_cover);
        }
    }

    interface OnBookClickListener {
        public void onBookClick(BookInfo bookinfo);
    }

    /**
     * レイアウティング処理
     */
    public void recalculateSizes() {
        // setColumns only stores the count, so this must run after it for a new column count to
        // change cell sizes and the bound cells.
        updateCellSize();
        layoutParams = new RelativeLayout.LayoutParams(cellSize.width, cellSize.height);
        notifyDataSetChanged();
    }

    /**
     * アダプタを更新
     */
    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * カバー画像を読み込んで表示する
     */
    private class CoverLoadTask implements Runnable {
        final CoverGridAdapter adapter;
        final String key;
        final CoverViewHolder holder;

        CoverLoadTask(CoverGridAdapter adapter, String key, CoverViewHolder holder) {
            this.adapter = adapter;
            this.key = key;
            this.holder = holder;
        }

        /**
         * キャッシュからbitmapを取り出してみるが、キャッシュになければファイルからデコードする
         * その後、表示してキャッシュに保存する
         */
        @Override
        public void run() {
            // A cache hit skips decoding and is posted with ShowCoverRunnable, which does not
            // store it again.
            Bitmap bitmap = this.adapter.getCachedBitmap(key);
            if (bitmap == null) {
                // Decoding runs on the pool thread; the result can be null, and is still posted so
                // the UI step can drop or show it.
                bitmap = decodeThumbnail(key, true);
                ThreadUtils.runOnUiThread(new ShowAndCacheRunnable(this, bitmap));
            } else {
                ThreadUtils.runOnUiThread(new ShowCoverRunnable(this, bitmap));
            }
        }


        /**
         * タグがキーと一致していれば表示し、キャッシュに保存する
         */
        class ShowAndCacheRunnable implements Runnable {
            final CoverLoadTask task;
            final Bitmap bitmap;

            ShowAndCacheRunnable(CoverLoadTask task, Bitmap bitmap) {
                this.task = task;
                this.bitmap = bitmap;
            }

            @Override
            public void run() {
                // The holder may have been rebound to another item while decoding ran; comparing
                // the tag with this task's key drops a result that no longer belongs to the cell.
                boolean showCover = this.task.holder.image.getTag().equals(this.task.key);
                if (showCover) {
                    this.task.holder.image.setImageBitmap(this.bitmap);
                    // Only a bitmap that was shown gets cached, and cacheBitmap ignores a null
                    // bitmap, so a failed decode is not stored.
                    this.task.adapter.cacheBitmap(this.bitmap, this.task.key);
                }
            }
        }


        /**
         * タグがキーと一致していれば表示する
         */
        class ShowCoverRunnable implements Runnable {
            final CoverLoadTask task;
            final Bitmap bitmap;

            ShowCoverRunnable(CoverLoadTask task, Bitmap bitmap) {
                this.task = task;
                this.bitmap = bitmap;
            }

            @Override
            public void run() {
                boolean showCover = this.task.holder.image.getTag().equals(this.task.key);
                if (showCover) {
                    this.task.holder.image.setImageBitmap(this.bitmap);
                }
            }
        }
    }

    public void bindCover(final CoverViewHolder holder, final int position) {
        // The value from getRevisionDate serves three roles: cache key, image tag and the file
        // path handed to decodeThumbnail.
        final String key = ((BookInfo) items.get(position)).getRevisionDate();
        holder.container.setLayoutParams(layoutParams);
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The position is captured at bind time, but the item is read from whatever
                    // list items holds when the click happens.
                    clickListener.onBookClick(((BookInfo) items.get(position)));
                }
            }
        });
        holder.image.setTag(key);

        // The placeholder replaces the previous item's cover at once, before the asynchronous load
        // finishes.
        holder.image.setImageResource(R.drawable.gakketsu_ex2);
        DispatcherPool.getInstance().execute(new CoverLoadTask(this, key, holder));
    }

    private static final int GRID_ROW_COVER_VIEW_TYPE_LARGE = 1003;

    public CoverGridAdapter(Context context, int columns, List items) {
        super();
        this.context = context;
        this.columns = columns;
        this.items = items;

        // 初期化
        updateCellSize();
        // context and columns must already be assigned, since updateCellSize reads both.
        layoutParams = new RelativeLayout.LayoutParams(cellSize.width, cellSize.height);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position returns the same type, so only one kind of holder is inflated and
        // inflateHolder ignores viewType.
        return GRID_ROW_COVER_VIEW_TYPE_LARGE;
    }

    @Override
    public void onBindViewHolder(CoverViewHolder holder, int position) {
        bindCover(holder, position);
    }

    @Override
    public CoverViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    public CoverViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_cover, parent, false);
        return new CoverViewHolder(view);
    }

    public void setClickListener(OnBookClickListener listener) {
        clickListener = listener;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    /**
     * 画面幅と列数からセルのサイズを計算する
     */
    private void updateCellSize() {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int l = LayoutUtils.dpToPx(context, 2.0F);
        // The grid has columns minus one gaps of l pixels; for example, width 1080, 3 columns and
        // l of 6 give (1080 - 12) / 3 = 356. columns must be positive or the division throws.
        cellSize.width = (width - l * (columns - 1)) / columns;
        cellSize.height = (width - l * (columns - 1)) / columns;
    }

    /**
     * セルのサイズに合わせたinSampleSizeを求める
     */
    private static int calculateInSampleSize(String path, BitmapFactory.Options options) {
        // Only the bounds are decoded here, and the flag is left set, so the caller must turn
        // inJustDecodeBounds off before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Either side being larger than the cell triggers scaling against the larger cell side;
        // for example, a 1440 x 2160 image and a 360 x 360 cell give round(6) and round(4), so
        // inSampleSize is 6.
        if (height > cellSize.height) {
            final float targetSize = Math.max(cellSize.height, cellSize.width);
            final float heightRatio = Math.round((float) height / targetSize);
            final float widthRatio = Math.round((float) width / targetSize);
            inSampleSize = (int) Math.max(heightRatio, widthRatio);
        } else if (width > cellSize.width) {
            final float targetSize = Math.max(cellSize.height, cellSize.width);

            final float heightRatio = Math.round((float) height / targetSize);
            final float widthRatio = Math.round((float) width / targetSize);
            inSampleSize = (int) Math.max(heightRatio, widthRatio);
        }
        return inSampleSize;
    }


    public static Bitmap decodeThumbnail(String path, boolean recycled) {
        if (recycled) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds are read first, then the image is decoded at 1/inSampleSize scale, which
            // keeps the full bitmap from being held in memory.
            options.inSampleSize = calculateInSampleSize(path, options);
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;

            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            // Center-crops to exactly the cell size; the recycle option frees the intermediate
            // decoded bitmap.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, cellSize.width, cellSize.height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            if (bitmap != null) {
                bitmap = rotateBitmap(bitmap, path);

                // 圧縮結果は使われない
                ByteArrayOutputStream out = null;
                try {
                    out = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 10, out);
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                return bitmap;
            }
            return null;
        } else {
            // This branch decodes at full resolution without scaling or cropping.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            bitmap = rotateBitmap(bitmap, path);
            return bitmap;
        }

    }

    final Bitmap getCachedBitmap(String pathOrUrl) {
        Bitmap bmp = null;
        if (null != pathOrUrl) {
            // LruCache guards its own get and put, and getMemoryCache synchronizes creation, so
            // pool threads and the UI thread can share the cache.
            bmp = (Bitmap) this.getMemoryCache().get(pathOrUrl);
        }
        return bmp;
    }

    final void cacheBitmap(Bitmap bitmap, String key) {
        if (null != key && null != bitmap) {
            this.getMemoryCache().put(key, bitmap);
        }
    }

    private LruCache getMemoryCache() {
        // Locked because the first call can come from a pool thread while the UI thread caches,
        // which could otherwise build two caches.
        synchronized (this) {
            if (null == this.memoryCache) {
                // 最大メモリの1/8(KB単位)をキャッシュに割り当てる
                int memorySize = (int) (Runtime.getRuntime().maxMemory() / 1024L);
                // For example, a maxMemory of 256 MB is 262144 KB, giving a 32768 KB cache.
                memorySize /= 8;
                this.memoryCache = new LruCache(memorySize) {
                    @Override
                    protected int sizeOf(Object key, Object value) {
                        return this.sizeOfBitmap((String) key, (Bitmap) value);
                    }

                    protected int sizeOfBitmap(String key, Bitmap value) {
                        // Counted in kilobytes to match the capacity unit; a 356 x 356 bitmap at 4
                        // bytes per pixel is 506944 bytes, or 495 KB.
                        return value.getByteCount() / 1024;
                    }
                };
            }
            return memoryCache;
        }
    }


    /**
     * exif情報から画像の向きを取得する
     */
    public static int getExifRotation(String imagePath) {
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                // The default also catches flipped and transposed orientations, which are treated
                // as unrotated.
                default:
                    return 0;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            // An unreadable file or missing EXIF data is treated as no rotation.
            return 0;
        }
    }

    /**
     * exif情報の向きに合わせて画像を回転する
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, String path) {
        int degree = getExifRotation(path);

        // Rotation builds a filtered copy only when EXIF asks for it; otherwise the input bitmap
        // is returned unchanged.
        if (degree != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);

            // 新しいBitmapを生成して戻り値にする
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

}
