/*
 * Runs as a background-priority worker that takes each queued LoadRequest, asks the source for the
 * image size at its url, and reports the size or an error back to the request. A request cancelled
 * meanwhile hears nothing.
 */
package image.pipeline;

import java.util.concurrent.BlockingQueue;

import errors.MessageException;

/**
 * Reads the size of each requested image from the source.
 */
class FetchWorker extends WorkerThread {
    private final RequestDispatcher.ImageSource source;

    FetchWorker(RequestDispatcher.ImageSource source, BlockingQueue queue) {
        super(queue, android.os.Process.THREAD_PRIORITY_BACKGROUND);
        this.source = source;
    }

    @Override
    public void process(AbstractRequest request) throws MessageException {
        // Any other request type on this queue would throw ClassCastException.
        LoadRequest load = (LoadRequest) request;
        Size size = source.fetchResult(load.url, load);
        if (load.isCancelled()) {
            return;
        }
        if (size == null) {
            // A null size becomes error 1010, which onError hands on to onFailure.
            load.onError(new MessageException(1010, "No size for " + load.url));
            return;
        }
        load.onSuccess(size);
    }
}
