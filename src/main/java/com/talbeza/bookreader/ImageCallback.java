package com.talbeza.bookreader;

public final class ImageCallback implements ContentLoader.LayoutResultCallback {
  public final app.reader.view.ResultConsumer callback;
  
  public ImageCallback(app.reader.view.ResultConsumer callback) {
    this.callback = callback;
  }
  @Override
  public final void onResult(ContentLoader.PageInfo[] result) {
    // Forwards the loader result to ItemLoader.acceptFirstItem with the consumer given at construction.
    BookPageView.ItemLoader.acceptFirstItem(callback, result);
  }
}
