/*
 * Holds a drawing rectangle and the reading order chosen from its shape.
 */
package com.talbeza.bookreader;

import android.graphics.RectF;

/**
 * 描画領域と、その領域内での並べ方({@link app.reader.view.ReadingDirection})を保持するモデルクラス.<br>
 */
public class PageFrame {
  private final RectF bounds;
  private final app.reader.view.ReadingDirection orientation;

  /**
   * 引数のRectF内でのアイテムの並べ方(読み順)を判定するコンストラクタ.<br>
   */
  PageFrame(RectF bounds) {
    // The order is computed once here; the same RectF object is stored, so later changes to it do
    // not recompute orientation.
    this.orientation = computeOrientation(bounds);
    this.bounds = bounds;
  }

  /**
   * 引数のRectFに対応する並べ方を返す. 幅が高さより大きい場合は上から下、それ以外は左から右に並べる.
   * @return 引数のRectFに対して算出したDirection(読み順)
   */
  private app.reader.view.ReadingDirection computeOrientation(RectF bounds) {
    // A square such as 600x600 is not wider than tall and gets LEFT_TO_RIGHT; 800x600 gets
    // TOP_TO_BOTTOM.
    return bounds.width() > bounds.height() ? app.reader.view.ReadingDirection.TOP_TO_BOTTOM : app.reader.view.ReadingDirection.LEFT_TO_RIGHT;
  }

  public RectF getBounds() {
    return bounds;
  }

  public app.reader.view.ReadingDirection getOrientation() {
    return orientation;
  }
}
