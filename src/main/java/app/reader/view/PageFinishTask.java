package app.reader.view;

import com.talbeza.bookreader.BookPageView;

public final class PageFinishTask implements Runnable {

    public final BookPageView view;
    public final ResultConsumer consumer;

    public PageFinishTask(BookPageView view, ResultConsumer consumer) {
        this.view = view;
        this.consumer = consumer;
    }

    @Override
    public final void run() {
        // Runs forwardPageNumbers with the view and consumer captured at construction.
        BookPageView.forwardPageNumbers(view, consumer);
    }
}
