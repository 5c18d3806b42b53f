/*
 * Tracks one page shown through a tiled image engine: which request and page it holds, its load
 * state, alignment, scale and offset. requestItem stores the page and posts a notification to the
 * main looper. When that notification runs, setItemLoaded checks that its key is still the latest
 * one, and only then moves to the item state and calls engine.load. load reacts to the engine's
 * state: it retries every 20 ms while sizes are being prepared and redraws once running. Drawing
 * uses engine tiles when running, or a fitted fallback texture before that.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import tiles.TileKeys;
import image.pipeline.FlushRunnable;
import image.pipeline.ImageSize;
import image.pipeline.Size;
import image.pipeline.TiledLayer;
import render.QuadClipper;

/**
 * タイル描画状態を管理するクラス。
 */
class TileController {
    
    /**
     * Every load, position, scale and draw call goes to this engine, which is never replaced after
     * construction.
     */
    private final TiledLayer engine;

    private final ImageSize source;

    private final ImageSize target;

    /**
     * Only setItemLoaded moves this to ITEM, and most drawing and sizing methods check for ITEM
     * through hasItem.
     */
    private LoadState state;

    private final Handler handler;

    /**
     * -1 means no active request; constructor and clear set it, and load and isRequest refuse to
     * match it.
     */
    private int requestId;

    /**
     * Latest key passed to startLoad; a posted notification carrying any other key is dropped, so
     * a newer request or a clear/prepare cancels an older pending load.
     */
    private String tileKey;

    private PageEntry tile;

    private Size tileSize;

    /**
     * Covers the whole tile size when set by requestItem; when non-null, drawAligned draws this
     * region instead of fitting the texture to the frame.
     */
    private Rect bounds;

    private Alignment alignment;

    /**
     * Multiplied by baseScale for the engine's target scale, and by the zoom passed to drawItem.
     */
    private float scale;

    private float offsetX;

    private float offsetY;

    /**
     * Fallback texture that getView exposes only while the engine is still preparing.
     */
    private BitmapTexture view;

    private float baseScale;

    TileController(TiledLayer engine, ImageSize source, ImageSize target) {
        state = LoadState.EMPTY;
        // Bound to the main looper so notifications and retries run on the main thread whichever
        // thread calls in.
        handler = new Handler(Looper.getMainLooper());
        requestId = -1;
        scale = 1;
        baseScale = 1;
        offsetX = 0;
        offsetY = 0;

        this.engine = engine;
        this.source = source;
        this.target = target;
        engine.setBorderSize(1500);
    }

    /**
     * タイル要求を受け取った時の処理。
     */
    public static void notifyLoadRequested(TileController controller, String itemKey) {
        controller.onLoadRequested(itemKey);
    }

    /**
     * 指定キーのアイテムをエンジンへ読み込ませる。
     */
    public static void notifyItemLoaded(TileController controller, String itemKey) {
        controller.setItemLoaded(itemKey);
    }

    private void onLoadRequested(String key) {
        load(key);
    }

    /**
     * 指定されたkeyを持つアイテムをロードする。
     * keyがnullの場合は現在のアイテムを対象にする。
     */
    void load(String baseKey) {
        synchronized (this) {
            // Acts only with an active request and a page, and when baseKey is null or equals the
            // page's name or key; otherwise the call does nothing.
            if (requestId != -1 && tile != null && (baseKey == null || matchesKey(tile, baseKey))) {

                switch (engine.getState()) {
                case PREPARING_SIZE:
                case PREPARING_SIZE_FAILED:
                    // エンジンの準備が整うまで少し待って再試行する
                    handler.postDelayed(() -> notifyLoadRequested(this, baseKey), 20);
                    break;
                case PREPARING_BASE_TILE:
                    // Rebuilds the key exactly as requestItem does, so the posted notification
                    // matches tileKey.
                    startLoad(TileKeys.createKey(requestId, tile.getKey()));
                    break;
                case PREPARING_BASE_TILE_FAILED:
                    engine.redraw();
                    break;
                case RUNNING:
                    engine.redraw();
                    break;
                }
            }
        }
    }

    /**
     * キーが現在のものと一致すればアイテム状態へ移行し、エンジンへロードさせる。
     */
    private void setItemLoaded(String itemKey) {
        // tileKey is null after clear or prepare and is replaced by a newer request, so stale
        // notifications leave state and engine untouched.
        if (itemKey.equals(tileKey)) {
            state = LoadState.ITEM;
            engine.load(itemKey, source, target);
        }
    }

    /**
     * キーを保持し、メインスレッドへ通知を投げる。
     */
    private void startLoad(String key) {
        // The key is stored before posting so the later check in setItemLoaded compares against
        // it.
        tileKey = key;
        handler.post(() -> notifyItemLoaded(this, key));
    }

    void pause() {
        engine.commitPosition();
    }

    /**
     * 各タイルのサイズを設定する。
     */
    void setEngineSize(int w, int h) {
        engine.setTileSize(w, h);
    }

    /**
     * アイテムのIDかキーのどちらかが一致するか。
     */
    private static boolean matchesKey(PageEntry item, String key) {
        if (item == null)
            return false;

        // A match on either the display name or the key is enough.
        boolean ret = (item.getName().equals(key)) || (item.getKey().equals(key));
        if (ret)
            return true;

        return false;
    }

    /**
     * ブランク状態で準備する。
     */
    void prepare(int requestId, Size tileSize, Alignment alignment) {
        synchronized (this) {
            // BLANK keeps no page, so load ignores this controller and getDisplayedSize reports
            // the given tileSize.
            state = LoadState.BLANK;
            this.requestId = requestId;
            this.tileSize = tileSize;
            this.alignment = alignment;
            tileKey = null;
            tile = null;
            bounds = null;
            scale = 1;
            offsetX = 0;
            offsetY = 0;
            view = null;

            handler.post(new FlushRunnable(engine));
        }
    }

    void setView(BitmapTexture v) {
        view = v;
    }

    /**
     * 同じ要求でなければアイテムの読み込みを開始する。
     */
    boolean requestItem(int requestId, PageEntry page, Size tileSize, Alignment alignment) {
        synchronized (this) {
            // A repeat of the current request returns false and keeps the existing scale, offset
            // and load progress.
            if (isSameRequest(requestId, page, tileSize, alignment))
                return false;

            state = LoadState.PENDING_ITEM;

            this.requestId = requestId;
            tile = page;
            this.tileSize = tileSize;
            bounds = tileSize != null ? new Rect(0, 0, tileSize.width, tileSize.height) : null;
            this.alignment = alignment;
            scale = 1;
            offsetX = 0;
            offsetY = 0;
            view = null;

            // Combines requestId with the page key; isSameRequest recovers the page key part with
            // TileKeys.baseKey.
            String itemKey = TileKeys.createKey(requestId, page.getKey());
            startLoad(itemKey);

            return true;
        }
    }

    void setOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
    }

    void translate(float dx, float dy) {
        // The stored offset is added but not changed, so repeated calls with the same delta give
        // the same position.
        engine.setPosition(dx + offsetX, dy + offsetY);
    }

    float getBaseScale() {
        return baseScale;
    }

    void setBaseScale(float s) {
        baseScale = s;
        // The engine's target scale is the product, for example scale 2 and baseScale 0.5 give 1.
        engine.setTargetScale(scale * baseScale);
    }

    void setScale(float s) {
        scale = s;
        // Re-applies the current baseScale so the engine picks up the new product.
        setBaseScale(baseScale);
    }

    /**
     * コントローラのステート情報をリセット
     */
    void clear() {
        synchronized (this) {
            // With requestId at -1, pending retries from load stop matching and end.
            state = LoadState.EMPTY;
            tileKey = null;
            requestId = -1;
            tile = null;
            tileSize = null;
            bounds = null;
            alignment = null;
            scale = 1;
            offsetX = 0;
            offsetY = 0;
            view = null;

            handler.post(new FlushRunnable(engine));
        }
    }

    void release() {
        engine.refreshTiles();
    }

    void display() {
        // Redraws only for a loaded item whose engine has not failed.
        if (hasItem()) {
            if (isFailed())
                return;

            engine.redraw();
        }
    }

    /**
     * 画像ドロー
     */
    void drawItem(float x, float y, float zoom, boolean enableTile) {
        if (hasItem()) {
            if (isFailed())
                return;

            // The stored offset and scale are applied on top of the caller's position and zoom.
            engine.scheduleDraw(x + offsetX, y + offsetY, zoom * scale, enableTile);
        }
    }

    void setEnabled(boolean flag) {
        if (hasItem()) {
            if (isFailed())
                return;

            engine.refreshPosition(flag);
        }
    }

    /**
     * テクスチャドロー
     */
    boolean drawTo(QuadClipper quadClipper) {
        if (hasItem()) {
            // Tiles are painted only while the engine is RUNNING.
            if (isRunning()) {
                return engine.paintTiles(quadClipper);
            } else {
                return false;
            }
        } else {
            return false;
        }

    }

    /**
     * 配置に合わせてフレーム内に描画する。
     */
    boolean drawAligned(QuadClipper clipper, RectF frame) {
        // getView returns null once the engine is RUNNING, so nothing is drawn here then.
        BitmapTexture texture = getView();
        if (texture == null)
            return false;

        Rect bounds = this.bounds;
        if (bounds != null) {
            texture.drawRegion(clipper, bounds, getBaseWidth(), getBaseHeight(), engine.getCurrentScale());
            return true;
        }

        Size size = texture.getSize();
        float fw;
        // LEFT and RIGHT fit into half the frame width; other alignments use the full width.
        if (alignment == Alignment.LEFT || alignment == Alignment.RIGHT) {
            fw = frame.width() / 2;
        } else {
            fw = frame.width();
        }
        float fh = frame.height();
        // Fits inside fw×fh keeping aspect: a 1000×2000 texture in 500×1000 gives max(2, 2) = 2,
        // so scale 0.5 and a 500×1000 image.
        float scale = 1 / Math.max(size.width / fw, size.height / fh);
        float w = size.width * scale;
        float h = size.height * scale;
        float dx;
        float dy;
        if (alignment == Alignment.LEFT) {
            // LEFT puts the image's right edge at fw, RIGHT starts it at fw, others center; with
            // fw 500 and w 400, LEFT spans 100–500 and RIGHT spans 500–900.
            dx = fw - w;
            dy = (fh - h) / 2;
        } else if (alignment == Alignment.RIGHT) {
            dx = fw;
            dy = (fh - h) / 2;
        } else {
            dx = (fw - w) / 2;
            dy = (fh - h) / 2;
        }

        texture.draw(clipper, frame.left + dx, frame.top + dy, scale);
        return true;
    }

    float getEngineWidth() {
        // Returns the engine's X position, as the next method returns its Y position.
        return engine.getPositionX();
    }

    float getEngineHeight() {
        return engine.getPositionY();
    }

    Alignment getAlignment() {
        return alignment;
    }

    boolean hasItem() {
        return state == LoadState.ITEM;
    }

    boolean isRequest(int requestId) {
        return this.requestId != -1 && requestId == this.requestId;
    }

    BitmapTexture getView() {
        // The fallback texture is available only in the preparing states; RUNNING and any other
        // state give null.
        switch (engine.getState()) {
        case PREPARING_SIZE:
        case PREPARING_SIZE_FAILED:
            return view;
        case PREPARING_BASE_TILE:
            return view;
        case PREPARING_BASE_TILE_FAILED:
            return view;
        }
        return null;
    }

    Size getDisplayedSize() {
        // ITEM reports the engine's loaded size, BLANK the requested tile size, and any other
        // state null.
        if (hasItem())
            return engine.getLoadedSize();
        else if (isBlank())
            return tileSize;
        else
            return null;
    }

    Size getSize() {
        return tileSize;
    }

    Size getSourceSize() {
        return engine.getTileSize();
    }

    float getDisplayWidth() {
        return computeWidth(false);
    }

    float getDisplayHeight() {
        return computeHeight(false);
    }

    int getRequestId() {
        return requestId;
    }

    /**
     * 同じ要求かどうか。
     */
    private boolean isSameRequest(int requestId, PageEntry tile, Size tileSize, Alignment alignment) {
        // Sizes match when both are the same reference, including both null, or are equal; a null
        // tileKey never matches.
        return this.requestId == requestId
                && tileKey != null
                && tile.getKey().equals(TileKeys.baseKey(tileKey))
                && (tileSize == this.tileSize || (tileSize != null && tileSize.equals(this.tileSize)))
                && alignment == this.alignment;
    }

    boolean isBlank() {
        return state == LoadState.BLANK;
    }

    boolean isEmpty() {
        return state == LoadState.EMPTY;
    }

    /**
     * True only for a loaded item whose engine failed at size or base-tile preparation.
     */
    boolean isFailed() {
        if (hasItem()) {
            switch (engine.getState()) {
            case PREPARING_SIZE_FAILED:
                return true;
            case PREPARING_BASE_TILE_FAILED:
                return true;
            }
        }

        return false;
    }

    boolean isLoaded() {

        // Empty and blank controllers have nothing to fetch, so they count as loaded.
        if(isEmpty())
            return true;

        if(isBlank())
            return true;

        // A known source size plus an available fallback texture also counts as loaded.
        Size sourceSize = getSourceSize();
        if(sourceSize != null) {
            BitmapTexture view = getView();
            if(view != null)return true;
        }

        // 以降は時間によって画像が取れなそうなパターン

        if(!hasItem())
            return false;

        if(!isRunning())
            return false;

        return engine.isReady();
    }

    private boolean isRunning() {
        return engine.getState() == TiledLayer.TileState.RUNNING;
    }

    boolean isUsable() {
        if (isEmpty())
            return true;
        else if (isBlank())
            return true;
        else {
            // Beyond empty and blank, usable once the engine is past size preparation, even if
            // base-tile preparation failed.
            switch (engine.getState()) {
            case PREPARING_BASE_TILE:
                return true;
            case PREPARING_BASE_TILE_FAILED:
                return true;
            case RUNNING:
                return true;
            }
            return false;
        }
    }

    Size resolveSize() {
        if (hasItem()) {
            Size size = engine.getLoadedSize();
            // Falls back to the requested tile size while the engine has no loaded size yet.
            return size != null ? size : tileSize;
        } else {
            return tileSize;
        }
    }

    float getBaseWidth() {
        return engine.getRenderedX();
    }

    float getBaseHeight() {
        return engine.getRenderedY();
    }

    PageEntry getTile() {
        return tile;
    }

    float getZoom() {
        return computeZoom(false);
    }

    float getScale() {
        return scale;
    }

    float computeZoom(boolean forcePredict) {
        // Predicting divides the live engine scale by scale: current 1.5 with scale 3 gives 0.5;
        // otherwise the stored baseScale is returned.
        return forcePredict? engine.getCurrentScale() / scale: baseScale;
    }

    float computeWidth(boolean forcePredict) {
        Size size = resolveSize();
        if (size != null) {
            // For example a width of 800 at scale 1.25 gives 1000; with no size the result is 0.
            return size.width * (forcePredict? engine.getCurrentScale(): engine.getTargetScale());
        }
        else {
            return 0;
        }
    }

    float computeHeight(boolean forcePredict) {
        Size size = resolveSize();
        if (size != null) {
            return size.height * (forcePredict? engine.getCurrentScale(): engine.getTargetScale());
        }
        else {
            return 0;
        }
    }

    /**
     * EMPTY after construction or clear, BLANK after prepare, PENDING_ITEM between requestItem and
     * its matching notification, ITEM after that.
     */
    private enum LoadState {
        EMPTY, BLANK, PENDING_ITEM, ITEM,
    }
}
