/*
 * Hides the progress shown for the unregister call made at logout, on success and on error alike;
 * the result code is not examined.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.sync.ApiResultCode;

import jp.galnorex.kreader.android.epub.support.DeviceTokenRegistrar;

class SyncCompleteCallback implements DeviceTokenRegistrar.RegistrationCallback {
    final ApplicationPreferenceActivity activity;
    final DeviceTokenRegistrar registrar;

    public SyncCompleteCallback(ApplicationPreferenceActivity activity, DeviceTokenRegistrar registrar) {
        this.activity = activity;
        this.registrar = registrar;
    }

    @Override
    public void onError(ApiResultCode result) {
        this.registrar.dismissProgress();
    }

    @Override
    public void onComplete() {
        this.registrar.dismissProgress();
    }
}
