/*
 * Base for queued render work: priority and sequence are fixed at construction and read by the
 * dispatcher's comparator, and the options decide which queue a task enters.
 */
package image.pipeline;

import android.graphics.Bitmap;

abstract class RenderTask extends AbstractRequest {
    private final int priority;
    private final long sequence;
    private final RequestOptions options;

    RenderTask(int priority, long sequence, RequestOptions options) {
        this.priority = priority;
        this.sequence = sequence;
        this.options = options;
    }

    int getPriority() {
        return this.priority;
    }

    long getSequence() {
        return this.sequence;
    }

    RequestOptions getOptions() {
        return this.options;
    }

    /**
     * Subclasses do the task's work on the given bitmap, and the callback gives them a single
     * completion hook.
     */
    abstract void process(Bitmap bitmap, RenderTask.Callback callback);

    interface Callback {
        void onComplete();
    }
}
