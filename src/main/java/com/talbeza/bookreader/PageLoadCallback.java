/*
 * Consumer that completes a page load. It captures the view, keys, count, flags, ids, both key
 * arrays, page results and the next consumer. On accept it passes them with the received value to
 * the ten-argument BookPageView.applyOptions.
 */
package com.talbeza.bookreader;

public final class PageLoadCallback implements app.reader.view.ResultConsumer {
  public final BookPageView pageView;
  
  public final String[] keys;
  
  public final int count;
  
  public final boolean[] flags;
  
  public final int[] ids;
  
  public final app.reader.view.BookPageKey[] alignedItems;
  
  public final app.reader.view.BookPageKey[] sortedItems;
  
  public final ContentLoader.PageInfo[] results;
  
  public final app.reader.view.ResultConsumer callback;
  
  public PageLoadCallback(BookPageView pageView, String[] keys, int count, 
      boolean[] flags, int[] ids, 
      app.reader.view.BookPageKey[] alignedItems, app.reader.view.BookPageKey[] sortedItems, 
      ContentLoader.PageInfo[] results, app.reader.view.ResultConsumer callback) {
    this.pageView = pageView;
    this.keys = keys;
    this.count = count;
    this.flags = flags;
    this.ids = ids;
    this.alignedItems = alignedItems;
    this.sortedItems = sortedItems;
    this.results = results;
    this.callback = callback;
  }
  
  @Override
  public final void accept(Object newVersion) {
      // The value must be a String or null; any other type throws ClassCastException here.
      BookPageView.applyOptions(pageView, keys, count, flags, ids, alignedItems, 
          sortedItems, results, callback, (String)newVersion);
  }
}
