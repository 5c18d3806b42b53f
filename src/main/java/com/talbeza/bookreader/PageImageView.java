/*
 * Draws one of two drawables, primary or secondary, centered in a size set by setSize. An image
 * key passed to setImageKey decides whether anything is drawn: hasImage turns true only for a key
 * not seen since the last reset. Setting a drawable or a size turns hasImage off again. The
 * visibility flags pick which drawable onDraw shows, and primary takes precedence.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * 画像をラップするためのカスタムView.
 */
class PageImageView extends View {
  /**
   * Holds the keys accepted since the last reset; reset seeds it with null, so a null key never
   * enables drawing.
   */
  private final Set loadedKeys = new HashSet();

  private int viewWidth;
  private int viewHeight;

  private boolean hasImage = false;
  private boolean prepared = false;
  
  private boolean primaryVisible = false;
  private boolean secondaryVisible = false;

  private Drawable primaryDrawable;
  private Drawable secondaryDrawable;

  PageImageView(Context context) {
    super(context);
    reset();
  }

  /**
   * Detaching the callback and unscheduling stops the replaced drawable from invalidating or
   * animating this view.
   */
  private void releaseDrawable(Drawable d) {
    if (d == null) return;
    // コールバックの参照を削除
    d.setCallback(null);
    this.unscheduleDrawable(d);
  }

  private void fitDrawableBounds(Drawable d) {
    int sourceWidth = d.getIntrinsicWidth();
    int sourceHeight = d.getIntrinsicHeight();
    // A negative intrinsic size means the drawable has none, so it fills the whole view.
    if (sourceWidth < 0 || sourceHeight < 0) {
      d.setBounds(0, 0, viewWidth, viewHeight);
      return;
    }

    // Centers the drawable at its natural size: a 600x400 drawable in a 1000x800 view gets bounds
    // (200, 200, 800, 600).
    int offsetX = (viewWidth - sourceWidth) / 2;
    int offsetY = (viewHeight - sourceHeight) / 2;
    d.setBounds(offsetX, offsetY, sourceWidth + offsetX, sourceHeight + offsetY);
  }

  private void applyDrawables() {
    // Once a drawable has been made visible, further calls do nothing until a setter or reset
    // clears prepared.
    if (prepared) return;
    showDrawable(primaryDrawable, primaryVisible);
    showDrawable(secondaryDrawable, secondaryVisible);
  }

  private void showDrawable(Drawable d, boolean visible) {
    if (d == null) return;
    fitDrawableBounds(d);
    if (!hasImage) return;
    if (!visible) return;
    if (visible) {
      d.setVisible(true, true);
      prepared = true;
    }
  }

  void reset() {
    loadedKeys.clear();
    loadedKeys.add(null);
    prepared = false;
  }

  void setPrimaryDrawable(Drawable d) {
    if (primaryDrawable == d) return;
    prepared = false;
    hasImage = false;
    releaseDrawable(primaryDrawable);
    primaryDrawable = d;
    d.setCallback(this);
    applyDrawables();
  }

  void setImageKey(String key, boolean secondaryVisible, boolean primaryVisible) {
    prepared = false;
    hasImage = loadedKeys.add(key);
    this.primaryVisible = primaryVisible;
    this.secondaryVisible = secondaryVisible;
    applyDrawables();
    invalidate();
  }

  void setSecondaryDrawable(Drawable d) {
    if (secondaryDrawable == d) return;
    prepared = false;
    hasImage = false;
    releaseDrawable(secondaryDrawable);
    secondaryDrawable = d;
    d.setCallback(this);
    applyDrawables();
  }

  void setSize(int width, int height) {
    viewWidth = width;
    viewHeight = height;
    hasImage = false;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (!hasImage) return;

    // Primary wins when both flags are set; secondary is drawn only when primary is not visible.
    if (primaryVisible) {
      if (primaryDrawable == null) return;
      primaryDrawable.draw(canvas);
    } else if (secondaryVisible) {
      if (secondaryDrawable == null) return;
      secondaryDrawable.draw(canvas);
    }
  }

  @Override
  protected boolean verifyDrawable(Drawable who) {
    if (who.equals(primaryDrawable)) return true;
    if (who.equals(secondaryDrawable)) return true;

    return super.verifyDrawable(who);
  }
}
