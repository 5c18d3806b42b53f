/*
 * Keeps a multi-resolution tiled image on GL textures: one base texture for the whole image plus
 * one TileGrid per zoom level. load starts a TileLoader, whose success creates the base key and
 * grids. scheduleDraw queues work on the executor, and drawTiles picks the grid for the scale,
 * dispatches visible tiles as TileFetcher tasks and releases the rest. pendingTiles maps each tile
 * key to its in-flight task and is shared with the fetchers, which remove entries and advance the
 * TileState. paintTiles draws the existing textures at the committed position and scale.
 */
package image.pipeline;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import util001.framework.init.AppStrings;
import render.GlUtil;
import render.QuadClipper;

public class TiledLayer {
    public enum TileState {
        CLEARED, PREPARING_SIZE, PREPARING_SIZE_FAILED,
        PREPARING_BASE_TILE, PREPARING_BASE_TILE_FAILED,
        RUNNING
    }

    /**
     * Loaders and fetchers post their notifier runnables through this handler, so those runnables
     * run on the main looper.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pre-incremented in createRequest, so the first task gets Long.MIN_VALUE + 1 and each later
     * task a larger sequence number.
     */
    private long requestCounter = Long.MIN_VALUE;

    public interface TileListener {
        void onLoaded(String name, Size size);
        void onTileDone(String name, Rect visible, boolean isOrigin);
        void onError(String name, Throwable t);
    }

    final TileListener listener;
    final TaskExecutor executor;
    private final RequestDispatcher dispatcher;
    private Size tileSize;
    private final PointF position = new PointF();
    private final PointF renderedPosition = new PointF();
    /**
     * One texture slot, passed as a one-element array with index 0 so the base tile uses the same
     * upload path as grid tiles; drawTiles treats 0 as not uploaded.
     */
    private final int[] baseTexture = new int[1];  // Buffer for the base texture
    /**
     * One grid per level, level i built with factor 2 to the power i; entries stay null until a
     * load succeeds with a grid size, and clearTiles(true) nulls them again.
     */
    final TileGrid[] tileBlocks;
    private LoadRequest pendingTask;
    /**
     * Maps a tile key to its RenderTask while the request is in flight; an entry blocks duplicate
     * requests and is removed on upload, failure or release.
     */
    final Map pendingTiles;

    private float targetScale = 1f;   // Scale used for scheduling draws
    private float currentScale = 1f;  // Scale used for rendering
    String loadedName;
    Size loadedSize;
    RequestOptions baseKey;  // Key of base texture
    TileState state;
    private int borderSize;
    boolean ready;

    /**
     * The source rectangle covers the full image, and i goes both to SampleMath.sampledRect and
     * into the key.
     */
    static RequestOptions createTileKey(String name, Size size, int i) {
        Rect srcRect = new Rect(0, 0, size.width, size.height);
        Rect outRect = SampleMath.sampledRect(size.width, size.height, i, i);
        return new RequestOptions(name, i, srcRect, outRect);
    }

    /**
     * The name doubles as the URL. The load's tileSize fills the loader's first size, which
     * becomes the base key, and imageSize fills the second, which becomes the tile grids.
     */
    private LoadRequest createLoadTask(String name, ImageSize imageSize, ImageSize tileSize) {
        return new TileLoader(this, name, tileSize, name, imageSize);
    }

    /**
     * options serves as both the task's request and its key.
     */
    private RenderTask createRequest(int priority, RequestOptions options, int[] textureIds, int index) {
        return new TileFetcher(this, priority, ++requestCounter, options, textureIds, index, options);
    }

    public TiledLayer(TaskExecutor executor, RequestDispatcher dispatcher, TileListener listener,
                      int levelCount) {
        if (executor == null) throw new IllegalArgumentException();
        if (dispatcher == null) throw new IllegalArgumentException();
        if (listener == null) throw new IllegalArgumentException();
        if (levelCount < 1) throw new IllegalArgumentException();
        this.executor = executor;
        this.dispatcher = dispatcher;
        this.listener = listener;
        pendingTiles = new HashMap();
        tileBlocks = new TileGrid[levelCount];
        state = TileState.CLEARED;
    }

    public static void runDrawTiles(TiledLayer layer, int borderSize, float positionX, float positionY,
                                    float scale, boolean clear) {
        layer.drawTiles(borderSize, positionX, positionY, scale, clear);
    }

    public static void runRequestSize(TiledLayer layer, LoadRequest task) {
        layer.requestSize(task);
    }

    public static void runReset(TiledLayer layer) {
        layer.reset();
    }

    public static void runStartBaseTile(TiledLayer layer) {
        layer.startBaseTile();
    }

    private void reset() {
        state = TileState.CLEARED;
        clearTiles(true);
    }

    /**
     * Both branches cancel pending requests and delete textures while keeping baseKey and the
     * grids. Only a running layer with a base key goes back to PREPARING_BASE_TILE, and the next
     * drawTiles re-requests the base tile if its slot reads 0.
     */
    private void startBaseTile() {
        if (state == TileState.RUNNING && baseKey != null) {
            state = TileState.PREPARING_BASE_TILE;
            clearTiles(false);
        }
        else {
            clearTiles(false);
        }
    }

    private void drawTiles(int borderSize, float positionX, float positionY, float scale, boolean clear) {
        // Nothing happens until setTileSize has been called.
        if (tileSize == null) {
            return;
        }
        // Request the base texture if it is neither loaded nor pending.
        RequestOptions baseKey = this.baseKey;
        if (baseKey != null && baseTexture[0] == 0
                && !pendingTiles.containsKey(baseKey)) {
            requestBaseTile();
        }

        // Calculate test size and position.
        Size testSize = new Size(tileSize.width + borderSize * 2,
                tileSize.height + borderSize * 2);
        // Example: tileSize 512x512 with border 16 gives a 544x544 test size and shifts the
        // position by 16 on each axis.
        float offsetX = positionX + borderSize;
        float offsetY = positionY + borderSize;
        int level = computeZoomLevel(scale);

        // Examine all tile grids.
        for (int i = tileBlocks.length - 1; i >= 0; --i) {
            // Only the grid for the current level that contains the view is filled; every other
            // grid has its requests cancelled and, unless clear is set, its textures deleted.
            TileGrid tileGrid = tileBlocks[i];
            if (tileGrid == null) {
                // Ignore tile grid.
            }
            else if (level == i && tileGrid.contains(offsetX, offsetY, scale, testSize)) {
                fillBlock(tileGrid, testSize, offsetX, offsetY, scale, clear);
            }
            else {
                // Release the tiles of this tile grid.
                releaseBlock(tileGrid);
                if (!clear) GlUtil.deleteTextures(tileGrid.getTextureIds());  // Delete textures
            }
        }
    }

    /**
     * Clears everything, baseKey and grids included, before the loader is queued, so nothing from
     * the previous image survives.
     */
    private void requestSize(LoadRequest task) {
        state = TileState.PREPARING_SIZE;
        clearTiles(true);
        dispatcher.enqueueLoad(task);
    }

    /**
     * Returns floor(log2(1/scale)), capped at the last level, by halving the integer reciprocal.
     * Scale 0.25 gives x 4, 2, 1, so level 2; scale 0.3 gives x 3, 1, so level 1; any scale above
     * 1 gives x 0 and level 0.
     */
    private int computeZoomLevel(float scale) {
        // x is the integer reciprocal of scale.
        int x = (int)(1f / scale);
        int i = 0, end = tileBlocks.length - 1;
        for (; i < end; i++) {
            if (x <= 1) {
                break;
            }
            x >>= 1;
        }
        return i;
    }

    /**
     * Needs baseKey set. Base requests use priority 1 and grid tiles priority 2; the task is put
     * in pendingTiles before dispatch, so a fetcher that finishes early still finds its entry to
     * remove.
     */
    final void requestBaseTile() {
        RenderTask task = createRequest(1, baseKey, baseTexture, 0);
        pendingTiles.put(baseKey, task);
        state = TileState.PREPARING_BASE_TILE;
        dispatcher.dispatch(task);
    }

    /**
     * cancelPending calls this, so load and cancel must be called from the main thread.
     */
    private static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(
                    "TiledLayer must be invoked from the main thread.");
        }
    }

    private void releaseBlock(TileGrid grid) {
        int tileCount = grid.getTileCount();
        for (int i = 0; i < tileCount; i++) {
            releaseTile(grid.getTile(i));
        }
    }

    /**
     * True only when a request for key was in flight and has just been cancelled and forgotten; a
     * null key or no pending task gives false.
     */
    private boolean releaseTile(RequestOptions key) {
        boolean needNotify = false;
        if (key != null) {
            RenderTask task = (RenderTask) pendingTiles.get(key);
            if (task != null) {
                task.cancel();
                pendingTiles.remove(key);
                needNotify = true;
            }
        }
        return  needNotify;
    }

    /**
     * Clearing loadedName and loadedSize makes scheduleDraw ignore calls until the next load
     * succeeds, and clearing ready stops paintTiles.
     */
    private void cancelPending() {
        checkMainThread();
        ready = false;
        loadedName = null;
        loadedSize = null;
        LoadRequest request = pendingTask;
        if (request != null) {
            request.cancel();  // Cancel the task.
            pendingTask = null;
        }
    }

    /**
     * Always cancels the base request and deletes the base and grid textures; clearAll also
     * forgets baseKey and the grids, so only a new load can rebuild them.
     */
    private void clearTiles(boolean clearAll) {
        releaseTile(baseKey);
        if (clearAll) {
            baseKey = null;
        }
        GlUtil.deleteTextures(baseTexture);
        for (int i = 0, n = tileBlocks.length; i < n; i++) {
            TileGrid grid = tileBlocks[i];
            if (grid != null) {
                releaseBlock(grid);
                GlUtil.deleteTextures(tileBlocks[i].getTextureIds());  // Delete textures
                if (clearAll) tileBlocks[i] = null;
            }
        }
    }

    private void fillBlock(TileGrid grid, Size testSize, float offsetX, float offsetY, float scale, boolean clear) {
        // Visible cells run from rectLeft to rectRight and from rectTop to rectBottom, both
        // right-exclusive; any -1 bound is rejected with an exception.
        int rectLeft = grid.firstColumnAt(offsetX, offsetY, scale, testSize);
        int lastColumn = grid.lastColumnAt(offsetX, offsetY, scale, testSize);
        int rectRight = lastColumn + 1;
        int rectTop = grid.firstRowAt(offsetX, offsetY, scale, testSize);
        int lastRow = grid.lastRowAt(offsetX, offsetY, scale, testSize);
        int rectBottom = lastRow + 1;
        if (rectLeft == -1 || lastColumn == -1 || rectTop == -1 || lastRow == -1) {
            throw new IllegalArgumentException("TextureSize=(" + grid.getImageSize()
                    + ")posX=" + offsetX + ", posY=" + offsetY
                    + ", scale=" + scale + ", surface=(" + testSize + AppStrings.messageSuffix);
        }
        // Centre cell: visible columns 3 to 6 give rectLeft 3, rectRight 7 and initCol 3 + 4 / 2 =
        // 5.
        int initCol = (rectRight - rectLeft) / 2 + rectLeft;
        int initRow = (rectBottom - rectTop) / 2 + rectTop;
        int total = grid.getTileCount(), columnCount = grid.getColumnCount(),
                rowCount = grid.getRowCount();

        // Walk all tiles of the grid in a spiral starting at the centre of the visible range.
        int n = 0, spiralLimit = 1, turnCount = 0;
        // n counts only cells inside the grid, so the loop ends once every in-grid cell has been
        // visited; off-grid spiral positions are stepped over without counting.
        int column = initCol, row = initRow;

        while (n < total) {
            // Get tile at index [column:row]
            boolean show;

            // Whether the tile lies inside the visible range
            show = Overlap.overlaps(rectLeft, rectTop,
                    rectRight, rectBottom,
                    column, row);
            if (!show) {
                if (Overlap.overlaps(0, 0, columnCount, rowCount, column, row)) {
                    int index = column + columnCount * row;

                    // Unload tile
                    boolean needNotify = releaseTile(grid.getTile(index));
                    // The texture is deleted if one was uploaded or a request was just cancelled;
                    // with clear set, it is left in place.
                    if (!clear && (grid.getTextureId(index) != 0 || needNotify)) {
                        GlUtil.deleteTexture(grid.getTextureIds(), index);
                    }
                    n++;
                }
            }
            else {
                int index = column + columnCount * row;
                RequestOptions key = grid.getTile(index);
                // A texture id of 0 means no texture has been uploaded for this tile yet.
                if (grid.getTextureId(index) == 0 && !pendingTiles.containsKey(key)) {
                    // Tiles are dispatched in spiral order, so visible tiles nearest the centre
                    // are requested first.
                    RenderTask task = createRequest(2,
                            grid.getTile(index), grid.getTextureIds(), index);
                    pendingTiles.put(key, task);
                    dispatcher.dispatch(task);  // Request the tile for the visible region
                }
                n++;
            }

            // Run lengths grow by one every two turns (1, 1, 2, 2, 3, 3), turning column minus,
            // row minus, column plus, row plus. From (2,2) the walk goes (1,2), (1,1), (2,1),
            // (3,1), (3,2), (3,3), then three steps of column minus one.
            if (--spiralLimit <= 0) {
                spiralLimit = (turnCount / 2 + 1);
                turnCount++;
            }

            switch (turnCount % 4) {
                case 0:
                    row++;
                    break;
                case 1:
                    column--;
                    break;
                case 2:
                    row--;
                    break;
                case 3:
                    column++;
                    break;
                default:
                    //Never here
                    throw new RuntimeException();
            }
        }
    }

    public void refreshPosition(boolean clear) {
        scheduleDrawAt(position.x, position.y, clear);
    }

    /**
     * Uses the values from commitPosition. Draws the base texture first, then the grids from the
     * highest index down, so level 0 is drawn last. Returns true if any drawSubRect call did, and
     * false when not ready.
     */
    public boolean paintTiles(QuadClipper clip) {
        boolean needNotify = false;
        if (isReady()) {
            float posX = renderedPosition.x, posY = renderedPosition.y, scale = currentScale;

            // Draw base texture first
            RequestOptions key = baseKey;
            if (key != null) {
                needNotify = clip.drawSubRect(baseTexture[0], key.sampleSize, key.sampleSize,
                        key.sourceRegion, key.targetRegion, posX, posY, scale);
            }

            // Draw the tile grids, starting with the coarsest level
            TileGrid[] tileGrids = tileBlocks;
            for(int i = tileGrids.length - 1; i >= 0; --i) {
                TileGrid grid = tileGrids[i];
                if (grid != null) {
                    int tiles = grid.getTileCount();
                    for (int n = 0; n < tiles; n++) {
                        key = grid.getTile(n);
                        needNotify |= clip.drawSubRect(grid.getTextureId(n), key.sampleSize, key.sampleSize,
                                key.sourceRegion, key.targetRegion, posX, posY, scale);
                    }
                }
            }
        }
        return needNotify;
    }

    public Size getLoadedSize() {
        return loadedSize;
    }

    public float getCurrentScale() {
        return currentScale;
    }

    public float getRenderedX() {
        return renderedPosition.x;
    }

    public float getRenderedY() {
        return renderedPosition.y;
    }

    public float getTargetScale() {
        return targetScale;
    }

    public Size getTileSize() {
        return tileSize;
    }

    public TileState getState() {
        return state;
    }

    public float getPositionX() {
        return position.x;
    }

    public float getPositionY() {
        return position.y;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Copies the scheduling position and target scale into the values paintTiles renders with.
     */
    public void commitPosition() {
        renderedPosition.set(position);
        currentScale = targetScale;
    }

    public void setTileSize(int width, int height) {
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException(
                    "width=" + width + ", height=" + height);
        }
        this.tileSize = new Size(width, height);
    }

    public void setBorderSize(int borderSize) {
        this.borderSize = borderSize;
    }

    /**
     * The previous load is cancelled, and the new loader is kept as pendingTask so that a later
     * load or cancel can cancel it.
     */
    public void load(String name, ImageSize imageSize, ImageSize tileSize) {
        if (name == null) throw new IllegalArgumentException();
        if (imageSize == null && tileSize == null) {
            throw new IllegalArgumentException();
        }
        cancelPending();
        LoadRequest task = createLoadTask(name, imageSize, tileSize);
        pendingTask = task;
        executor.execute(new DeliverRunnable(this, task));
    }

    public void setPosition(float posX, float posY) {
        position.set(posX, posY);
    }

    public void setTargetScale(float scale) {
        // computeZoomLevel divides by this, hence the positive check.
        if (scale <= 0)  throw new IllegalArgumentException();
        targetScale = scale;
    }

    public void cancel() {
        cancelPending();
        executor.execute(new FlushRunnable(this));
    }

    public void refreshTiles() {
        executor.execute(new ReleaseRunnable(this));
    }

    public void redraw() {
        refreshPosition(false);
    }

    public void scheduleDraw(float posX, float posY, float scale, boolean clear) {
        // Ignored until a load has succeeded. The current border size is captured when the draw is
        // scheduled.
        if (loadedName != null && loadedSize != null) {
            int border = borderSize;
            executor.execute(new ApplyFilterRunnable(this,
                    border, posX, posY, scale, clear));
        }
    }

    public void scheduleDrawAt(float posX, float posY, boolean clear) {
        scheduleDraw(posX, posY, targetScale, clear);
    }

}
