/*
 * Tap listener that forwards each tap event, with the gesture handler it was built with, to
 * GestureHandler.dispatchSingleTap.
 */
package com.talbeza.bookreader;

import jp.welvimex.android.mars.core.PageSurfaceView;

public final class PageEventListener implements PageSurfaceView.TapListener {
  public final BookPageView.GestureHandler listener;
  
  public PageEventListener(BookPageView.GestureHandler listener) {
    this.listener = listener;
  }
  
  @Override
  public final void onTap(PageSurfaceView.TapListener.TapEvent event) {
    BookPageView.GestureHandler.dispatchSingleTap(this.listener, event);
  }
}
