/*
 * Runnable that, when executed, hands the stored listener and raw item list to
 * PageUpdateListener.dispatchPagesChanged.
 */
package com.talbeza.bookreader;

import java.util.List;

public final class ListUpdateTask implements Runnable {
  public final BookPageView.PageUpdateListener owner;
  
  public final List items;
  
  public ListUpdateTask(BookPageView.PageUpdateListener owner, List items) {
    this.owner = owner;
    this.items = items;
  }
  
  @Override
  public final void run() {
    BookPageView.PageUpdateListener.dispatchPagesChanged(this.owner, this.items);
  }
}
