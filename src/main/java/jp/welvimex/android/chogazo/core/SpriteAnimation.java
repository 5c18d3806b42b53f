/*
 * Packs one to sixteen frame bitmaps into a single square atlas laid out as one cell, a 2x2 grid
 * or a 4x4 grid, and records each frame's rectangle. draw centres the current frame in a box
 * through the QuadClipper, and advance steps a counter so that each frame stays current for speed
 * calls.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import render.QuadClipper;

/**
 * スプライトアニメーション。
 */
class SpriteAnimation extends CountedBitmap {

    private final Rect[] rects;
    private final int speed;
    private int frameIndex;

    /**
     * コンストラクタ。
     *
     *@param source animation bitmaps
     *@param speed value 1 to 10
     */
    SpriteAnimation(Bitmap[] source, int speed) {
        // createAtlas runs before the speed check, so a bad frame count, a null frame or an
        // oversized frame is rejected first.
        super(createAtlas(source));
        if (speed < 1 || speed > 10) {
            throw new IllegalArgumentException("speed=" + speed);
        }
        this.speed = speed;

        rects = new Rect[source.length];
        int x = 0;
        int y = 0;
        int w = getBitmap().getWidth();
        // 1枚のセルの大きさ(アトラスを4x4、2x2、または1枚として分割)
        int height = w;
        if (source.length >= 5) {
            height = w / 4;
        } else if (source.length >= 2) {
            height = w / 2;
        }

        Canvas canvas = getCanvas();
        Paint paint = new Paint();
        int index = 0;
        // Frames fill the grid row by row: x steps one cell and wraps to the next row once it
        // reaches the atlas width, so three frames land at (0,0), (128,0) and (0,128).
        while (index < source.length) {
            while (index < source.length && x < w) {
                int bw = source[index].getWidth();
                int bh = source[index].getHeight();
                Rect src = new Rect(0, 0, bw, bh);
                Rect dst = new Rect(x, y, x + bw, y + bh);
                // Each frame is copied at its own size into the top-left of its cell, without
                // scaling, and dst keeps exactly that area.
                canvas.drawBitmap(source[index], src, dst, paint);
                rects[index] = dst;
                ++index;
                x += height;
            }
            x = 0;
            y += height;
        }
    }

    private static Bitmap createAtlas(Bitmap[] source) {
        if (source.length < 1 || source.length > 16) {
            throw new IllegalArgumentException("bitmaps.length=" + source.length);
        }
        // The cell side starts at 64, so small frames still get 64px cells; sides of 65 to 128
        // give 128, and up to 256 give 256.
        int longer = 64;
        for (int index = 0; index < source.length; ++index) {
            Bitmap b = source[index];
            if (b == null) {
                throw new IllegalArgumentException("bitmap=" + null);
            }
            int len = Math.max(b.getWidth(), b.getHeight());
            if (len > longer) {
                longer = len;
            }
        }

        int w = 64;
        int h = 64;
        if (longer > 64 && longer <= 128) {
            w = 128;
            h = 128;
        } else if (longer > 128 && longer <= 256) {
            w = 256;
            h = 256;
        } else if (longer > 256) {
            throw new IllegalArgumentException();
        }

        if (source.length >= 2 && source.length < 5) {
            return Bitmap.createBitmap(w * 2, h * 2, Bitmap.Config.ARGB_8888);
        }
        if (source.length >= 5) {
            return Bitmap.createBitmap(w * 4, h * 4, Bitmap.Config.ARGB_8888);
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    private Rect currentRect() {
        // Integer division keeps each frame current for speed consecutive values of frameIndex.
        return rects[frameIndex / speed];
    }

    boolean draw(QuadClipper clipper, float x, float y, float w, float h) {
        // The value from getRefCount is passed as the texture; when it is 0, nothing is drawn and
        // false is returned.
        int texture = getRefCount();
        if (texture == 0) {
            return false;
        }
        Rect rect = currentRect();
        // Shifts the origin so that the frame, drawn at scale 1, sits centred in the w by h box.
        y = y + h / 2f - rect.height() / 2f;
        x = x + w / 2f - rect.width() / 2f;
        int texw = getBitmap().getWidth();
        int texh = getBitmap().getHeight();
        clipper.setFillColor(0);
        return clipper.drawScaledRect(texture, texw, texh, rect, x, y, 1f);
    }

    void advance() {
        // Wraps after rects.length * speed steps; with 4 frames and speed 3 it counts 0 to 11 and
        // then returns to frame 0.
        frameIndex = (frameIndex + 1) % (rects.length * speed);
    }
}
