/*
 * Wraps a child Drawable and plays a timed show: a delay, a fade-in, a hold at full alpha, then a
 * fade-out, all measured in uptimeMillis. setVisible(true, true) calls start, which fixes the four
 * phase boundaries from the current time. Each draw picks the phase from the current time and sets
 * the child's alpha to the wrapper alpha scaled by progress. While fading, draw calls
 * invalidateSelf to get the next frame at once; otherwise it books a single redraw at the next
 * boundary through scheduleAt. Invalidation and scheduling from the child are forwarded through
 * this wrapper by InvalidateCallback.
 */
package com.talbeza.bookreader;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/** 子Drawableをディレイ後にフェードイン・全表示・フェードアウトさせて描画するラッパー。 */
class FadeDrawable extends Drawable {
    private final Drawable drawable;
    private final int delay;
    private final int fadeInDuration;
    private final int holdDuration;
    private final int fadeOutDuration;
    /**
     * The wrapper's own opacity, 0 to 255; draw overwrites the child's alpha with this value
     * scaled by fade progress.
     */
    private int alpha = 255;

    // 各フェーズの境界時刻 (uptimeMillis基準)
    private long startTime;
    private long fadeInEnd;
    private long holdEnd;
    private long endTime;
    // 予約済みの再描画時刻 (予約なしはLong.MAX_VALUE)
    private long scheduledTime = Long.MAX_VALUE;

    /**
     * @param startDelay 表示開始までのディレイ (ms)
     * @param fadeInDuration フェードイン時間 (ms)
     * @param holdDuration 一定の全表示時間 (ms)
     * @param fadeOutDuration  フェードアウトの時間 (ms)
     */
    FadeDrawable(Drawable drawable, int startDelay, int fadeInDuration, int holdDuration, int fadeOutDuration) {
        // Fails at construction, before setCallback is called on the child.
        if(drawable == null) throw new NullPointerException();
        this.drawable = drawable;
        this.delay = startDelay;
        this.fadeInDuration = fadeInDuration;
        this.holdDuration = holdDuration;
        this.fadeOutDuration = fadeOutDuration;

        // convert invalidation and scheduling calls to the wrapping drawable
        drawable.setCallback(new InvalidateCallback());
    }

    /**
     * aTimeがこれまでの予約より早い場合だけ、その時刻に再描画を予約する。
     */
    private void scheduleAt(long aTime) {
        // A request later than a booked time is dropped, because the earlier redraw comes first
        // and draw re-evaluates the phase anyway.
        if (aTime < scheduledTime) {
            scheduledTime = aTime;
            DrawableInvalidator invals = new DrawableInvalidator(this);
            this.scheduleSelf(invals, aTime);
        }
    }

    /** このUI要素を表示するときに呼び出す。 */
    private void start() {
        long now = SystemClock.uptimeMillis();
        // Boundaries are chained; for example, start at now=1000 with delay 500, fade-in 300, hold
        // 2000 and fade-out 300 gives 1500, 1800, 3800 and 4100.
        startTime = now + delay;
        fadeInEnd = startTime + fadeInDuration;
        holdEnd = fadeInEnd + holdDuration;
        endTime = holdEnd + fadeOutDuration;
        scheduleAt(startTime);
    }


    /** フェード中はinvalidateSelf()を呼ぶことで、できるだけ早く次のdrawを予約する。 */
    public void draw(Canvas canvas) {
        long drawTime = SystemClock.uptimeMillis();
        // Until start has run, every boundary is 0, so draw falls through all branches and draws
        // nothing.
        if (drawTime >= startTime) {
            // A zero fade-in skips this branch, which also avoids dividing by zero; the hold
            // branch then draws at full alpha.
            if (drawTime <= fadeInEnd && fadeInDuration > 0) {
                // With the times above, a draw at 1650 gives progress 0.5, and with alpha 255 the
                // child gets 127.
                float foregroundProgress = (float)(drawTime - startTime) / fadeInDuration;
                drawable.setAlpha((int)(alpha * foregroundProgress));
                drawable.draw(canvas);
                invalidateSelf();
            } else if (drawTime < holdEnd) {
                drawable.setAlpha(alpha);
                drawable.draw(canvas);
                // 全表示の終了時に再描画を予約する
                scheduleAt(holdEnd);
            } else if (drawTime <= endTime) {
                // With a zero fade-out, endTime equals holdEnd, and this branch draws nothing.
                // After endTime no branch draws or schedules, so redrawing stops.
                if (fadeOutDuration > 0) {
                    // Progress runs backwards here; a draw at 3950 gives (4100-3950)/300 = 0.5, so
                    // the child gets 127.
                    float backgroundProgress = (float)(endTime - drawTime) / fadeOutDuration;
                    drawable.setAlpha((int)(alpha * backgroundProgress));
                    drawable.draw(canvas);
                    invalidateSelf();
                }
            }
        } else {
            // 再描画の予約のみ
            scheduleAt(startTime);
        }
        // 表示予定はないというマークをする
        scheduledTime = Long.MAX_VALUE;
    }

    @Override public int getChangingConfigurations() {
        return super.getChangingConfigurations() | drawable.getChangingConfigurations();
    }

    @Override public Drawable getCurrent() {
        return drawable;
    }

    @Override public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override public int getIntrinsicWidth() {
        return drawable.getIntrinsicWidth();
    }

    /**
     * Reports translucent at all times, since the drawn alpha varies over the show.
     */
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override public boolean getPadding(Rect padding) {
        return drawable.getPadding(padding);
    }

    @Override public boolean isStateful() {
        return drawable.isStateful();
    }

    /**
     * Returns the wrapper rather than the child, so callers keep drawing through the fade logic.
     */
    @Override public Drawable mutate() {
        drawable.mutate();
        return this;
    }

    @Override protected void onBoundsChange(Rect bounds) {
        drawable.setBounds(bounds);
    }

    @Override protected boolean onLevelChange(int level) {
        return drawable.setLevel(level);
    }

    @Override protected boolean onStateChange(int[] state) {
        return drawable.setState(state);
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setColorFilter(ColorFilter cf) {
        drawable.setColorFilter(cf);
    }

    @Override public boolean setVisible(boolean visible, boolean restart) {
        // Only a call with both visible and restart true resets the timeline; setVisible(true,
        // false) keeps the earlier boundaries.
        if (visible) {
            if (visible) {
                if (restart) {
                    start();
                }
            }
        }
        drawable.setVisible(visible, restart);
        return super.setVisible(visible, restart);
    }

    /** 子Drawableのinvalidateやscheduleをこのラッパーへ転送するコールバック。 */
    private class InvalidateCallback implements Callback {
        public void invalidateDrawable(Drawable who) {
            FadeDrawable.this.invalidateSelf();
        }

        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            FadeDrawable.this.scheduleSelf(what, when);
        }

        public void unscheduleDrawable(Drawable who, Runnable what) {
            FadeDrawable.this.unscheduleSelf(what);
        }
    }
}
