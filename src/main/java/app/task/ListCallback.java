package app.task;

import java.util.List;

import app.event.Event;
import app.event.Observable2;

/**
 * Listener that hands each item result together with its list to {@link ElementOrdering#handleEvent}.
 */
public final class ListCallback implements Observable2.ItemResultListener
  {
  /**
   * The list is stored as given, without copying, so every event is handled against this same
   * list.
   */
  public final List items;
  
  public ListCallback(List list)
    {
    this.items = list;
    }
  
  @Override public final void onItemResult(Event event)
    {
    ElementOrdering.handleEvent(this.items, event);
    }
  }
