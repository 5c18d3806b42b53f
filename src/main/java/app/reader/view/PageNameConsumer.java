/*
 * Casts each accepted value to String and hands it, with the view and consumer captured at
 * construction, to BookPageView.forwardNavigateToAnchor; a non-String value throws
 * ClassCastException.
 */
package app.reader.view;

import com.talbeza.bookreader.BookPageView;

public final class PageNameConsumer implements ResultConsumer {

    public final BookPageView view;
    public final ResultConsumer consumer;

    public PageNameConsumer(BookPageView view, ResultConsumer consumer) {
        this.view = view;
        this.consumer = consumer;
    }

    @Override
    public final void accept(Object obj) {
        BookPageView.forwardNavigateToAnchor(view, consumer, (String)obj);
    }
}
