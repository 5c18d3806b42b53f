/*
 * Supplies the overlay's view by returning BookPageView.getPageView for the page view captured at
 * construction.
 */
package com.talbeza.bookreader;

import android.view.View;

public final class ViewSourceImpl implements VideoOverlay.OverlayViewProvider {
  public final BookPageView pageView;
  
  public ViewSourceImpl(BookPageView pageView) {
    this.pageView = pageView;
  }
  
  @Override
  public final View createView() {
    return BookPageView.getPageView(pageView);
  }
}
