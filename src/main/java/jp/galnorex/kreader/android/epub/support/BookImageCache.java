/*
 * Puts bitmaps into ImageViews by trying, in order, a transformed or raw bitmap in the in-memory
 * cache, an "image_" file in the app cache dir, and, for PERMANENT mode only, a per-content file
 * under the files dir. When all of these miss, a placeholder from the small LRU is shown and
 * ImageLoader.requestImage is asked to fetch the image. An ImageViewCallback receives the result,
 * and a tag stored on the view lets it drop results for views that have since been rebound. Writes
 * arrive through saveToCache, saveBitmapToFile and putToDatabase, and all of them share lazily
 * created static state guarded by the class lock.
 */
package jp.galnorex.kreader.android.epub.support;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeSet;

import android.util.LruCache;
import app.db.DatabaseHelper;
import app.db.UnpurchasedBookDao;
import app.valvizo.ReflectFile;
import app.valvizo.ReflectFilenameFilter;
import util001.framework.init.AppStrings;

/**
 * Static image cache in layers: MemoryCache in memory keyed by content, "image_" files in the
 * app cache dir, per-content files under the files dir, an LRU for the loading placeholders, and a
 * database table for unpurchased-book thumbnails.
 */
public abstract class BookImageCache {
    /**
     * Set only by loadThumbnail when dbCacheFlag is true, and replaced with a fresh DAO on each
     * such call. putToDatabase does nothing while this is null, so database thumbnail writes
     * depend on an earlier loadThumbnail call with the flag set.
     */
    private static UnpurchasedBookDao dbCache;
    /**
     * Wall-clock millis of the last trim pass. It starts at 0, so the first saveToCache in a
     * process always trims.
     */
    private static long lastTrimTime;
    /**
     * Created on first use by getBitmapLruCache.
     */
    private static LruCache bitmapLruCache;
    /**
     * Created on first use by getMemoryCache.
     */
    private static MemoryCache memoryCache;
    /**
     * Age limit used by deleteExpiredFile. It is set once, in the static block below.
     */
    private static long cacheExpiryMillis;

    static {
        // When BuildVariant.isStgConfig() is true the limit is 15*60*1000 = 900,000 ms; otherwise
        // it is 24*60*60*1000 = 86,400,000 ms. Both products fit in an int before being widened to
        // long.
        if (BuildVariant.isStgConfig()) {
            cacheExpiryMillis = 15 * 60 * 1000;
        } else {
            cacheExpiryMillis = 24 * 60 * 60 * 1000;
        }
    }

    /**
     * Accepts only the "image_" names that getCacheFile writes, so trimCache leaves every other
     * file in the cache dir alone.
     */
    private static final class CacheFileFilter implements ReflectFilenameFilter {
        private static CacheFileFilter INSTANCE = new CacheFileFilter();

        @Override
        public boolean accept(ReflectFile file, String name) {
            return name.startsWith("image_");
        }
    }

    /**
     * Raw Comparator over ReflectFile. Both arguments must be ReflectFile or the casts throw
     * ClassCastException.
     */
    private static final class ModifiedTimeComparator implements Comparator {
        private static ModifiedTimeComparator INSTANCE = new ModifiedTimeComparator();

        @Override
        public int compare(Object a, Object b) {
            return compareModified((ReflectFile) a, (ReflectFile) b);
        }

        public int compareModified(ReflectFile a, ReflectFile b) {
            // Newest first, because b is compared before a. Example: a modified at 1000 and b at
            // 2000 gives compare(2000, 1000) = 1, so b sorts ahead of a and trimCache counts the
            // newest files first.
            return Long.compare(b.lastModified(), a.lastModified());
        }
    }

    // Scales the bitmap to the rect, or shows it unscaled when the rect is empty.
    private static void setScaledToRect(ImageView view, Bitmap bitmap, Rect rect) {
        // rect must not be null. Example: Rect(0,0,0,100) has height 100 but width 0, so it falls
        // through to the unscaled set.
        if (rect.height() <= 0) {
            view.setImageBitmap(bitmap);
            return;
        }
        if (rect.width() > 0) {
            view.setImageBitmap(Bitmap.createScaledBitmap(bitmap, rect.width(), rect.height(), true));
            return;
        }
        view.setImageBitmap(bitmap);
    }

    /**
     * The caller's isThumbnail is forwarded as loadImage's debug argument, so it decides whether
     * bitmaps are scaled to rect. loadImage's own isThumbnail is fixed at false, so the
     * placeholder is always "downloading".
     */
    public static void loadPermanentWithRect(String knownContentId, String url, ImageView view, Context context, ImageLoader.ImageCallback callback, Rect rect, boolean isThumbnail) {
        loadImage(knownContentId, url, view, context, callback, CacheMode.PERMANENT, false, rect, false, isThumbnail);
    }

    /**
     * Releases the old drawable, then looks up the bitmap either in the database or in the two
     * file caches, each decoded at half size. On a miss it shows the "downloading" placeholder and
     * starts an asynchronous request. The memory cache is never consulted on this path.
     */
    public static void loadThumbnail(String knownContentId, Integer loginState, String url, boolean dbCacheFlag, ImageView view, Context context) {
        Bitmap bitmap;
        Drawable drawable = view.getDrawable();
        if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                // The old drawable is detached from the view before its callback is cleared, so it
                // no longer refers to this view.
                view.setImageDrawable(null);
                drawable.setCallback(null);
            }
        }
        if (dbCacheFlag) {
            // Storing the DAO in the static field is what lets putToDatabase later write the
            // downloaded thumbnail back under the same id and login state.
            dbCache = new UnpurchasedBookDao(DatabaseHelper.getInstance(context).getWritableDatabase());
            bitmap = dbCache.getThumbnail(knownContentId, loginState);
        } else {
            // isThumbnail=true decodes with inSampleSize 2, so a 600x800 file comes back as
            // 300x400.
            bitmap = decodeFromFile(url, context, true);
            if (bitmap == null) {
                bitmap = loadFromDiskCache(knownContentId, url, context, true);
            }
        }
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            // Clearing the tag makes a still-pending ImageViewCallback with a non-null tag fail
            // its match, so a late download cannot overwrite the bitmap set here.
            ImageViewCallback.clearTag(view);
            return;
        }
        // The same "downloading" key is used by the non-thumbnail placeholder in loadImage, so
        // both paths share one decoded bitmap.
        Bitmap bitmap2 = (Bitmap) getBitmapLruCache().get("downloading");
        if (bitmap2 == null) {
            if (KReaderLog.enabled) {
                KReaderLog.debug("resources image cache : downloading");
            }
            bitmap2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading_04_d);
            getBitmapLruCache().put("downloading", bitmap2);
        }
        view.setImageBitmap(bitmap2);
        // Tablets request a 150x214 target and other devices 326x414.
        Rect targetRect = ScreenUtils.isTablet(context) ? new Rect(0, 0, 150, 214) : new Rect(0, 0, 326, 414);
        if (dbCacheFlag) {
            // The dummy id only ever gets the placeholder; no request is made for it.
            if (!knownContentId.equals("unpurchased_dummy_book")) {
                // The key is built as id + ID_SEPARATOR + loginState, which is the shape
                // putToDatabase splits back into two parts. With scaleToRect=false, the result is
                // set on the view as delivered.
                ImageLoader.requestImage(knownContentId + AppStrings.ID_SEPARATOR + loginState, url, new ImageViewCallback(view, url, false), null, context, CacheMode.ADD_DATABASE, false, targetRect, false, false);
                return;
            }
            return;
        }
        // scaleToRect=true with no targetRect makes onBitmapLoaded halve the downloaded bitmap's
        // width and height.
        ImageLoader.requestImage(knownContentId, url, new ImageViewCallback(view, url, true), null, context, CacheMode.PERMANENT, false, targetRect, false, true);
    }

    public static void loadFromFileCache(String url, String url2, ImageView view, Context context) {
        // The first argument acts as the content id and the second as the url. loginState is null,
        // and the file-cache branch is taken, never the database.
        loadThumbnail(url, null, url2, false, view, context);
    }

    public static void loadCached(String url, ImageView view, Context context, Rect targetRect, boolean isThumbnail, boolean debug) {
        // Same as loadFromCacheOnly, with no transform callback.
        loadFromCacheOnly(url, view, context, null, targetRect, isThumbnail, debug);
    }

    public static void loadFromCacheOnly(String url, ImageView view, Context context, ImageLoader.ImageCallback callback, Rect targetRect, boolean isThumbnail, boolean debug) {
        // CACHE mode means the per-content file under the files dir is never read, and
        // knownContentId is passed as null.
        loadImage(null, url, view, context, callback, CacheMode.CACHE, false, targetRect, isThumbnail, debug);
    }

    /**
     * Holds the view only weakly, so a pending load does not keep the view alive. The constructor
     * writes the tag into the view, so the most recently constructed callback for a view is the
     * only one whose result is applied.
     */
    private static class ImageViewCallback implements ImageLoader.LoadCallback {
        private boolean scaleToRect;
        private final Object tag;
        private Rect targetRect;
        protected WeakReference viewRef;

        public ImageViewCallback(ImageView view, Object tag) {
            this(view, tag, false, null);
        }

        public ImageViewCallback(ImageView view, Object tag, boolean scaleToRect) {
            this(view, tag, scaleToRect, null);
        }

        public ImageViewCallback(ImageView view, Object tag, boolean scaleToRect, Rect targetRect) {
            this.viewRef = new WeakReference(view);
            // Example: a view is bound to url A and then to url B, so the tag becomes B. When A's
            // download finishes, A does not equal B and the result is dropped.
            setTag(view, tag);
            this.tag = tag;
            this.scaleToRect = scaleToRect;
            this.targetRect = targetRect;
        }

        @Override
        public void onBitmapLoaded(String url, Bitmap bitmap) {
            // The view has been garbage-collected, so there is nothing to update.
            ImageView view = (ImageView) this.viewRef.get();
            if (view == null) {
                return;
            }
            if (!isTagMatching(view, this.tag)) {
                return;
            }
            if (!this.scaleToRect) {
                view.setImageBitmap(bitmap);
                clearTag(view);
            } else if (this.targetRect == null) {
                // Integer halving: 400x600 becomes 200x300, and an odd 401 width becomes 200.
                view.setImageBitmap(Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true));
                clearTag(view);
            } else {
                BookImageCache.setAspectScaledBitmap(view, bitmap, this.targetRect);
                clearTag(view);
            }
        }

        /**
         * The identity check covers the case where both tags are null, and equals covers equal
         * strings held in different objects.
         */
        private static boolean isTagMatching(ImageView view, Object tag) {
            Object viewTag = view.getTag(R.id.image_callback);
            if (viewTag == tag) {
                return true;
            }
            return viewTag != null && viewTag.equals(tag);
        }

        private static void setTag(ImageView view, Object tag) {
            view.setTag(R.id.image_callback, tag);
        }

        private static void clearTag(ImageView view) {
            view.setTag(R.id.image_callback, null);
        }
    }

    // When debug is set, bitmaps are scaled to targetRect.
    public static void loadImage(String knownContentId, String content, ImageView imageView, Context context, ImageLoader.ImageCallback callback, CacheMode mode, boolean deleteCache, Rect targetRect, boolean isThumbnail, boolean debug) {
        Bitmap bitmap;
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                imageView.setImageDrawable(null);
                drawable.setCallback(null);
            }
        }
        // When a callback is given, this returns the transformed bitmap and never the raw one.
        Bitmap bitmap2 = getCachedBitmap(content, callback, mode);
        if (bitmap2 != null) {
            if (debug) {
                setScaledToRect(imageView, bitmap2, targetRect);
            } else {
                imageView.setImageBitmap(bitmap2);
            }
            ImageViewCallback.clearTag(imageView);
            return;
        }
        // decodeFromFile also refreshes the file's modification time, which keeps it at the front
        // of trimCache's newest-first order.
        Bitmap bitmap3 = decodeFromFile(content, context, false);
        // Only PERMANENT falls back to the per-content file. CACHE and the other modes go straight
        // to the placeholder when the cache-dir file is missing.
        if (bitmap3 == null && mode == CacheMode.PERMANENT) {
            bitmap = loadFromDiskCache(knownContentId, content, context, false);
        } else {
            bitmap = bitmap3;
        }
        if (bitmap != null) {
            // NOCACHE results are shown but never stored in memory.
            if (mode != CacheMode.NOCACHE) {
                getMemoryCache().putBitmap(content, bitmap);
            }
            if (callback != null) {
                // Fetched again through the memory cache so the view shows the callback's
                // transformed bitmap, not the raw decode; NOCACHE transforms the decode directly.
                bitmap = mode != CacheMode.NOCACHE ? getCachedBitmap(content, callback, mode) : applyTransform(bitmap, callback);
            }
            if (debug) {
                setScaledToRect(imageView, bitmap, targetRect);
            } else {
                imageView.setImageBitmap(bitmap);
            }
            ImageViewCallback.clearTag(imageView);
            return;
        }
        Bitmap bitmap4;
        // isThumbnail picks which placeholder is shown: "promotion_downloading" or "downloading".
        if (isThumbnail) {
            bitmap4 = (Bitmap) getBitmapLruCache().get("promotion_downloading");
            if (bitmap4 == null) {
                if (KReaderLog.enabled) {
                    KReaderLog.debug("resources image cache : promotion_downloading");
                }
                bitmap4 = BitmapFactory.decodeResource(context.getResources(), 2131231360);
                getBitmapLruCache().put("promotion_downloading", bitmap4);
            }
        } else {
            bitmap4 = (Bitmap) getBitmapLruCache().get("downloading");
            if (bitmap4 == null) {
                if (KReaderLog.enabled) {
                    KReaderLog.debug("resources image cache : downloading");
                }
                bitmap4 = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading_04_d);
                getBitmapLruCache().put("downloading", bitmap4);
            }
        }
        if (debug) {
            setScaledToRect(imageView, bitmap4, targetRect);
        } else {
            imageView.setImageBitmap(bitmap4);
        }
        // This callback has scaleToRect=false, so the downloaded bitmap is shown unscaled even
        // when debug was set for the synchronous paths above.
        ImageLoader.requestImage(knownContentId, content, new ImageViewCallback(imageView, content), callback, context, mode, deleteCache, targetRect, isThumbnail, false);
    }

    public static void loadPermanentScaled(String url, String url2, ImageView view, Context context, ImageLoader.ImageCallback callback, Rect targetRect, boolean isThumbnail) {
        // As in loadPermanentWithRect, the caller's isThumbnail becomes the debug flag that turns
        // on aspect scaling.
        loadImageScaled(url, url2, view, context, callback, CacheMode.PERMANENT, false, targetRect, false, isThumbnail);
    }

    public static void loadPermanentWithScaleType(String knownContentId, String content, ImageView imageView, Context context, ImageLoader.ImageCallback callback, Rect targetRect, boolean isThumbnail, int scaleType) {
        // The caller's isThumbnail becomes the debug flag, so scaleType is applied only when it is
        // true.
        loadImageWithScaleType(knownContentId, content, imageView, context, callback, CacheMode.PERMANENT, false, targetRect, false, isThumbnail, scaleType);
    }

    /**
     * Same lookup order as loadImage, but the synchronous paths scale with setAspectScaledBitmap
     * when debug is set. The asynchronous callback carries targetRect as well.
     */
    public static void loadImageScaled(String knownContentId, String content, ImageView imageView, Context context, ImageLoader.ImageCallback callback, CacheMode mode, boolean deleteCache, Rect targetRect, boolean isThumbnail, boolean debug) {
        Bitmap bitmap;
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                imageView.setImageDrawable(null);
                drawable.setCallback(null);
            }
        }
        Bitmap bitmap2 = getCachedBitmap(content, callback, mode);
        if (bitmap2 != null) {
            if (debug) {
                setAspectScaledBitmap(imageView, bitmap2, targetRect);
            } else {
                imageView.setImageBitmap(bitmap2);
            }
            ImageViewCallback.clearTag(imageView);
            return;
        }
        Bitmap bitmap3 = decodeFromFile(content, context, false);
        if (bitmap3 == null && mode == CacheMode.PERMANENT) {
            bitmap = loadFromDiskCache(knownContentId, content, context, false);
        } else {
            bitmap = bitmap3;
        }
        if (bitmap != null) {
            if (mode != CacheMode.NOCACHE) {
                getMemoryCache().putBitmap(content, bitmap);
            }
            if (callback != null) {
                bitmap = getCachedBitmap(content, callback, mode);
            }
            if (debug) {
                setAspectScaledBitmap(imageView, bitmap, targetRect);
            } else {
                imageView.setImageBitmap(bitmap);
            }
            ImageViewCallback.clearTag(imageView);
            return;
        }
        Bitmap bitmap4;
        if (isThumbnail) {
            bitmap4 = (Bitmap) getBitmapLruCache().get("promotion_downloading");
            if (bitmap4 == null) {
                if (KReaderLog.enabled) {
                    KReaderLog.debug("resources image cache : promotion_downloading");
                }
                bitmap4 = BitmapFactory.decodeResource(context.getResources(), 2131231360);
                getBitmapLruCache().put("promotion_downloading", bitmap4);
            }
        } else {
            bitmap4 = (Bitmap) getBitmapLruCache().get("downloading");
            if (bitmap4 == null) {
                if (KReaderLog.enabled) {
                    KReaderLog.debug("resources image cache : downloading");
                }
                bitmap4 = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading_04_d);
                getBitmapLruCache().put("downloading", bitmap4);
            }
        }
        if (debug) {
            setAspectScaledBitmap(imageView, bitmap4, targetRect);
        } else {
            imageView.setImageBitmap(bitmap4);
        }
        // Because scaleToRect is true, the downloaded bitmap is aspect-scaled to targetRect
        // regardless of debug, or halved if targetRect is null.
        ImageLoader.requestImage(knownContentId, content, new ImageViewCallback(imageView, content, true, targetRect), callback, context, mode, deleteCache, targetRect, isThumbnail, false);
    }

    /**
     * Same lookup order as loadImage. scaleType is used only on the synchronous debug paths; the
     * asynchronous callback aspect-scales instead, as in loadImageScaled.
     */
    public static void loadImageWithScaleType(String knownContentId, String content, ImageView imageView, Context context, ImageLoader.ImageCallback callback, CacheMode mode, boolean deleteCache, Rect targetRect, boolean isThumbnail, boolean debug, int scaleType) {
        Bitmap bitmap;
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                imageView.setImageDrawable(null);
                drawable.setCallback(null);
            }
        }
        Bitmap bitmap2 = getCachedBitmap(content, callback, mode);
        if (bitmap2 != null) {
            if (debug) {
                setBitmapWithScaleType(imageView, bitmap2, targetRect, scaleType);
            } else {
                imageView.setImageBitmap(bitmap2);
            }
            ImageViewCallback.clearTag(imageView);
            return;
        }
        Bitmap bitmap3 = decodeFromFile(content, context, false);
        if (bitmap3 == null && mode == CacheMode.PERMANENT) {
            bitmap = loadFromDiskCache(knownContentId, content, context, false);
        } else {
            bitmap = bitmap3;
        }
        if (bitmap != null) {
            if (mode != CacheMode.NOCACHE) {
                getMemoryCache().putBitmap(content, bitmap);
            }
            if (callback != null) {
                bitmap = getCachedBitmap(content, callback, mode);
            }
            if (debug) {
                setBitmapWithScaleType(imageView, bitmap, targetRect, scaleType);
            } else {
                imageView.setImageBitmap(bitmap);
            }
            ImageViewCallback.clearTag(imageView);
            return;
        }
        Bitmap bitmap4;
        if (isThumbnail) {
            bitmap4 = (Bitmap) getBitmapLruCache().get("promotion_downloading");
            if (bitmap4 == null) {
                if (KReaderLog.enabled) {
                    KReaderLog.debug("resources image cache : promotion_downloading");
                }
                bitmap4 = BitmapFactory.decodeResource(context.getResources(), 2131231360);
                getBitmapLruCache().put("promotion_downloading", bitmap4);
            }
        } else {
            bitmap4 = (Bitmap) getBitmapLruCache().get("downloading");
            if (bitmap4 == null) {
                if (KReaderLog.enabled) {
                    KReaderLog.debug("resources image cache : downloading");
                }
                bitmap4 = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading_04_d);
                getBitmapLruCache().put("downloading", bitmap4);
            }
        }
        if (debug) {
            setBitmapWithScaleType(imageView, bitmap4, targetRect, scaleType);
        } else {
            imageView.setImageBitmap(bitmap4);
        }
        ImageLoader.requestImage(knownContentId, content, new ImageViewCallback(imageView, content, true, targetRect), callback, context, mode, deleteCache, targetRect, isThumbnail, false);
    }

    /**
     * A null callback returns the bitmap unchanged.
     */
    static Bitmap applyTransform(Bitmap bitmap, ImageLoader.ImageCallback callback) {
        if (callback == null) {
            return bitmap;
        }
        return callback.transform(bitmap);
    }

    /**
     * Stores the bitmap in memory, then writes it as JPEG quality 100 to "image_" plus the encoded
     * content in the cache dir. trimCache runs even when the write failed.
     */
    public static void saveToCache(Bitmap bitmap, Context context, String content) {
        try {
            getMemoryCache().putBitmap(content, bitmap);
            FileOutputStream fileStream = new FileOutputStream(getCacheFile(content, context).toFile());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);
            fileStream.close();
        } catch (IOException e) {
            if (KReaderLog.enabled) {
                KReaderLog.error("failed to write cached image", e);
            }
        }
        trimCache(context);
    }

    /**
     * Works on the per-content file. Example: with a 900,000 ms limit, a file 1,200,000 ms old is
     * deleted, while a 600,000 ms old file is deleted only when interrupted is true. Either way
     * after an attempted delete, the memory entry for content is removed.
     */
    public static final void deleteExpiredFile(String knownContentId, String content, Context context, boolean interrupted) {
        ReflectFile file = getCacheFileFor(knownContentId, content, context);
        if (file == null || !file.exists()) {
            return;
        }
        long fileTime = file.lastModified();
        if (System.currentTimeMillis() - fileTime <= cacheExpiryMillis && !interrupted) {
            return;
        }
        boolean deleted = file.delete();
        if (!deleted) {
            KReaderLog.error("Failed to delete ExternalLinkProduct thumbnail image file that have exceeded the time limit :" + knownContentId + AppStrings.MESSAGE_SEPARATOR + content);
            // Called for its side effect of removing the memory entry; the returned reference is
            // ignored.
            getSoftReference(content);
            return;
        }
        if (KReaderLog.enabled) {
            KReaderLog.debug("Completely deleted ExternalLinkProduct thumbnail image file that have exceeded the time limit :" + knownContentId + AppStrings.MESSAGE_SEPARATOR + content);
        }
        getSoftReference(content);
    }

    /**
     * Deletes only the per-content image directory under the files dir; "image_" files in the
     * cache dir are left in place.
     */
    public static void deleteCacheFiles(Context context) {
        ReflectFile cacheDir = getCacheDir(context);
        if (cacheDir == null) {
            return;
        }
        FileUtil.deleteRecursively(cacheDir);
    }

    // Deletes the first existing image of this content id that is not the one stored for the given url.
    public static boolean hasCachedImage(String knownContentId, String url, Context context) {
        // At most one file is deleted per call, and the result is true only if that delete
        // succeeded. The "_" in the prefix keeps id "12" from matching "123_..." files.
        ReflectFile dir = getCacheDir(context);
        if (dir == null) {
            return false;
        }
        ReflectFile[] fileHandleArray = dir.listFiles();
        for (int cursor = 0; cursor < fileHandleArray.length; cursor++) {
            ReflectFile file = fileHandleArray[cursor];
            if (file.exists() && file.getName().startsWith(knownContentId + "_") && !file.getName().equals(knownContentId + "_" + Uri.encode(url))) {
                return file.delete();
            }
        }
        return false;
    }

    /**
     * array holds content ids, and map maps each id to its url. Only ids with no per-content file
     * are requested. The TreeSet sorts and removes duplicates, so ["b","a","b"] with nothing
     * cached requests {"a","b"}.
     */
    public static void preloadImages(String[] array, HashMap map, Context context, Rect targetRect) {
        if (array == null) {
            return;
        }
        TreeSet<String> treeSet = new TreeSet<>();
        int arrayLength = array.length;
        int cursor = 0;
        while (true) {
            if (cursor >= arrayLength) {
                break;
            }
            String s = array[cursor];
            String itemValue = (String) map.get(s);
            if (!existsInCache(s, itemValue, context)) {
                treeSet.add(array[cursor]);
            }
            cursor++;
        }
        ImageLoader.requestImages(treeSet, map, context, CacheMode.PERMANENT, targetRect, false);
    }

    /**
     * Looks up and transforms under the class lock, so two threads cannot both transform and store
     * the same key. The transformed key is content plus getDescription(). It is stored only in
     * CACHE mode, so other modes transform again on every call.
     */
    public static Bitmap getCachedBitmap(String content, ImageLoader.ImageCallback callback, CacheMode mode) {
        Bitmap bitmap;
        Bitmap transformed;
        synchronized (BookImageCache.class) {
            if (callback == null) {
                return getMemoryCache().getBitmap(content);
            }
            String taggedKey = content + callback.getDescription();
            Bitmap bitmap2 = getMemoryCache().getBitmap(taggedKey);
            if (bitmap2 != null) {
                return bitmap2;
            }
            bitmap = getMemoryCache().getBitmap(content);
            if (bitmap == null) {
                return null;
            }
            transformed = callback.transform(bitmap);
            if (mode == CacheMode.CACHE) {
                getMemoryCache().putBitmap(taggedKey, transformed);
            }
            return transformed;
        }
    }

    public static Bitmap decodeFromFile(String content, Context context, boolean isThumbnail) {
        boolean exists = hasCacheFile(content, context);
        if (!exists) {
            return null;
        }
        // Marks recent use: trimCache keeps the newest files first, so files that are read often
        // are the last to be deleted.
        getCacheFile(content, context).setLastModified(System.currentTimeMillis());
        ReflectFile file = getCacheFile(content, context);
        if (isThumbnail) {
            FileInputStream fileInputStream = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // readImageBounds leaves inJustDecodeBounds true, which must be reset before the
                // real decode, because decodeStream returns no bitmap in bounds-only mode.
                readImageBounds(file, options);
                // Half each side: a 1000x1400 file decodes to 500x700, a quarter of the pixels.
                options.inSampleSize = 2;
                options.inJustDecodeBounds = false;
                fileInputStream = new FileInputStream(file.toFile());
                return BitmapFactory.decodeStream(fileInputStream, null, options);
            } catch (FileNotFoundException e) {
                throw new RuntimeException("should not reach here");
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e2) {
                        if (KReaderLog.enabled) {
                            KReaderLog.info("failed to close input stream");
                        }
                    }
                }
            }
        }
        FileInputStream inputStream2 = null;
        try {
            inputStream2 = new FileInputStream(file.toFile());
            return BitmapFactory.decodeStream(inputStream2);
        } catch (FileNotFoundException e3) {
            throw new RuntimeException("should not reach here");
        } finally {
            if (inputStream2 != null) {
                try {
                    inputStream2.close();
                } catch (IOException e4) {
                    if (KReaderLog.enabled) {
                        KReaderLog.info("failed to close input stream");
                    }
                }
            }
        }
    }

    // Holds the placeholder bitmaps; removed entries are recycled.
    private static LruCache getBitmapLruCache() {
        // The class lock ensures only one LruCache is ever built, even with concurrent first
        // calls.
        LruCache bitmapLruCache2;
        synchronized (BookImageCache.class) {
            if (bitmapLruCache != null) {
                bitmapLruCache2 = bitmapLruCache;
            } else {
                // Capacity 2 with one unit per entry holds exactly the two placeholder keys.
                // Replacing or evicting an entry recycles the old bitmap unless it is already
                // recycled.
                bitmapLruCache = new LruCache(2) {
                    protected void recycleBitmap(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                        if (oldValue.isRecycled()) {
                            return;
                        }
                        oldValue.recycle();
                    }

                    protected int sizeOfEntry(String key, Bitmap value) {
                        // Delegates to LruCache's default size, which is 1 per entry, so the limit
                        // counts entries rather than bytes.
                        return super.sizeOf(key, value);
                    }

                    @Override
                    protected void entryRemoved(boolean exiting, Object key, Object oldValue, Object newValue) {
                        recycleBitmap(exiting, (String) key, (Bitmap) oldValue, (Bitmap) newValue);
                    }

                    @Override
                    protected int sizeOf(Object key, Object value) {
                        return sizeOfEntry((String) key, (Bitmap) value);
                    }
                };
                bitmapLruCache2 = bitmapLruCache;
            }
        }
        return bitmapLruCache2;
    }

    static int getMaxEntries() {
        return 50;
    }

    /**
     * Portrait bitmaps (x < y) are matched to the target height; others, including squares, are
     * matched to the width, with integer division truncating. Example: 300x600 into 200x400 gives
     * 300*400/600 = 200, so 200x400. 800x400 into width 200 gives 400*200/800 = 100, so 200x100.
     * Only the matched side is constrained.
     */
    private static void setAspectScaledBitmap(ImageView view, Bitmap bitmap, Rect targetRect) {
        int x = bitmap.getWidth();
        int y = bitmap.getHeight();
        int w = targetRect.width();
        int h = targetRect.height();
        if (x < y) {
            int scaledWidth = (x * h) / y;
            view.setImageBitmap(Bitmap.createScaledBitmap(bitmap, scaledWidth, h, true));
            return;
        }
        int scaledHeight = (y * w) / x;
        view.setImageBitmap(Bitmap.createScaledBitmap(bitmap, w, scaledHeight, true));
    }

    private static void setBitmapWithScaleType(ImageView view, Bitmap bitmap, Rect targetRect, int scaleTypeId) {
        int x = bitmap.getWidth();
        int y = bitmap.getHeight();
        int w = targetRect.width();
        int h = targetRect.height();
        // setScale(2, 4) rounds half up to two decimals, so 200/600 = 0.3333 becomes 0.33.
        double w2 = new BigDecimal((float) w / x).setScale(2, 4).doubleValue();
        double h2 = new BigDecimal((float) h / y).setScale(2, 4).doubleValue();
        double minWH = Math.min(w2, h2);
        int sw;
        int sh;
        // The smaller ratio decides which side matches the target, and the width branch wins ties.
        // Example: 400x600 into 200x200 gives w2=0.5 and h2=0.33, so sw=(int)(0.33*400)=132 and
        // sh=200. 600x300 into 200x200 gives sw=200 and sh=(int)(0.33*300)=99.
        if (w2 == minWH) {
            sw = w;
            sh = (int) (minWH * y);
        } else if (h2 == minWH) {
            sw = (int) (minWH * x);
            sh = h;
        } else {
            sw = 0;
            sh = 0;
        }
        // Width matches the target. Ids 0, 2 and 3 choose FIT_END, 1 chooses FIT_START and 4
        // chooses FIT_CENTER; any other id keeps the view's current scale type.
        if (sw == w) {
            if (scaleTypeId == 0) {
                view.setScaleType(ImageView.ScaleType.FIT_END);
            } else if (scaleTypeId == 1) {
                view.setScaleType(ImageView.ScaleType.FIT_START);
                view.setImageBitmap(Bitmap.createScaledBitmap(bitmap, sw, sh, true));
                return;
            } else if (scaleTypeId == 2) {
                view.setScaleType(ImageView.ScaleType.FIT_END);
                view.setImageBitmap(Bitmap.createScaledBitmap(bitmap, sw, sh, true));
                return;
            } else if (scaleTypeId == 3) {
                view.setScaleType(ImageView.ScaleType.FIT_END);
                view.setImageBitmap(Bitmap.createScaledBitmap(bitmap, sw, sh, true));
                return;
            } else if (scaleTypeId == 4) {
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            view.setImageBitmap(Bitmap.createScaledBitmap(bitmap, sw, sh, true));
            return;
        }
        // Height matches the target. Id 0 chooses FIT_START, 2 chooses FIT_END, and 1, 3 and 4
        // choose FIT_CENTER.
        if (sh == h) {
            if (scaleTypeId == 0) {
                view.setScaleType(ImageView.ScaleType.FIT_START);
            } else if (scaleTypeId == 1) {
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else if (scaleTypeId == 2) {
                view.setScaleType(ImageView.ScaleType.FIT_END);
            } else if (scaleTypeId == 3) {
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else if (scaleTypeId == 4) {
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        }
        view.setImageBitmap(Bitmap.createScaledBitmap(bitmap, sw, sh, true));
    }

    private static ReflectFile getCacheFile(String url, Context context) {
        // Uri.encode turns a url into a single file name, so "a/b" is stored as "image_a%2Fb"
        // directly in the cache dir.
        return new ReflectFile(ReflectFile.fromFile(context.getCacheDir()).getAbsolutePath(), "image_" + Uri.encode(url));
    }

    /**
     * Counts every entry in the per-content directory under the files dir, not the "image_" files
     * in the cache dir.
     */
    public static int getCacheCount(Context context) {
        ReflectFile cacheDir = getCacheDir(context);
        return cacheDir.list().length;
    }

    private static ReflectFile getCacheDir(Context context) {
        // mkdir creates only the last path level. A null result means callers treat the
        // per-content cache as unavailable.
        ReflectFile dirFile = new ReflectFile(context.getFilesDir().getAbsolutePath() + AppStrings.IMAGE_DIR);
        if (dirFile.exists()) {
            return dirFile;
        }
        boolean dirCreated = dirFile.mkdir();
        if (dirCreated) {
            return dirFile;
        }
        return null;
    }

    private static ReflectFile getCacheFileFor(String knownContentId, String url, Context context) {
        ReflectFile dir = getCacheDir(context);
        if (dir == null) {
            return null;
        }
        // Example: id "123" with url "a/b" is stored as "123_a%2Fb". hasCachedImage relies on this
        // id + "_" prefix.
        return new ReflectFile(dir.getAbsolutePath() + AppStrings.PATH_SEPARATOR + knownContentId + "_" + Uri.encode(url));
    }

    /**
     * Same decode paths as decodeFromFile, but without refreshing the modification time.
     * deleteExpiredFile ages these files by their original write time.
     */
    private static Bitmap loadFromDiskCache(String knownContentId, String url, Context context, boolean isThumbnail) {
        boolean exists = existsInCache(knownContentId, url, context);
        if (!exists) {
            return null;
        }
        ReflectFile file = getCacheFileFor(knownContentId, url, context);
        if (file == null) {
            return null;
        }
        if (isThumbnail) {
            FileInputStream fileInputStream = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                readImageBounds(file, options);
                options.inSampleSize = 2;
                options.inJustDecodeBounds = false;
                fileInputStream = new FileInputStream(file.toFile());
                return BitmapFactory.decodeStream(fileInputStream, null, options);
            } catch (FileNotFoundException e) {
                throw new RuntimeException("should not reach here");
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                        if (KReaderLog.enabled) {
                            KReaderLog.info("failed to close input stream");
                        }
                    }
                }
            }
        }
        FileInputStream inputStream2 = null;
        try {
            inputStream2 = new FileInputStream(file.toFile());
            return BitmapFactory.decodeStream(inputStream2);
        } catch (FileNotFoundException e3) {
            throw new RuntimeException("should not reach here");
        } finally {
            if (inputStream2 != null) {
                try {
                    inputStream2.close();
                } catch (IOException e4) {
                    e4.printStackTrace();
                    if (KReaderLog.enabled) {
                        KReaderLog.info("failed to close input stream");
                    }
                }
            }
        }
    }

    /**
     * Writes JPEG quality 100 to the per-content file. It returns silently if the directory is
     * unavailable, and unlike saveToCache it never trims.
     */
    static void saveBitmapToFile(Bitmap bitmap, Context context, String knownContentId, String url) {
        ReflectFile file = getCacheFileFor(knownContentId, url, context);
        if (file == null) {
            return;
        }
        FileOutputStream fileStream = null;
        try {
            fileStream = new FileOutputStream(file.toFile());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);
            fileStream.close();
        } catch (IOException e2) {
            if (KReaderLog.enabled) {
                KReaderLog.error("failed to write image", e2);
            }
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e3) {
                    if (KReaderLog.enabled) {
                        KReaderLog.info("failed to close files", e3);
                    }
                }
            }
        }
    }

    /**
     * Also false when the per-content directory cannot be created.
     */
    private static boolean existsInCache(String knownContentId, String url, Context context) {
        ReflectFile file = getCacheFileFor(knownContentId, url, context);
        if (file == null) {
            return false;
        }
        return file.exists();
    }

    private static boolean hasCacheFile(String content, Context context) {
        return getCacheFile(content, context).exists();
    }

    /**
     * url must be the combined key from loadThumbnail. String.split treats ID_SEPARATOR as a
     * regular expression, and anything other than exactly two parts is skipped. A non-numeric
     * second part makes Integer.valueOf throw NumberFormatException. Example: "abc" + separator +
     * "1" stores id "abc" with login state 1.
     */
    static void putToDatabase(Bitmap bitmap, String url) {
        UnpurchasedBookDao bookDao = dbCache;
        if (bookDao == null) {
            return;
        }
        String[] array = url.split(AppStrings.ID_SEPARATOR);
        if (2 != array.length) {
            return;
        }
        String knownContentId = array[0];
        Integer loginState = Integer.valueOf(array[1]);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        bookDao.updateThumbnail(knownContentId, loginState, stream.toByteArray());
    }

    // At most once an hour, deletes the oldest cached images beyond 10,000,000 bytes in total.
    private static void trimCache(Context context) {
        long lastTime = lastTrimTime;
        long now = System.currentTimeMillis();
        // A clock that moved backwards resets the timestamp and skips, so the next trim waits a
        // full hour from now.
        if (lastTime > now) {
            lastTrimTime = System.currentTimeMillis();
            return;
        }
        long oneHourAgo = System.currentTimeMillis() - 3600000;
        // Example: if the last trim was 30 minutes ago, lastTrimTime is still later than now minus
        // 3,600,000, so this call returns.
        if (lastTrimTime > oneHourAgo) {
            return;
        }
        lastTrimTime = System.currentTimeMillis();
        ReflectFile dir = ReflectFile.fromFile(context.getCacheDir());
        ReflectFile[] files = dir.listFilesByName(CacheFileFilter.INSTANCE);
        try {
            // Arrays.sort can throw IllegalArgumentException when comparisons disagree, which can
            // happen if a file's modification time changes during the sort. That pass is then
            // skipped, with lastTrimTime already advanced.
            Arrays.sort(files, ModifiedTimeComparator.INSTANCE);
        } catch (IllegalArgumentException e) {
            return;
        }
        long totalSize = 0;
        // The running total goes newest first. A file that pushes it over the limit is deleted and
        // its size is taken back off, so later smaller files can still fit. Example with sizes 6
        // MB, 5 MB and 3 MB: the 5 MB file is deleted and the 3 MB file is kept, for a 9 MB total.
        for (int cursor = 0; cursor < files.length; cursor++) {
            ReflectFile file = files[cursor];
            totalSize += file.length();
            if (totalSize > 10000000) {
                totalSize -= file.length();
                file.delete();
            }
        }
    }

    /**
     * Created lazily under the class lock, the same lock getCachedBitmap holds.
     */
    private static MemoryCache getMemoryCache() {
        MemoryCache softBitmapCache;
        synchronized (BookImageCache.class) {
            if (memoryCache != null) {
                softBitmapCache = memoryCache;
            } else {
                memoryCache = new MemoryCache();
                softBitmapCache = memoryCache;
            }
        }
        return softBitmapCache;
    }

    /**
     * Bounds-only mode fills outWidth and outHeight without allocating pixels.
     * FileNotFoundException propagates to the caller's catch.
     */
    private static void readImageBounds(ReflectFile file, BitmapFactory.Options out) throws FileNotFoundException {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file.toFile());
            out.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fileInputStream, null, out);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e2) {
                    if (KReaderLog.enabled) {
                        KReaderLog.info("failed to close input stream");
                    }
                }
            }
        }
    }

    /**
     * Removes content's in-memory entry and returns the removed reference. deleteExpiredFile uses
     * it purely to evict.
     */
    public static SoftReference getSoftReference(String content) {
        SoftReference reference = getMemoryCache().removeReference(content);
        return reference;
    }
}
