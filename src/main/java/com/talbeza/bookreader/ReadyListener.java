/*
 * Tap listener that forwards each tap event, with its gesture handler, to
 * GestureHandler.dispatchDoubleTap.
 */
package com.talbeza.bookreader;

import jp.welvimex.android.mars.core.PageSurfaceView;

public final class ReadyListener implements PageSurfaceView.TapListener {
  public final BookPageView.GestureHandler listener;
  
  public ReadyListener(BookPageView.GestureHandler listener) {
    this.listener = listener;
  }
  
  @Override
  public final void onTap(PageSurfaceView.TapListener.TapEvent event) {
    BookPageView.GestureHandler.dispatchDoubleTap(this.listener, event);
  }
}
