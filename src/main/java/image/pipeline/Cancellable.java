/*
 * WorkerThread skips any taken request whose isCancelled returns true.
 */
package image.pipeline;

public interface Cancellable {
    boolean isCancelled();
}
