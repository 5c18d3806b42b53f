/*
 * When a BookDownloadManager finish callback fires, cancels the stored worker's work through the
 * static GalnorexServiceWorker.cancelWork.
 */
package jp.galnorex.kreader.android.epub.support;

public final class ServiceFinishListener implements BookDownloadManager.FinishListener {

    public final GalnorexServiceWorker service;

    public ServiceFinishListener(GalnorexServiceWorker service) {
        this.service = service;
    }

    @Override
    public final void onFinish() {
        GalnorexServiceWorker.cancelWork(service);
    }
}
