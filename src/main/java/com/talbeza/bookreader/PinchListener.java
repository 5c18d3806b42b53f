/*
 * Callback interface for the start, updates and end of a pinch and for a change of pages;
 * PinchEvent carries the scale and the touch points.
 */
package com.talbeza.bookreader;

import android.graphics.PointF;

import java.util.EventListener;

/** ピンチイベントが発生した時に通知を受けるリスナ */
public interface PinchListener extends EventListener {
  void onPinchStart(PinchEvent e);
  void onPinchUpdate(PinchEvent e);
  void onPinchEnd(PinchEvent e);

  void onPagesChanged(PageRegion[] pages);

  class PinchEvent {
    private final float scale;
    /**
     * タッチ点の座標<br>
     * {@code null} の場合がある<br>
     */
    private final PointF[] points;

    PinchEvent(float scale, PointF[] points) {
      this.scale = scale;
      this.points = points;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("PinchEvent(scale = ");
      builder.append(scale);
      builder.append(", point[");
      // A null points array prints as "point[null]" and an empty one as "point[]", so scale 1.5
      // with null points gives "PinchEvent(scale = 1.5, point[null])".
      if (points == null) {
        builder.append("null");
      } else {
        for (int i = 0; i < points.length; i++) {
          if (i != 0) {
            builder.append(", ");
          }
          builder.append(points[i]);
        }
      }
      builder.append("]");
      builder.append(")");
      return builder.toString();
    }
  }
}
