/*
 * Bridges a layout result back to the page view. When the loader reports its pages, it passes them
 * to BookPageView.applyOptions together with the view, consumer, request layers, page keys and
 * animation flag captured here. The arrays are held by reference, not copied.
 */
package com.talbeza.bookreader;

public final class LayoutCallback implements ContentLoader.LayoutResultCallback {
  public final BookPageView pageView;
  
  public final app.reader.view.ResultConsumer callback;
  
  public final ContentLoader.RequestParam[] layers;
  
  public final app.reader.view.BookPageKey[] items;
  
  public final boolean animated;

  public LayoutCallback(BookPageView pageView, app.reader.view.ResultConsumer callback, 
      ContentLoader.RequestParam[] layers, app.reader.view.BookPageKey[] items, 
      boolean animated) {
    this.pageView = pageView;
    this.callback = callback;
    this.layers = layers;
    this.items = items;
    this.animated = animated;
  }
  @Override
  public final void onResult(ContentLoader.PageInfo[] result) {
      BookPageView.applyOptions(pageView, callback, layers, items, animated, result);
  }
}
