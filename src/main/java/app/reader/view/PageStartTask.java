/*
 * Runnable that, when run, calls BookPageView.fetchPageInfo with the consumer captured at
 * construction; unlike PageFinishTask it carries no view.
 */
package app.reader.view;

import com.talbeza.bookreader.BookPageView;

public final class PageStartTask implements Runnable {

    public final ResultConsumer consumer;

    public PageStartTask(ResultConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public final void run() {
        BookPageView.fetchPageInfo(consumer);
    }
}
