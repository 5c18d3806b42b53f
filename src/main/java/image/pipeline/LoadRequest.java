package image.pipeline;

/**
 * Asks a {@link FetchWorker} for the size of the image named by url.
 */
abstract class LoadRequest extends AbstractRequest {
    final String url;

    LoadRequest(String url) {
        this.url = url;
    }

    protected abstract void onSuccess(Size size);
}
