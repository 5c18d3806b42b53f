package image.pipeline;

import android.graphics.Bitmap;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import errors.MessageException;

/**
 * Decodes each tile's region of the source into a bitmap of the tile's sampled size and hands it
 * to the task. A tile that another worker is decoding is left to that worker.
 */
class ProcessWorker extends WorkerThread {
    private final RequestDispatcher.ImageSource source;
    private final ConcurrentHashMap activeKeys;

    ProcessWorker(RequestDispatcher.ImageSource source, BlockingQueue queue, ConcurrentHashMap activeKeys) {
        this(source, queue, activeKeys, android.os.Process.THREAD_PRIORITY_BACKGROUND);
    }

    ProcessWorker(RequestDispatcher.ImageSource source, BlockingQueue queue, ConcurrentHashMap activeKeys,
                  int priority) {
        super(queue, priority);
        this.source = source;
        this.activeKeys = activeKeys;
    }

    @Override
    public void process(AbstractRequest request) throws MessageException {
        final RenderTask task = (RenderTask) request;
        final RequestOptions options = task.getOptions();
        if (activeKeys.putIfAbsent(options, task) != null) {
            return;
        }
        try {
            final Bitmap bitmap = Bitmap.createBitmap(options.sampledRect.width(),
                    options.sampledRect.height(), Bitmap.Config.ARGB_8888);
            source.decodeAsync(options.name, options.bounds, options.sampledRect, bitmap, true, task);
            task.process(bitmap, new RenderTask.Callback() {
                @Override
                public void onComplete() {
                    bitmap.recycle();
                }
            });
        } finally {
            activeKeys.remove(options);
        }
    }
}
