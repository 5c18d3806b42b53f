/*
 * Callbacks keyed by url reporting load progress as a float, success with a Uri, or failure.
 */
package app.reader.view;

import android.net.Uri;

public interface ImageLoaderCallback {

    void onProgress(String url, float progress);

    void onImageLoaded(String url, Uri uri);

    void onImageFailed(String url, Uri uri);
}
