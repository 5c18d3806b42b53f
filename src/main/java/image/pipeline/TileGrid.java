package image.pipeline;

import android.graphics.Rect;

/**
 * Grid of overlapping tiles covering an image
 */
class TileGrid {

    /**
     * Tiles are stored row-major: tile n sits in column n % columnCount and row n / columnCount.
     */
    final private Size imageSize;
    final private RequestOptions[] tiles;
    final private int[] textureIds;
    final private int tileSize;
    final private int columnCount, rowCount;

    /**
     * Neighbouring tiles overlap by 2 * sampleSize source pixels. Example: tileSize 256,
     * sampleSize 2, width 1000 gives tiles spanning 512 source pixels, stepped by 508, so columns
     * 0..512 and 508..1000.
     */
    TileGrid(final String key, final Size imageSize, final int tileSize, final int sampleSize) {

        // Rejects 0, negatives and non-powers of two before any field is set.
        if (!SampleMath.isPowerOfTwo(sampleSize)) throw new IllegalArgumentException("sampleSize is not a power of 2");

        this.tileSize = tileSize;
        /*
         * Source image from which this grid will be created
         */
        this.imageSize = imageSize;
        /*
         * Number of tiles on the horizontal axis grid
         */
        this.columnCount = countTiles(this.imageSize.width, this.tileSize, sampleSize);
        /*
         * Number of tiles on the vertical axis grid
         */
        this.rowCount = countTiles(this.imageSize.height, this.tileSize, sampleSize);
        /*
         * One value per tile
         */
        this.textureIds = new int[this.columnCount * this.rowCount];
        /*
         * Array containing a collection of tile-grid information
         */
        this.tiles = new RequestOptions[this.columnCount * this.rowCount];
        /*
         * Tile size in source pixels
         */
        int tileSizeWithFactor = tileSize * sampleSize;
        /*
         * Redundancy to be applied to each side
         */
        int overlapSize = 2 * sampleSize;
        /*
         * Build grid with tile information created from above values
         */
        for (int n = 0, size = this.tiles.length; n < size; n++) {
            // Interior tiles start at multiples of the step, tileSizeWithFactor - overlapSize, and
            // span a full tileSizeWithFactor.
            Rect rect = new Rect(
                    /*
                     * Left boundary for decoding on the horizontal axis
                     */
                    (n % this.columnCount) * (tileSizeWithFactor - overlapSize),
                    /*
                     * Top boundary for decoding on the vertical axis
                     */
                    (n / this.columnCount) * (tileSizeWithFactor - overlapSize),
                    /*
                     * Rightmost boundary on the horizontal axis
                     */
                    // in the last row and column, the image may not fill a whole tile
                    (n % this.columnCount) == (this.columnCount - 1) ? this.imageSize.width : (n % this.columnCount) * (tileSizeWithFactor - overlapSize) + tileSizeWithFactor,
                    /*
                     * The maximum boundary on the vertical axis
                     */
                    (n / this.columnCount) == (this.rowCount - 1) ? this.imageSize.height : (n / this.columnCount) * (tileSizeWithFactor - overlapSize) + tileSizeWithFactor);
            /*
             * Size of the tile after sampling
             */
            Rect sampledRect = new Rect(0, 0, Math.max(Math.round(rect.width() / (float) sampleSize), 1), Math.max(Math.round(rect.height() / (float) sampleSize), 1));

            // The inset rects drop sampleSize source pixels, or 1 sampled pixel, from each
            // interior edge so neighbours meet exactly: with the numbers above, tile 0 keeps
            // 0..510 and tile 1 keeps 510..1000. Edges on the image border are kept. sampledRect
            // is tile-local and always starts at 0,0.
            this.tiles[n] = new RequestOptions(
                    key,
                    sampleSize,
                    rect,
                    sampledRect,

                    insetTileRect(rect, n, this.columnCount, this.rowCount, sampleSize),
                    insetTileRect(sampledRect, n, this.columnCount, this.rowCount, 1),

                    false);
        }
    }

    /**
     * Adds tiles until their stepped span reaches size, so the result is at least 1, even for size
     * 0. Example: size 1000, tileSize 256, sampleSize 2 counts 512, then 1020, giving 2.
     */
    private static int countTiles(final int size, final int tileSize, final int sampleSize) {
        int sizeInSampledTiles = tileSize * sampleSize;
        int overlapSize = 2 * sampleSize;

        int countedSize = sizeInSampledTiles, tileCount = 1;

        while (countedSize < size) {

            tileCount++;
            countedSize += sizeInSampledTiles - overlapSize;

        }

        // Assert: countedSize >= size
        return tileCount;
    }

    /**
     * overlapSize here is the per-side inset, half the overlap between neighbours. Edges on the
     * image border are left as they are.
     */
    private static Rect insetTileRect(final Rect rect, final int n, final int columnCount, final int rowCount, final int overlapSize) {

        int l = rect.left, t = rect.top, r = rect.right, b = rect.bottom;

        // inset any internal rectangular edge
        if (n % columnCount != 0) l += overlapSize;
        if (n % columnCount != (columnCount - 1)) r -= overlapSize;
        if (n / columnCount != 0) t += overlapSize;
        if (n / columnCount != (rowCount - 1)) b -= overlapSize;

        return new Rect(l, t, r, b);
    }

    int getColumnCount() {
        return this.columnCount;
    }

    /**
     * Equals columnCount * rowCount, the same as the tile array length.
     */
    int getTileCount() {
        return this.textureIds.length;
    }

    int getTextureId(int n) {
        return this.textureIds[n];
    }

    /**
     * Returns the grid's own array, so writes through it change getTextureId results. Entries
     * start at 0.
     */
    int[] getTextureIds() {
        return this.textureIds;
    }

    int getRowCount() {
        return this.rowCount;
    }

    Size getImageSize() {
        return this.imageSize;
    }

    RequestOptions getTile(int n) {
        return this.tiles[n];
    }

    /**
     * True when the image, scaled by scale and placed at x,y, overlaps the view's 0,0 to
     * width,height area. Edges that only touch do not count.
     */
    boolean contains(final float x, final float y, final float scale, final Size viewSize) {
        return x < viewSize.width && 0 < x + imageSize.width * scale && y < viewSize.height && 0 < y + imageSize.height * scale;
    }

    /**
     * Returns the last column intersecting the view, or -1 if none does
     */
    int lastColumnAt(final float x, final float y, final float scale, final Size viewSize) {

        // Scans from the right, so the first hit is the last intersecting column.
        for (int columnIndex = getColumnCount() - 1; columnIndex >= 0; columnIndex--)
            if (intersectsColumn(columnIndex, x, y, scale, viewSize))
                return columnIndex;

        return -1;

    }
    /**
     * Returns the last row intersecting the view, or -1 if none does
     */
    int lastRowAt(float x, float y, float scale, Size viewSize) {

        for (int rowIndex = getRowCount() - 1; rowIndex >= 0; rowIndex--)
            if (intersectsRow(rowIndex, x, y, scale, viewSize))
                return rowIndex;

        return -1;

    }
    /**
     * Returns the first column intersecting the view, or -1 if none does
     */
    int firstColumnAt(final float x, final float y, final float scale, final Size viewSize) {

        for (int columnIndex = 0, count = getColumnCount(); columnIndex < count; columnIndex++)
            if (intersectsColumn(columnIndex, x, y, scale, viewSize))
                return columnIndex;

        return -1;

    }
    /**
     * Returns the first row intersecting the view, or -1 if none does
     */
    int firstRowAt(float x, float y, float scale, Size viewSize) {

        for (int rowIndex = 0, count = getRowCount(); rowIndex < count; rowIndex++)
            if (intersectsRow(rowIndex, x, y, scale, viewSize))
                return rowIndex;

        return -1;

    }

    boolean intersectsColumn(final int columnIndex, final float x, final float y, final float scale, final Size viewSize) {

        // An out-of-range index throws with both values in the message. The tile at columnIndex is
        // that column's top-row tile.
        if (0 <= columnIndex && columnIndex < getColumnCount()) {

            final Rect sampledRect = getTile(columnIndex).sampledRect;
            final int left = columnIndex * (this.tileSize - 2);
            return Overlap.intersects(viewSize,

                    x + left * scale,
                    y,
                    x + (left + sampledRect.right) * scale,

                    y + sampledRect.bottom * getRowCount() * scale);

        } else {
            throw new IllegalArgumentException(new StringBuilder(60)
                    .append("columnCount=").append(getColumnCount())
                    .append(", columnIndex=").append(columnIndex)
                    .toString());
        }

    }
    boolean intersectsRow(int rowIndex, float x, float y, float scale, Size viewSize) {

        if (0 <= rowIndex && rowIndex < getRowCount()) {

            // rowIndex * columnCount is the index of this row's leftmost tile.
            final RequestOptions firstColumnTile = getTile(rowIndex * getColumnCount());
            final Rect sampledRect = firstColumnTile.sampledRect;
            final int top = rowIndex * (this.tileSize - 2);
            return Overlap.intersects(viewSize,

                    x,
                    y + top * scale,
                    x + sampledRect.right * getColumnCount() * scale,

                    y + (top + firstColumnTile.sampledRect.bottom) * scale);

        } else {
            throw new IllegalArgumentException(new StringBuilder(57)
                    .append("rowCount=").append(getRowCount())
                    .append(", rowIndex=").append(rowIndex)
                    .toString());
        }

    }
}
