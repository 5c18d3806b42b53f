/*
 * Keeps a left and a right page overlay, each with its own PageFrame, and draws them in onDraw;
 * the setters only store references and request a redraw.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/** 左右2ページを描画するViewクラス */
class SpreadView extends View {
  private app.reader.view.PageOverlay leftPage;
  private app.reader.view.PageOverlay rightPage;

  private PageFrame leftFrame;
  private PageFrame rightFrame;

  SpreadView(Context context) {
    super(context);
  }

  /**
   * The frames are kept, but because onDraw needs both an overlay and a frame, nothing is drawn
   * until setPages.
   */
  void clearPages() {
    rightPage = null;
    leftPage = null;
    invalidate();
  }

  void setPages(app.reader.view.PageOverlay leftPage, PageFrame leftFrame, app.reader.view.PageOverlay rightPage, PageFrame rightFrame) {
    this.leftPage = leftPage;
    this.leftFrame = leftFrame;
    this.rightPage = rightPage;
    this.rightFrame = rightFrame;
    invalidate();
  }

  /**
   * 左右のページをそれぞれの領域に描画する
   *
   * @param canvas {@inheritDoc}
   */
  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Left is drawn before right, so right covers left where the frames overlap.
    if (leftPage != null && leftFrame != null) {
      leftPage.draw(canvas, leftFrame);
    }
    if (rightPage != null && rightFrame != null) {
      rightPage.draw(canvas, rightFrame);
    }
  }
}
