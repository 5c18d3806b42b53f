/*
 * Pairs a bitmap with a one-slot int array that is handed to GlUtil. retain calls
 * GlUtil.loadTexture only while the slot reads zero, and release calls GlUtil.deleteTextures only
 * while it is nonzero. The static helpers apply retain or release to several objects at once and
 * skip null entries.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import render.GlUtil;

abstract class CountedBitmap {
    private final Bitmap bitmap;
    private final int[] refCount = new int[1];
    
    CountedBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
    
    static void releaseAll(CountedBitmap... objects) {
        for (int i = 0, n = objects.length; i < n; ++i) {
            CountedBitmap obj = objects[i];
            if (obj != null) {
                obj.release();
            }
        }
    }
    
    static void retainAll(CountedBitmap... objects) {
        for (int i = 0, n = objects.length; i < n; ++i) {
            CountedBitmap obj = objects[i];
            if (obj != null) {
                obj.retain();
            }
        }
    }
    
    /**
     * Each call builds a new Canvas that draws straight into the wrapped bitmap.
     */
    Canvas getCanvas() {
        return new Canvas(bitmap);
    }
    
    void release() {
        if (getRefCount() == 0)
            return;
        GlUtil.deleteTextures(refCount);
    }
    
    Bitmap getBitmap() {
        return bitmap;
    }
    
    int getRefCount() {
        return refCount[0];
    }
    
    void retain() {
        if (getRefCount() != 0)
            return;
        GlUtil.loadTexture(refCount, 0, bitmap);
    }
}
