/*
 * Passes each Event result, together with the list captured at construction, to
 * UrlBuilder.ItemOrder.a. The list is held by reference, not copied.
 */
package items;

import java.util.List;

import events.Event;
import events.Observable2;

public final class ItemListener implements Observable2.ItemResultListener {
    public final List items;

    public ItemListener(List items) {
        this.items = items;
    }

    @Override // events.Observable2.ItemResultListener
    public final void onResult(Event event) {
        UrlBuilder.ItemOrder.a(this.items, event);
    }
}
